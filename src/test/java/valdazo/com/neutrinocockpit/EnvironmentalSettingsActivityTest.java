/*
 * Checks the environmental settings screen. With a simulated GPS fix the sunrise line is filled
 * in, and switching to 24 h changes its format. Once the control screen opens, the MPH, 24 h and
 * speed test choices are sent as flag bits in 0xA3 and 0xA5 frames. The speed readout is then
 * checked to step by whole multiples of the MPH equivalent of 0.5 m/s.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

public class EnvironmentalSettingsActivityTest extends AppTestBase {

    @Test
    public void unitsReachTheControllerAndTheSpeedTestRisesInTheChosenUnit() {
        connect(1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(45.5);
        fix.setLongitude(-122.7);
        fix.setAltitude(120);
        // The fix gives the screen a position and altitude for the sunrise time.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .simulateLocation(fix);
        idle();

        ActivityController<EnvironmentalSettingsActivity> settings =
                Robolectric.buildActivity(EnvironmentalSettingsActivity.class).setup();
        TextView sunrise = settings.get().findViewById(R.id.sunriseTextView);
        // In 12 h mode the hour has one or two digits followed by AM or PM; after the 24 h switch
        // it has two digits and no suffix.
        assertTrue(sunrise.getText().toString(), sunrise.getText().toString().matches("Sunrise \\d{1,2}:\\d\\d [AP]M"));
        ((Switch) settings.get().findViewById(R.id.milesPerHourSwitch)).setChecked(true);
        ((Switch) settings.get().findViewById(R.id.clock24Switch)).setChecked(true);
        ((Switch) settings.get().findViewById(R.id.speedTestSwitch)).setChecked(true);
        assertTrue(sunrise.getText().toString(), sunrise.getText().toString().matches("Sunrise \\d\\d:\\d\\d"));
        settings.pause();

        int from = disti.received.size();
        CircuitControlActivity screen = open(CircuitControlActivity.class);
        tickUntil(() -> sent(0xA3, from) && sent(0xA5, from));
        // Bit 0x80 of the 0xA5 frame's first value and bit 0x40 of the 0xA3 frame's first value
        // carry the chosen settings.
        assertEquals(0x80, lastSent(0xA5)[4] & 0x80);
        assertEquals(0x40, lastSent(0xA3)[4] & 0x40);

        // 0.5 m/s a tick is 1.118 MPH
        TextView speed = screen.findViewById(R.id.onScreenSpeedView);
        String first = speed.getText().toString();
        tickUntil(() -> !speed.getText().toString().equals(first));
        String second = speed.getText().toString();
        assertTrue(first, first.endsWith(" MPH"));
        // The difference between two readings is divided by 1.118. For example, 2.2 to 4.5 MPH
        // gives 2.06, which rounds to 2 and lies within 0.1 of it.
        double ticks = (Double.parseDouble(second.split(" ")[0]) - Double.parseDouble(first.split(" ")[0])) / 1.118;
        assertTrue(first + " to " + second, Math.round(ticks) >= 1 && Math.abs(ticks - Math.round(ticks)) < 0.1);
    }
}
