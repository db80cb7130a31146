/*
 * Checks that circuit edits reach the controller. The name and delay chosen on the edit screen are
 * stored on pause, and the next circuit control screen sends them in 0xB1 and 0xB9 frames. Asking
 * disti for the names again then returns both.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

public class CircuitEditActivityTest extends AppTestBase {

    @Test
    public void renamedCircuitAndDelayAreSentByTheControlScreen() {
        connect(2);
        ActivityController<CircuitEditActivity> edit = Robolectric.buildActivity(CircuitEditActivity.class).setup();
        idle();
        ((EditText) edit.get().findViewById(R.id.circuitNameEditText)).setText("Porch");
        ((Spinner) edit.get().findViewById(R.id.delaySpinner)).setSelection(3);
        idle();
        edit.pause();

        int from = disti.received.size();
        open(CircuitControlActivity.class);
        tickUntil(() -> sent(0xB1, from) && sent(0xB9, from));
        // The name fills bytes 4 to 8, and a 0 follows it.
        assertArrayEquals("Porch".getBytes(), Arrays.copyOfRange(lastSent(0xB1), 4, 9));
        assertEquals(0, lastSent(0xB1)[9]);
        assertArrayEquals(new byte[]{-67, -37, 0x06, (byte) 0xB9, 3, -2}, lastSent(0xB9));

        // The controller's next names frame carries the new name
        DISTIData.setSendNameReceivedFlag(false);
        // Blanking the stored name makes the check depend on the names frame that disti sends
        // back.
        DISTIData.setCircuitNameSettingString(1, "");
        DISTIData.setSendNameFlag(true);
        tickUntil(DISTIData::isSendNameReceivedFlag);
        assertEquals("Porch", DISTIData.getCircuitNameSettingString(1).trim());
        assertEquals(3, DISTIData.getDelayValueIndex(1));
    }
}
