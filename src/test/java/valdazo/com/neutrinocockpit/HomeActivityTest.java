/*
 * Checks the home screen after connecting. Version and names are requested in that order, and the
 * link line and circuit buttons show the answers. A circuit button opens the control screen for
 * its circuit without a second names request.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;

public class HomeActivityTest extends AppTestBase {

    @Test
    public void connectsShowsTheNamesAndCircuitButtonOpensItsScreen() {
        HomeActivity home = connect();
        assertTrue(DISTIData.isBleReadyFlag());
        // The reply to 0xA7 is shown with the DISTI prefix.
        assertEquals("Connected: DISTI 1.76", ((TextView) home.findViewById(R.id.linkTextView)).getText().toString());
        // The version answer brings the names request, before any circuit screen is opened
        assertEquals(0xA7, disti.received.get(0)[3] & 0xFF);
        assertEquals(0xA2, disti.received.get(1)[3] & 0xFF);
        Button third = home.findViewById(R.id.circuit3Button);
        assertEquals("Winch", third.getText().toString());
        assertEquals("Radio", ((Button) home.findViewById(R.id.circuit6Button)).getText().toString());

        third.performClick();
        // Clicking circuit 3's button stores 3 as the switch state and starts the control screen;
        // the test then opens that screen with the same intent.
        Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(CircuitControlActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, DISTIData.getSwitchState());
        int before = disti.received.size();
        open(CircuitControlActivity.class, started);

        // The screen's chain goes on to the temperature request without asking for the names again
        tickUntil(() -> sent(0xA9, before));
        assertFalse(sent(0xA2, before));
    }
}
