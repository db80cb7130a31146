/*
 * Feeds hand-built frames straight to SessionController.processInputData and checks what each
 * command leaves in DISTIData: levels, version, temperature settings, status, names, relay bytes,
 * and frames too short to decode. It also drives checkAutoCircuit through each automatic mode and
 * checks the lookup tables against the string arrays the screens display. The last tests cover
 * adjTime's BCD carries and GPS setup when a provider is enabled only later.
 */
package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class SessionControllerTest extends AppTestBase {

    /**
     * Builds an incoming frame from 0xBD 0xDB, a length byte left at 0, the command, the ASCII
     * text, the tail bytes and 0xFE; the decodes below succeed with the length at 0.
     */
    private static byte[] frame(int command, String text, int... tail) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0xBD);
        out.write(0xDB);
        out.write(0);
        out.write(command);
        out.writeBytes(text.getBytes(StandardCharsets.US_ASCII));
        for (int b : tail) out.write(b);
        out.write(0xFE);
        return out.toByteArray();
    }

    @Test
    public void decodesLevelsVersionAndTemperatureSettings() {
        // 0xA0 carries six level bytes in circuit order.
        SessionController.processInputData(frame(0xA0, "", 10, 20, 30, 40, 50, 100));
        assertEquals(30, DISTIData.getSliderValue(2));
        assertEquals(100, DISTIData.getSliderValue(5));

        // The version text gets the DISTI prefix, and 1.76 sets both the standard-version flag and
        // the vstat support flag.
        SessionController.processInputData(frame(0xA7, "1.76"));
        assertEquals("DISTI 1.76", DISTIData.getDISTIVersion());
        assertTrue(DISTIData.isVersionStandardFlag());
        assertTrue(DISTIData.isVstatSupport());

        // Circuit 2: thermostat (mode 1), PWM index 5, selection 3
        SessionController.processInputData(frame(0xA9, "", 0, 0, 0x25, 0x03, 0, 0, 0, 0, 0, 0, 0, 0));
        // The twelve bytes are two per circuit, high byte first, so bytes 2 and 3 give circuit 2's
        // 0x2503, and its PWM index 5 is looked up in pwmValuesArray.
        assertEquals(0x2503, DISTIData.getTemperatureIndexSetPoint(1));
        assertEquals(DISTIData.pwmValuesArray[5], DISTIData.getTemperaturePwmSetPoint(1));
        assertTrue(DISTIData.isTemperatureReceivedFlag());
        assertTrue(DISTIData.isUpdateReceivedFlag());
    }

    @Test
    public void decodesStatusCurrentsAndFaults() {
        DISTIData.setVstatSupport(true);
        String currents = " 1.25A, 0.00A,12.50A, 0.00A, 0.00A, 3.10A,";
        // The status text holds the voltage, the temperature and six comma-ended current fields of
        // six characters each, followed by two fault bytes.
        SessionController.processInputData(frame(0xA1, "12.40V     72.5 F" + currents, 0xA0, 0x08));
        assertEquals("12.40V", DISTIData.getVoltageValueString());
        // 72.5 F becomes BCD 0x0725, with the tenths in the low digit.
        assertEquals(0x0725, DISTIData.temperatureBCD);
        // Each current gets a space inserted before its A.
        assertEquals(" 1.25 A", DISTIData.getCircuitCurrentValuesString(0));
        assertEquals("12.50 A", DISTIData.getCircuitCurrentValuesString(2));
        // Bit 13 is the low battery warning, bit 15 asks for the levels and is stripped
        assertTrue(DISTIData.isBatteryFaultFlag());
        assertTrue(DISTIData.isVstatFlag());
        // Fault bytes 0xA0 and 0x08 make 0xA008, and stripping bit 15 leaves 0x2008.
        assertEquals(0x2008, DISTIData.getFaultStatus());
        assertTrue(DISTIData.isStatusReceivedFlag());

        // A reading below zero is kept as 0
        SessionController.processInputData(frame(0xA1, "12.40V     -3.5 C" + currents, 0, 0));
        assertEquals(0, DISTIData.temperatureBCD);
        // The second status carries fault bytes 0, so the battery flag is cleared again.
        assertFalse(DISTIData.isBatteryFaultFlag());
    }

    @Test
    public void decodesNamesSettingsAndUnitFlags() {
        StringBuilder names = new StringBuilder();
        // Each circuit takes 20 bytes: a 16-character name padded with spaces, then four value
        // bytes, here 0.
        for (int i = 0; i < 6; i++) names.append(String.format("%-16s", "Light " + (i + 1))).append("\0\0\0\0");
        // The flags and alarm value checked below come from the four bytes after the names; the
        // last two match the alarm BCD 0x1180.
        byte[] data = frame(0xA2, names.toString(), 0x41, 0x82, 0x11, 0x80);
        // circuit 4: level 60, limit 12.50 A, delay 2
        data[4 + 3 * 20 + 16] = 60;
        data[4 + 3 * 20 + 17] = 0x12;
        data[4 + 3 * 20 + 18] = 0x50;
        data[4 + 3 * 20 + 19] = 2;
        SessionController.processInputData(data);

        assertEquals("Light 4", DISTIData.getCircuitNameSettingString(3).trim());
        assertEquals(60, DISTIData.getSliderValue(3));
        assertEquals(0x1250, DISTIData.getCurrentLimitBCD(3));
        assertEquals(2, DISTIData.getDelayValueIndex(3));
        assertTrue(DISTIData.isCircuitMemoryFlag(0));
        assertFalse(DISTIData.isCircuitMemoryFlag(1));
        assertTrue(DISTIData.isCircuitPWMFlag(1));
        assertTrue(DISTIData.isClock24mode());
        assertTrue(DISTIData.istempFahrenheit());
        assertFalse(DISTIData.isElevationMode());
        assertTrue(DISTIData.isMilesPerHour());
        // The alarm value is read back through its own table index, so it must be one of the table
        // entries.
        assertEquals(0x1180, DISTIData.getAlarmValBCD(DISTIData.getAlarmValBCDindex((short) 0x1180)));
        assertTrue(DISTIData.isSendNameReceivedFlag());
    }

    @Test
    public void relayCheckKeepsValidRelayCircuitsAndClearsInvalidOnes() {
        // Temperature settings count as received, so the relay bytes are checked against the set
        // points stored below.
        DISTIData.setTemperatureReceivedFlag(true);
        DISTIData.setTemperatureIndexSetPoint(0, (short) 0x8000);   // program relay mode
        DISTIData.setTemperatureIndexSetPoint(1, (short) 0x2503);   // thermostat

        // Circuit 1: function 1 at PWM index 5, valid. Circuit 2: a relay byte outside relay mode.
        SessionController.processInputData(frame(0xB7, "", 0x15, 0x15, 0, 0, 0, 0));

        assertTrue(DISTIData.isProgRelayReceivedFlag());
        assertEquals((short) 0x8000, DISTIData.getTemperatureIndexSetPoint(0));
        assertEquals(0x15, DISTIData.getProgRelay(0));
        // Circuit 2 is in thermostat mode but got relay byte 0x15, so its set point and relay byte
        // are both zeroed and the save flags are set; circuit 1 keeps 0x15, which is 1 | 5 << 2.
        assertEquals(0, DISTIData.getTemperatureIndexSetPoint(1));
        assertEquals(0, DISTIData.getProgRelay(1));
        assertTrue(DISTIData.isTemperatureSetPointFlag());
        assertTrue(DISTIData.isProgRelaySaveFlag());
        assertFalse(DISTIData.isDbCheckFlag());
    }

    @Test
    public void shortFramesAndUnknownCommandsChangeNothing() {
        // Set to 7 so that any change made by these frames would show.
        DISTIData.allReadySentCnt = 7;
        // A status with only the voltage, a levels frame with three of its six bytes, and 0xA3 as
        // input are all ignored.
        SessionController.processInputData(frame(0xA1, "12.40V"));
        SessionController.processInputData(frame(0xA0, "", 1, 2, 3));
        SessionController.processInputData(frame(0xA3, "", 1, 2, 3, 4, 5, 6));
        assertEquals("", DISTIData.getVoltageValueString());
        assertEquals(0, DISTIData.getSliderValue(0));
        assertFalse(DISTIData.isUpdateReceivedFlag());
        assertEquals(7, DISTIData.allReadySentCnt);
    }

    /**
     * Resets both decision counters, sets circuit 1's set point and current level, then runs one
     * check; after a switch decision the caller expects autoON or autoOFF to read 1.
     */
    private static void auto(int setPoint, int slider) {
        DISTIData.autoON = 0;
        DISTIData.autoOFF = 0;
        DISTIData.setTemperatureIndexSetPoint(0, (short) setPoint);
        DISTIData.setSliderValue(0, (byte) slider);
        SessionController.checkAutoCircuit();
    }

    @Test
    public void autoCircuitSwitchesByTemperatureSunAndSpeedInBothPolarities() {
        DISTIData.setStatusReceivedFlag(true);
        // The status counts as received, autoFlags 0x01 covers circuit 1, and Fahrenheit matches
        // the F tables used for temperatureBCD below.
        DISTIData.autoFlags = 0x01;
        DISTIData.settempFahrenheit(true);

        // Thermostat, selection 3: on at or below its ON point, off at or above its OFF point
        DISTIData.temperatureBCD = DISTIData.tempArrayBCDf[3];
        // Level 0 means the circuit is off, so reaching the ON point switches it on. 0x2543 is
        // selection 3 with 0x40 set for the reversed polarity, so at level 50 the same reading
        // switches it off.
        auto(0x2503, 0);
        assertEquals(1, DISTIData.autoON);
        auto(0x2543, 50);
        assertEquals(1, DISTIData.autoOFF);
        // At the OFF point the normal setting turns an on circuit off, and the reversed setting
        // turns an off circuit on.
        DISTIData.temperatureBCD = DISTIData.tempArrayBCDof[3];
        auto(0x2503, 50);
        assertEquals(1, DISTIData.autoOFF);
        auto(0x2543, 0);
        assertEquals(1, DISTIData.autoON);

        // Sun time, no offset: off by day, on by night; reversed, the other way round
        DISTIData.setSunSetFlag(true);
        // Sunrise 00:00 and sunset 24:00 make every time day, so 0x6506 at level 50 switches off.
        DISTIData.SunRiseBCD = 0x0000;
        DISTIData.SunSetBCD = 0x2400;
        auto(0x6506, 50);
        assertEquals(1, DISTIData.autoOFF);
        auto(0x6546, 0);
        assertEquals(1, DISTIData.autoON);
        // Moving sunrise to 24:00 makes it night, so each polarity now switches the opposite way.
        DISTIData.SunRiseBCD = 0x2400;
        auto(0x6506, 0);
        assertEquals(1, DISTIData.autoON);
        auto(0x6546, 50);
        assertEquals(1, DISTIData.autoOFF);

        // Speed, selection 4: on at or above its speed, off below it
        DISTIData.speedHex = DISTIData.getSpeedHex(4);
        auto(0xA504, 0);
        assertEquals(1, DISTIData.autoON);
        auto(0xA544, 50);
        assertEquals(1, DISTIData.autoOFF);
        // One below selection 4's speed flips both outcomes.
        DISTIData.speedHex = (short) (DISTIData.getSpeedHex(4) - 1);
        auto(0xA504, 50);
        assertEquals(1, DISTIData.autoOFF);
        auto(0xA544, 0);
        assertEquals(1, DISTIData.autoON);

        // Nothing switches before the first status, or while the battery is low
        DISTIData.setBatteryFaultFlag(true);
        // These are the same inputs that switched the circuit on just above, but with the battery
        // low no decision is made.
        auto(0xA544, 0);
        assertEquals(0, DISTIData.autoON);
    }

    @Test
    public void tablesMatchTheListsThatTheScreensShow() {
        // Lengths must match the string arrays so that a list position can index the table
        // directly.
        Resources r = RuntimeEnvironment.getApplication().getResources();
        assertEquals(r.getStringArray(R.array.pwm_set_array).length, DISTIData.pwmValuesArray.length);
        assertEquals(r.getStringArray(R.array.sunTimeArrayL).length, DISTIData.sunTimesBcdArray.length);
        String[] fahrenheit = r.getStringArray(R.array.temperature_array_f);
        String[] celsius = r.getStringArray(R.array.temperature_array_c);
        assertEquals(fahrenheit.length, DISTIData.tempArrayBCDof.length);
        // Entry 0 is skipped. A label such as "45.0 F" is padded to "045.0" and its dot dropped,
        // giving "0450", which must equal the BCD entry in hex. Each OFF point must also be above
        // its ON point.
        for (int i = 1; i < fahrenheit.length; i++) {
            assertEquals(fahrenheit[i], String.format("%04x", DISTIData.tempArrayBCDf[i]), String.format("%5s", fahrenheit[i].split(" ")[0]).replace(' ', '0').replace(".", ""));
            assertEquals(celsius[i], String.format("%04x", DISTIData.tempArrayBCDc[i]), String.format("%5s", celsius[i].split(" ")[0]).replace(' ', '0').replace(".", ""));
            assertTrue(DISTIData.tempArrayBCDof[i] > DISTIData.tempArrayBCDf[i] && DISTIData.tempArrayBCDoc[i] > DISTIData.tempArrayBCDc[i]);
        }
        String[] speeds = r.getStringArray(R.array.speedArrayKPH);
        // getSpeedHex returns a short, which string concatenation prints in decimal, so entry 29
        // reads as that number plus " KPH".
        assertEquals(speeds[29], DISTIData.getSpeedHex(29) + " KPH");
        String[] amps = r.getStringArray(R.array.amperage_array15);
        for (int i = 0; i < amps.length; i++) {
            // Entry i + 10 of currentValuesBCD lines up with entry i of the amperage list,
            // compared through breakerBCD2String.
            assertEquals(amps[i], CircuitBreakerSetActivity.breakerBCD2String(CircuitBreakerSetActivity.currentValuesBCD[i + 10]));
        }
    }

    @Test
    public void adjTimeCarriesAcrossTheHourAndMidnight() {
        // Times are BCD hhmm, so 18:50 plus 0:30 carries into the hour, giving 19:20.
        assertEquals(0x1920, SessionController.adjTime((short) 0x1850, (short) 9));    // +0:30
        assertEquals(0x1010, SessionController.adjTime((short) 0x0950, (short) 8));    // +0:20
        // 23:50 plus 0:30 wraps past midnight to 00:20.
        assertEquals(0x0020, SessionController.adjTime((short) 0x2350, (short) 9));
        assertEquals(0x2350, SessionController.adjTime((short) 0x0010, (short) 5));    // -0:20
        // 18:10 minus 0:40 borrows an hour, giving 17:30.
        assertEquals(0x1730, SessionController.adjTime((short) 0x1810, (short) 4));    // -0:40
        // Offset index 0 leaves the time unchanged.
        assertEquals(0x1810, SessionController.adjTime((short) 0x1810, (short) 0));
    }

    @Test
    public void gpsStartsWithEveryProviderOffAndFollowsOneTurnedOnLater() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Listeners left by earlier setup are removed and every provider is disabled, so setupGps
        // starts with none available.
        for (LocationListener started : shadowOf(lm).getLocationUpdateListeners()) lm.removeUpdates(started);
        for (String provider : lm.getAllProviders()) shadowOf(lm).setProviderEnabled(provider, false);
        ((SessionController) RuntimeEnvironment.getApplication()).setupGps();

        // GPS is enabled only after setup, so the result shows the later provider is still
        // followed; a 100 m fix shows as 328.0 FT.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setAltitude(100);
        shadowOf(lm).simulateLocation(fix);
        idle();
        assertEquals("328.0 FT", DISTIData.getElevationString());
    }
}
