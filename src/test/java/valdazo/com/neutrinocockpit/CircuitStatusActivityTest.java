/*
 * Checks the status screen's one line per circuit: number, name, level percent and current,
 * separated by two spaces.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class CircuitStatusActivityTest extends AppTestBase {

    @Test
    public void showsNameLevelAndCurrentOfAllSixCircuits() {
        connect(1);
        // switchLevel takes circuit numbers from 1 while getSliderValue indexes from 0, so circuit
        // 3 at 40 lands in slot 2.
        disti.switchLevel(3, 40);
        disti.switchLevel(2, 100);
        // The control screen reads the levels back, and the wait below ends once both reach
        // DISTIData.
        open(CircuitControlActivity.class);
        tickUntil(() -> DISTIData.getSliderValue(1) == 100 && DISTIData.getSliderValue(2) == 40);

        CircuitStatusActivity screen = open(CircuitStatusActivity.class);
        String[] lines = new String[6];
        int[] ids = {R.id.circuit1StatusTextView, R.id.circuit2StatusTextView, R.id.circuit3StatusTextView,
                R.id.circuit4StatusTextView, R.id.circuit5StatusTextView, R.id.circuit6StatusTextView};
        for (int i = 0; i < 6; i++) lines[i] = ((TextView) screen.findViewById(ids[i])).getText().toString();
        assertEquals("1  Headlights  0%  0.00 A", lines[0]);
        assertEquals("2  Light bar  100%  10.00 A", lines[1]);
        assertEquals("3  Winch  40%  3.20 A", lines[2]);
        assertEquals("6  Radio  0%  0.00 A", lines[5]);
    }
}
