/*
 * Checks the six-circuit current budget on the breaker screen. A spinner choice is written to the
 * circuit's BCD limit, with the commit flag set, only while the sum of all six limits stays at or
 * below 60 A; otherwise the stored limit is left as it was and the over-current warning is shown.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import org.junit.Test;

public class CircuitBreakerSetActivityTest extends AppTestBase {

    @Test
    public void limitIsCommittedOnlyWhileTheSixTotalStaysWithin60A() {
        // Limits are BCD amps, so 0x0800 is 8 A and 0x1000 is 10 A.
        DISTIData.setBleReadyFlag(true);
        DISTIData.setCurrentLimitBCD(0, (short) 0x0800);
        DISTIData.setCurrentLimitBCD(1, (short) 0x1000);
        for (int i = 2; i < 6; i++) DISTIData.setCurrentLimitBCD(i, (short) 0x0800);   // 50 A in all

        // Circuit 2 from 10 to 20 A: 60 A in all
        DISTIData.setSwitchState(2);
        CircuitBreakerSetActivity screen = open(CircuitBreakerSetActivity.class);
        ((Spinner) screen.findViewById(R.id.amperageSpinner)).setSelection(0);
        idle();
        assertEquals(0x2000, DISTIData.getCurrentLimitBCD(1));
        assertTrue(DISTIData.isCurrentLimitFlag());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.OverCurrentWarningTV).getVisibility());

        // Circuit 1 from 8 to 12 A: 64 A
        DISTIData.setCurrentLimitFlag(false);
        DISTIData.setSwitchState(1);
        screen = open(CircuitBreakerSetActivity.class);
        ((Spinner) screen.findViewById(R.id.amperageSpinner)).setSelection(0);
        idle();
        assertEquals(0x0800, DISTIData.getCurrentLimitBCD(0));
        assertFalse(DISTIData.isCurrentLimitFlag());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.OverCurrentWarningTV).getVisibility());
    }
}
