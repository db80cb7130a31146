package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void connectsAndCircuitButtonOpensItsScreenWhoseNamesLabelTheButtons() {
        HomeActivity home = connect();
        assertTrue(DISTIData.isBleReadyFlag());
        assertEquals("Connected: DISTI 1.76", ((TextView) home.findViewById(R.id.linkTextView)).getText().toString());
        Button third = home.findViewById(R.id.circuit3Button);
        assertEquals("Circuit 3", third.getText().toString());

        third.performClick();
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CircuitControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, DISTIData.getSwitchState());
        int before = disti.received.size();
        open(CircuitControlActivity.class, started);

        tickUntil(DISTIData::isSendNameReceivedFlag);
        assertEquals(0xA2, disti.received.get(before)[3] & 0xFF);
        assertEquals("Winch", third.getText().toString());
        assertEquals("Radio", ((Button) home.findViewById(R.id.circuit6Button)).getText().toString());
    }
}
