/*
 * Robolectric tests for the automatic-mode screen. Each test picks mode, selection and PWM on the
 * spinners, then pauses the activity so the choice is written into DISTIData, and checks the
 * packed set point, the relay byte and the save flags. The third test carries a thermostat setting
 * through to the circuit control screen and waits for the level frame that the automatic switch
 * sends to disti.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class AutoSetActivityTest extends AppTestBase {

    /**
     * Sets the three spinners in a fixed order, with idle() after each so that spinner's selection
     * is handled before the next one is set.
     */
    private static void choose(AutoSetActivity screen, int mode, int selection, int pwm) {
        ((Spinner) screen.findViewById(R.id.modeSpinner)).setSelection(mode);
        idle();
        ((Spinner) screen.findViewById(R.id.autoSpinner)).setSelection(selection);
        idle();
        ((Spinner) screen.findViewById(R.id.pwmSpinner)).setSelection(pwm);
        idle();
    }

    @Test
    public void chosenModeSelectionAndPwmAreStoredWhenLeaving() {
        // Relay data must count as received, or the program relay mode used further down (mode 4)
        // is not offered; without it the list holds only four modes, as the range-error test
        // shows.
        DISTIData.setProgRelayReceivedFlag(true);

        DISTIData.setSwitchState(1);
        ActivityController<AutoSetActivity> thermostat = Robolectric.buildActivity(AutoSetActivity.class).setup();
        idle();
        choose(thermostat.get(), 1, 3, 5);
        ((Spinner) thermostat.get().findViewById(R.id.autoSpinner)).setSelection(4);   // keeps PWM 5
        idle();
        thermostat.pause();
        // 0x2504 has high byte 0x25, thermostat mode with PWM index 5 (the 0xA9 decode test gives
        // 0x2503 for selection 3), and low byte 4, the selection changed after choose().
        assertEquals(0x2504, DISTIData.getTemperatureIndexSetPoint(0));
        // A thermostat circuit keeps no relay byte, so it stays 0.
        assertEquals(0, DISTIData.getProgRelay(0));
        assertEquals(DISTIData.pwmValuesArray[5], DISTIData.getTemperaturePwmSetPoint(0));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        assertTrue(DISTIData.isProgRelaySaveFlag());

        DISTIData.setSwitchState(2);
        ActivityController<AutoSetActivity> relay = Robolectric.buildActivity(AutoSetActivity.class).setup();
        idle();
        choose(relay.get(), 4, 2, 5);
        relay.pause();
        // Mode 4 stores the program relay set point 0x8000, and the relay byte packs selection 2
        // into the low two bits with PWM index 5 above them: 2 | 20 = 22.
        assertEquals((short) 0x8000, DISTIData.getTemperatureIndexSetPoint(1));
        assertEquals(2 | 5 << 2, DISTIData.getProgRelay(1));
    }

    @Test
    public void storedModeOutsideTheListShowsRangeErrorAndClearsTheCircuit() {
        DISTIData.setSwitchState(3);
        DISTIData.setTemperatureIndexSetPoint(2, (short) 0xA504);   // speed mode, but no relay data: 4 modes
        ActivityController<AutoSetActivity> screen = Robolectric.buildActivity(AutoSetActivity.class).setup();
        idle();
        // A stored mode past the four offered entries raises this toast. On pause the set point
        // and relay byte are both zeroed and marked for saving.
        assertEquals("Mode selection range error.", ShadowToast.getTextOfLatestToast());
        screen.pause();
        assertEquals(0, DISTIData.getTemperatureIndexSetPoint(2));
        assertEquals(0, DISTIData.getProgRelay(2));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        assertTrue(DISTIData.isProgRelaySaveFlag());
    }

    @Test
    public void thermostatSetHereSwitchesTheCircuitOnWhenTheControllerReadsCold() {
        connect(1);
        ActivityController<AutoSetActivity> auto = Robolectric.buildActivity(AutoSetActivity.class).setup();
        idle();
        choose(auto.get(), 1, 3, 5);   // on at 45.0 F, at 30 %
        auto.pause();
        disti.setTemperature(2.0);     // 35.6 F

        // Frames that disti received before this point are skipped by sent(0xC0, from).
        int from = disti.received.size();
        CircuitControlActivity screen = open(CircuitControlActivity.class);
        screen.findViewById(R.id.circuitLabelTextView).performClick();
        // The circuit's status text shows the temperature-controlled message from the automatic
        // setting stored above.
        assertEquals(screen.getString(R.string.tempControlled),
                ((TextView) screen.findViewById(R.id.onScreenCiruitDisabed)).getText().toString());
        tickUntil(() -> sent(0xC0, from));
        // 35.6 F is below the 45.0 F ON point, so the level frame carries 30, the value of PWM
        // index 5, and the slider follows it.
        assertEquals(30, lastSent(0xC0)[4]);
        assertEquals(30, ((SeekBar) screen.findViewById(R.id.circuitSeekBar)).getProgress());
    }
}
