/*
 * Exercises the circuit control screen against disti, whose received list holds the frames the app
 * sends. Tests read those frames back by position: byte 3 is the command and byte 4 the first
 * value. Each frame starts 0xBD 0xDB, carries its total length in byte 2 and ends with 0xFE.
 * Covered are level changes by button and slider, a zero current limit forcing the circuit off,
 * the warning text, fault flashing, and levels switched at the controller.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CircuitControlActivityTest extends AppTestBase {

    /**
     * Starts from the current size of disti.received so older frames are ignored, waits for an
     * 0xC0 level frame sent after the action, and returns the newest one.
     */
    private byte[] nextLevelFrame(Runnable action) {
        int from = disti.received.size();
        action.run();
        tickUntil(() -> sent(0xC0, from));
        return lastSent(0xC0);
    }

    @Test
    public void firstVisitShowsTheCircuitAndPlusMinusAndSliderReleaseSendTheLevel() {
        connect(1);
        CircuitControlActivity screen = open(CircuitControlActivity.class);
        SeekBar bar = screen.findViewById(R.id.circuitSeekBar);
        assertEquals("Headlights", ((TextView) screen.findViewById(R.id.circuitLabelTextView)).getText().toString().trim());
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.onScreenCiruitDisabed).getVisibility());
        assertTrue(screen.findViewById(R.id.circuitPlusButton).isClickable());

        byte[] frame = nextLevelFrame(() -> screen.findViewById(R.id.circuitPlusButton).performClick());
        // Plus from 0 gives 10. As signed bytes, -67, -37 and -2 are 0xBD, 0xDB and 0xFE, and 0x06
        // is the length of this six-byte frame.
        assertArrayEquals(new byte[]{-67, -37, 0x06, (byte) 0xC0, 10, -2}, frame);
        // Minus steps back from 10 to 0.
        assertEquals(0, nextLevelFrame(() -> screen.findViewById(R.id.circuitMinusButton).performClick())[4]);
        frame = nextLevelFrame(() -> {
            bar.setProgress(55);
            // The stop-tracking callback is invoked by hand, as a finger release would invoke it,
            // after the bar is moved to 55.
            shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        });
        assertEquals(55, frame[4]);
    }

    @Test
    public void zeroLimitOnACircuitThatIsOnSendsOffBeforeTheLimit() {
        connect(2);
        // Circuit 2 starts on at level 50, with a limit of 0 flagged to be sent; the wait below
        // ends once the screen clears that flag.
        DISTIData.setSliderValue(1, (byte) 50);
        DISTIData.setCurrentLimitBCD(1, (short) 0);
        DISTIData.setCurrentLimitFlag(true);
        int from = disti.received.size();
        CircuitControlActivity screen = open(CircuitControlActivity.class);

        tickUntil(() -> !DISTIData.isCurrentLimitFlag());
        // Finds the first 0xC1 frame, which is the off command checked below, and the last 0xC9
        // frame; the off must come before the limit.
        int off = -1, limit = -1;
        for (int i = from; i < disti.received.size(); i++) {
            byte[] f = disti.received.get(i);
            if ((f[3] & 0xFF) == 0xC1 && off < 0) off = i;
            if ((f[3] & 0xFF) == 0xC9) limit = i;
        }
        assertTrue(off >= 0 && off < limit);
        assertEquals(0, disti.received.get(off)[4]);
        // The limit frame is seven bytes long, with both BCD limit bytes 0.
        assertArrayEquals(new byte[]{-67, -37, 0x07, (byte) 0xC9, 0, 0, -2}, disti.received.get(limit));
        assertEquals(0, ((SeekBar) screen.findViewById(R.id.circuitSeekBar)).getProgress());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.onScreenCiruitDisabed).getVisibility());
    }

    @Test
    public void zeroLimitSetWhileAwayReplacesTheAutoModeTextWithTheWarning() {
        connect(1);
        // 0x2503 is thermostat mode with PWM 5 and selection 3; autoFlags 0x01 is the same value
        // the auto-switching tests use for the first circuit.
        DISTIData.setTemperatureIndexSetPoint(0, (short) 0x2503);
        DISTIData.autoFlags = 0x01;
        ActivityController<CircuitControlActivity> c = Robolectric.buildActivity(CircuitControlActivity.class).setup();
        TextView warning = c.get().findViewById(R.id.onScreenCiruitDisabed);
        assertEquals(c.get().getString(R.string.tempControlled), warning.getText().toString());
        c.pause();
        // The limit is set while the screen is paused, so the new red warning text must come from
        // resume.
        DISTIData.setCurrentLimitBCD(0, (short) 0);
        c.resume();
        c.pause();
        assertEquals(c.get().getString(R.string.circuitDisabled), warning.getText().toString());
        assertEquals(c.get().getResources().getColor(R.color.Red), warning.getCurrentTextColor());
    }

    @Test
    public void faultBitColoursAndFlashesTheLabel() {
        connect(1);
        // Once fault bits are set the label must turn red and then change visibility, which is the
        // flash; clearing the bits must leave it gold and visible.
        disti.setFaultBits(0x0002);
        CircuitControlActivity screen = open(CircuitControlActivity.class);
        TextView label = screen.findViewById(R.id.circuitLabelTextView);
        int red = screen.getResources().getColor(R.color.Red);
        int gold = screen.getResources().getColor(R.color.Gold);

        tickUntil(() -> label.getCurrentTextColor() == red);
        // Captured so the next wait proves a toggle, whichever state the flash was in.
        int visibility = label.getVisibility();
        tickUntil(() -> label.getVisibility() != visibility);

        disti.setFaultBits(0);
        tickUntil(() -> label.getCurrentTextColor() == gold && label.getVisibility() == View.VISIBLE);
    }

    @Test
    public void levelSwitchedAtTheControllerIsReadBackAndShown() {
        connect(1);
        CircuitControlActivity screen = open(CircuitControlActivity.class);
        SeekBar bar = screen.findViewById(R.id.circuitSeekBar);
        int from = disti.received.size();
        disti.switchLevel(1, 70);
        tickUntil(() -> bar.getProgress() == 70);
        // A level changed at the controller makes the app send 0xA0, the command whose reply
        // SessionControllerTest decodes as six levels.
        assertTrue(sent(0xA0, from));
    }
}
