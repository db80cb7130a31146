package valdazo.com.neutrinocockpit;

import android.app.Application;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class SessionController extends Application {
    private static SessionController sessionController = null;
    private static final String TAG = "Neutrino Session";

    private LocationManager lm;
    private LocationListener locationListener;
    private int locationCount = 0;

    public static final byte SYNC_BYTE_1 = (byte) 0xBD; // Synchronization byte at the start of a record
    public static final byte SYNC_BYTE_2 = (byte) 0xDB; // Synchronization byte at the start of a record
    public static final byte EOM = (byte) 0xFE;

    private static byte[] asciiTime  = {0, 0, 0, 0};

    private static float dummySpeed = 0;        // Used to test the speedometer display
    private static boolean countDown = false;   // Used to test the speedometer display

    private static final SimpleDateFormat sdfBCD = new SimpleDateFormat("HHmm", Locale.US);

    public enum CommandState {
        CIRCUITVSTATCMD((byte) 0xA0),
        STATUSREQCMD((byte) 0xA1),
        CKTNAMESREQCMD((byte) 0xA2),
        CKTMEMFLAGSCMD((byte) 0xA3),
        TEMPCFLAGCMD((byte) 0xA4),
        CKTPWMFLAGSCMD((byte) 0xA5),
        ALARMUPDATECMD((byte) 0xA6),
        VERSIONREQCMD((byte) 0xA7),
        TEMPCTLSAVEREQCMD((byte) 0xA8),
        TEMPCTLSENDREQCMD((byte) 0xA9),
        GENSAVEREQCMD1((byte) 0xAA),
        GENSENDREQCMD1((byte) 0xAB),
        GENSAVEREQCMD2((byte) 0xAC),
        GENSENDREQCMD2((byte) 0xAD),
        GENSAVEREQCMD3((byte) 0xAE),
        GENSENDREQCMD3((byte) 0xAF),
        CKT1NAMEUPDATECMD((byte) 0xB0),
        CKT2NAMEUPDATECMD((byte) 0xB1),
        CKT3NAMEUPDATECMD((byte) 0xB2),
        CKT4NAMEUPDATECMD((byte) 0xB3),
        CKT5NAMEUPDATECMD((byte) 0xB4),
        CKT6NAMEUPDATECMD((byte) 0xB5),
        PROGRELAYSAVECMD((byte) 0xB6),
        PROGRELAYSENDCMD((byte) 0xB7),
        P1TSETCMD((byte) 0xB8),
        P2TSETCMD((byte) 0xB9),
        P3TSETCMD((byte) 0xBA),
        P4TSETCMD((byte) 0xBB),
        P5TSETCMD((byte) 0xBC),
        P6TSETCMD((byte) 0xBD),

        P1VSETCMD((byte) 0xC0),
        P2VSETCMD((byte) 0xC1),
        P3VSETCMD((byte) 0xC2),
        P4VSETCMD((byte) 0xC3),
        P5VSETCMD((byte) 0xC4),
        P6VSETCMD((byte) 0xC5),

        P1CSETCMD((byte) 0xC8),
        P2CSETCMD((byte) 0xC9),
        P3CSETCMD((byte) 0xCA),
        P4CSETCMD((byte) 0xCB),
        P5CSETCMD((byte) 0xCC),
        P6CSETCMD((byte) 0xCD);

        private final byte value;

        private CommandState(byte value) {
            this.value = value;
        }

        public byte getVal() {
            return value;
        }

        /**
         * Only the commands the device sends back to the app are mapped. Every other code,
         * including the other enum values, throws a RuntimeException that processInputData
         * catches.
         */
        public static CommandState getCommandState(byte value) {
            CommandState rval;

            switch (value) {
                case (byte) 0xA0:  rval = CIRCUITVSTATCMD;break;
                case (byte) 0xA1:  rval = STATUSREQCMD;   break;
                case (byte) 0xA2:  rval = CKTNAMESREQCMD; break;
                case (byte) 0xA7:  rval = VERSIONREQCMD;  break;
                case (byte) 0xA9:  rval = TEMPCTLSENDREQCMD; break;
                case (byte) 0xB7:  rval = PROGRELAYSENDCMD; break;

                default:
                    throw new RuntimeException("Unknown value:" + value);
            }

            return rval;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sessionController = this;
        // GPS is started before the sunset flag is raised, and the first fix then computes the sun
        // times.
        setupGps();

        // Calculate sunrise/sunset on the next location update
        DISTIData.setCalculateSunSet(true);
    }

    /**
     * This is valid only after onCreate has stored the instance. An earlier call dereferences
     * null.
     */
    public static Context context() {
        return sessionController.getApplicationContext();
    }

    public static void grabCircuitName(byte[] byte_name, int ckt) {

        // All bytes are kept in the name, including any padding the device sent in its 16-byte
        // field.
        DISTIData.setCircuitNameSettingString(ckt, new String(byte_name, StandardCharsets.US_ASCII));
    }

    public static byte[] circuitNameToByteArray(int index) {
        // Characters outside US-ASCII are replaced by the charset's replacement byte, and the
        // array length equals the string length.
        return DISTIData.getCircuitNameSettingString(index).getBytes(Charset.forName("US-ASCII"));
    }

    public static void processInputData(byte[] data) {

        // Frames shorter than four bytes or without both sync bytes at the start are dropped
        // without logging. Byte 2 is never read, and byte 3 selects the command.
        if (data.length >= 4 && data[0] == SYNC_BYTE_1 && data[1] == SYNC_BYTE_2) {
            CommandState command;
            try {
                // Only six command codes can be decoded here. Any other byte makes getCommandState
                // throw, and the frame is logged and ignored.
                command = CommandState.getCommandState(data[3]);
            } catch (RuntimeException e) {
                Log.w(TAG, "Unknown command: " + data[3]);
                return;
            }

            switch(command){

/***************************************************************************************************
 *          * Byte 0:   Sync byte 1
 *          * Byte 1:   Sync byte 2
 *          * Byte 3:   Command byte
 *          * Byte 4-9: Slider Values (6)
 **************************************************************************************************/
                case CIRCUITVSTATCMD:  //0xA0
                    if (data.length < 10) return;

                    for (int i = 0; i < 6; i++) {
                        DISTIData.setSliderValue(i, data[i + 4]);
                    }

                    break;

/****************************************************************************************************
 *        * Byte 0: Sync byte 1
 *        * Byte 1: Sync byte 2
 *        * Byte 3: Command byte
 *        * Bytes 4-9: Voltage value (6 chars)
 *        * Bytes 11-20: Temperature value (10 chars)
 *        * Bytes 21 on: Current values for six circuits, followed by two fault status bytes
 **************************************************************************************************/
                case STATUSREQCMD: //0xA1
                    int currentIndex;
                    // Voltage uses bytes 4-9 and temperature uses bytes 11-20, so 21 bytes are the
                    // minimum. Byte 10 is skipped. The current and fault sections check their own
                    // bounds and return part way if the frame is short.
                    if (data.length < 21) return;

                    byte[] volts = new byte[6];
                    for (int i = 0, index = 4; i < 6; i++) {
                        volts[i] = data[index++];
                    }
                    DISTIData.setVoltageValueString(new String(volts, StandardCharsets.US_ASCII));

                    short tempBCD = 0;
                    boolean belowZero = false;
                    byte[] temp = new byte[10];
                    // Temperature digits are packed one per nibble into tempBCD, and non-digits
                    // such as the decimal point are ignored. For example, " 72.5" gives 0x0725. An
                    // ASCII '-' (0x2D) resets the value and stops further digits, so any
                    // below-zero reading is stored as 0. A short holds only four digits, so
                    // earlier digits are shifted out.
                    for (int i = 0, index = 11; i < temp.length; i++) {
                        if (data[index] == 0x2D) {
                            belowZero = true;
                            tempBCD = 0;
                        } else if (data[index] >= 0x30 && data[index] <= 0x39 && belowZero == false) {
                            tempBCD <<= 4;
                            tempBCD |= ((data[index]) - 0x30);
                        }
                        temp[i] = data[index++];
                    }
                    DISTIData.temperatureBCD = tempBCD;
                    DISTIData.setTemperatureValueString(new String(temp));

                    byte[] current = new byte[7];
                    currentIndex = 21;
                    for (int j = 0; j < 6; j++) {
                        for (int i = 0; i < 7; i++) {
                            // A frame that ends inside the current values returns here. The fault
                            // status, the status-received flag and the update flag then keep their
                            // previous values.
                            if (currentIndex + 1 >= data.length) return;
                            current[i] = data[currentIndex++];
                            // When the next input byte is an ASCII 'A', a space is placed in the
                            // following slot and that slot is not read from the input. That
                            // circuit then consumes one byte fewer, so the current fields are
                            // variable length. All seven slots are still written each pass, so
                            // nothing carries over from the previous circuit.
                            if (data[currentIndex] == 0x41 && i + 1 < current.length) {
                                current[++i] = 0x20;
                            }
                        }
                        // This skips one separator byte after each circuit's seven characters.
                        currentIndex++;
                        DISTIData.setCircuitCurrentValuesString(j, new String(current, StandardCharsets.US_ASCII));
                    }

                    // Parse out Battery and Overflow Status
                    if (currentIndex + 1 >= data.length) return;
                    // The two fault status bytes are big-endian. For example, bytes 0x20,0x00 give
                    // 0x2000.
                    short tempFS = (short) (((data[currentIndex] & 0xFF) << 8) | (data[currentIndex + 1] & 0xFF));

                    // The battery fault is raised by bit 13. It is cleared only when bits 12 and
                    // 13 are both clear. If only bit 12 is set, the flag keeps its last value.
                    if ((tempFS & 0x2000) == 0x2000) {        // **** Low Battery Warning ****
                        DISTIData.setBatteryFaultFlag(true);
                    } else if ((tempFS & 0x3000) == 0x0) {
                        DISTIData.setBatteryFaultFlag(false);
                    }

                    // Check for overflow condition
                    if ((tempFS & 0x8000) == 0x8000 && DISTIData.isVstatFlag() != true) {
                        // Bit 15 is stripped only on this branch. When the vstat flag is already
                        // set, bit 15 stays in the value passed to setFaultStatus.
                        tempFS &= 0x7FFF;                   // Strip Alarm Over Flow bit
                        // Without vstat support, wait 10 status updates and then set the send name flag.
                        // With vstat support, set the vstat flag instead.
                        if (DISTIData.isVstatSupport() != true) {
                            // The send-name flag is raised on every tenth status frame that
                            // reports the overflow bit.
                            if(++DISTIData.updateDelayCount == 10) {
                                DISTIData.updateDelayCount = 0;
                                if(DISTIData.isSendNameFlag() != true) {
                                    DISTIData.setSendNameFlag(true);
                                }
                            }
                        } else if (DISTIData.isVstatFlag() == false) {
                            DISTIData.setVstatFlag(true);
                        }
                    }
                    DISTIData.setFaultStatus(tempFS);
                    DISTIData.setStatusReceivedFlag(true);

                    break;

/****************************************************************************************************
 *          * Byte 0: Sync byte 1
 *          * Byte 1: Sync byte 2
 *          * Byte 3: Command byte
 *          * Bytes 4-123: For each of six circuits a 16 char name, followed by the slider value,
 *          *              the current limit (2 bytes) and the delay index
 *          * Byte 124 Bits 0-5 : Circuit memory flags corresponding to their circuit numbers
 *          * Byte 124 Bit 6 : Clock flag
 *          * Byte 124 Bit 7 : Temperature Scale flag
 *          * Byte 125 bits 0-5 : Circuit PWM flags corresponding to their circuit numbers
 *          * Byte 125 bit 6 : Elevation Flag
 *          * Byte 125 bit 7 : Speed Flag
 *          * Bytes 126-127 : Alarm Value
 ***************************************************************************************************/

                case CKTNAMESREQCMD: //0xA2
                    // There are six circuits of 16 name bytes plus 4 setting bytes, which is 120
                    // bytes starting at byte 4. The two flag bytes follow at 124-125 and the alarm
                    // value at 126-127, so 128 bytes are required.
                    if (data.length < 128) return;

                    byte[] cktName = new byte[16];
                    byte[] cktSet = new byte[4];
                    int index = 4;

                    for (int i = 0; i < 6; i++) {

                        for (int j = 0; j < cktName.length; j++) {
                            cktName[j] = data[index++];
                        }
                        for (int j = 0; j < cktSet.length; j++) {
                            cktSet[j] = data[index++];
                        }

                        grabCircuitName(cktName, i);
                        DISTIData.setSliderValue(i, cktSet[0]);
                        // The current limit is bytes 1-2 of the circuit's settings, big-endian.
                        DISTIData.setCurrentLimitBCD(i, (short) (((cktSet[1] & 0xFF) << 8) | cktSet[2] & 0xFF));
                        DISTIData.setDelayValueIndex(i, cktSet[3]);
                    }

                    byte cktMemFlags = data[index++];
                    byte cktPwmFlags = data[index++];
                    // Circuit Memory Flags
                    for (int x = 1, bitpos = 0; bitpos < 6; bitpos++, x <<= 1) {     // x is bitmask, bitpos is position of bit
                        // Bit n of each flag byte belongs to circuit n, counting from 0. Bits 6
                        // and 7 are decoded separately below.
                        DISTIData.setCircuitMemoryFlag(bitpos, (cktMemFlags & x) == x);
                        DISTIData.setCircuitPWMFlag(bitpos, (cktPwmFlags & x) == x);
                    }

                    // Now check the clock, temp, elevation and speed flags
                    if ((cktMemFlags & 0x40) == 0x40) {
                        DISTIData.setClock24mode(true);
                    } else {
                        DISTIData.setClock24mode(false);
                    }
                    if ((cktMemFlags & 0x80) == 0x80) {
                        //If the bit is high then the temp is Degrees C
                        DISTIData.settempFahrenheit(false);
                    } else {
                        // The temp is Degrees F
                        DISTIData.settempFahrenheit(true);
                    }
                    if ((cktPwmFlags & 0x40) == 0x40) {
                        // Elevation flag is high, show the elevation in Metres
                        DISTIData.setElevationMode(true);
                    } else {
                        DISTIData.setElevationMode(false);
                    }
                    if ((cktPwmFlags & 0x80) == 0x80) {
                        // speed flag is high, show the speed in Miles per hour
                        DISTIData.setMilesPerHour(true);
                    } else {
                        DISTIData.setMilesPerHour(false);
                    }
                    // The two alarm bytes are big-endian and are mapped to an alarm index before
                    // setAlarm loads the voltage strings.
                    setAlarm(DISTIData.getAlarmValBCDindex((short) (((data[index] & 0xFF) << 8) | data[index + 1] & 0xFF)));
                    // Indicate that circuit names, alarm values and clock, temp, elevation and speed flags were received.
                    DISTIData.setSendNameReceivedFlag(true);

                    break;


/*******************************************************************************************************
 *          * Byte 0: Sync byte 1
 *          * Byte 1: Sync byte 2
 *          * Byte 3: Command code
 *          * Bytes 4-7: Version digits as ASCII
********************************************************************************************************/

                case VERSIONREQCMD: //0xA7
                    if (data.length < 8) return;
                    // Bytes 6-9 of this buffer are replaced by the four version characters
                    // received, and the first six bytes are kept.
                    byte[] ascii_ver = {0x44, 0x49, 0x53, 0x54, 0x49, 0x20, 0x30, 0x2E, 0x30, 0x30};
                    short SWVersionBCD = 0;
                    for (int i = 0; i < 4; i++) {
                        ascii_ver[i + 6] = data[i + 4];
                        switch (i) {
                            case 0:
                                // Characters 0, 2 and 3 become BCD nibbles, and character 1 is
                                // skipped. For example, "1.76" gives 0x176.
                                SWVersionBCD = (short) ((data[i + 4] & 0xF) << 8);
                                break;
                            case 2:
                                SWVersionBCD |= (short) ((data[i + 4] & 0xF) << 4);
                                break;
                            case 3:
                                SWVersionBCD |= (short) (data[i + 4] & 0xF);
                                break;
                        }
                    }
                    DISTIData.setDISTIVersion(new String(ascii_ver, StandardCharsets.US_ASCII));

                    if ((SWVersionBCD & 0xF00) == 0x100) {
                        DISTIData.setVersionStandardFlag(true);             // Versions 1.XX
                        // Vstat support is only ever set to true here and is never cleared by this
                        // handler.
                        if ((SWVersionBCD & 0xFFF) >= 0x176) {          // Check for versions 1.76 and later
                            DISTIData.setVstatSupport(true);
                        }
                    } else
                        DISTIData.setVersionStandardFlag(false);            // Versions 0.XX
                    DISTIData.setVersionReceivedFlag(true);

                	break;


/********************************************************************************************************
 * Byte 0: sync byte 1
 * Byte 1: sync byte 2
 * Byte 3: Command byte
 * Bytes 4 - 15: 2 bytes for each circuit Temperature Index and Mode
***********************************************************************************************************/
    
                case TEMPCTLSENDREQCMD:  //0xA9
                    // Each circuit takes two big-endian bytes, so six circuits need bytes 4-15.
                    if (data.length < 16) return;
                    for (int i = 0, j = 4; i<6; i++){
                        DISTIData.setTemperatureIndexSetPoint(i, (short)(((data[j]& 0xFF) << 8) | (data[j + 1]&0xFF)));
                        // This uses the version flag from the last version frame. If the
                        // temperature frame arrives before any version frame, it is read with
                        // whatever flag is currently set.
                        if (DISTIData.isVersionStandardFlag()){                                              // For versions 1.XX
                            // For 1.XX the PWM index is bits 8-12 of the set point, which is the
                            // low five bits of the high byte.
                            int pwmIndex = data[j] & 0x1F;
                            if (pwmIndex < DISTIData.pwmValuesArray.length) {
                                DISTIData.setTemperaturePwmSetPoint(i, DISTIData.pwmValuesArray[pwmIndex]);
                            }
                        }
                        else{                                                                       // For versions 0.XX
                            // For 0.XX the same five bits are shifted by 7, not 8, so the index is
                            // doubled. A high-byte value of 3 gives index 6. An index outside
                            // pwmValuesArray leaves the circuit's PWM set point unchanged.
                            int pwmIndex = (DISTIData.getTemperatureIndexSetPoint(i)&0x1F00) >> 7;
                            if (pwmIndex < DISTIData.pwmValuesArray.length) {
                                DISTIData.setTemperaturePwmSetPoint(i, DISTIData.pwmValuesArray[pwmIndex]);
                            }
                        }
                        j = j+2;
                    }
                    // Indicate the temperature settings from the device are loaded.
                    DISTIData.setTemperatureReceivedFlag(true);
                    
                	break;

/********************************************************************************************************
* Byte 0: Sync byte 1
* Byte 1: Sync byte 2
* Byte 3: Command byte
* Bytes 4 - 9: Six program relay bytes
*
* A non-zero program relay setting requires the temperature auto mode to be 4,
* a program function to be set and a pwm index within the pwm values array.
* ********************************************************************************************************/
                case PROGRELAYSENDCMD:
				/* Program relay settings loaded from the device */
                	boolean dbError = false;
                    if (data.length < 10) return;

                	for (int i = 0; i < 6; i++) {
                        DISTIData.setProgRelay(i, data[i + 4]);
                    }
                    // Report that the program relay settings were received.
                    DISTIData.setProgRelayReceivedFlag(true);

                    // The check needs the temperature set points loaded first. Clearing
                    // dbCheckFlag makes it run once each time that flag is raised.
                    if (DISTIData.isTemperatureReceivedFlag() && DISTIData.isDbCheckFlag()) {
                        // clear the flag
                        DISTIData.setDbCheckFlag(false);

                    	/* Check Program Relay Settings */
                        for (int i = 0; i < 6; i++) {
                            byte autoMode = (byte) ((DISTIData.getTemperatureIndexSetPoint(i) & 0xE000) >> 13);
                            byte progRelay = DISTIData.getProgRelay(i);

                            // In mode 4 the relay must name a program function in bits 0-1 and a
                            // PWM index in bits 2-6 that lies inside pwmValuesArray. In every
                            // other mode the relay must be 0.
                            if (autoMode == 4) {
                                byte progFun = (byte) (progRelay & 0x3);
                                byte pwm = (byte) ((progRelay & 0x7C) >> 2);

                                if ((progFun == 0) || (pwm > (DISTIData.pwmValuesArray.length - 1))){
                                    dbError = true;
                                }

                            } else {
                                if (progRelay != 0) {
                                    dbError = true;
                                }
                            }

                            // dbError is cleared per circuit, so one bad circuit does not reset
                            // the others. On error both the set point and the relay are zeroed and
                            // their save flags are raised.
                            if (dbError){
                                dbError = false;
                                /* Reset Temperature Settings */
                                DISTIData.setTemperatureIndexSetPoint(i, (short)0x0000);
                                DISTIData.setTemperatureSetPointFlag(true);

                                /* Reset Program Relay Setting */
                                DISTIData.setProgRelay(i, (byte)0x00);
                                DISTIData.setProgRelaySaveFlag(true);

                                Log.i(TAG, "Relay Database Error: Circuit " + Integer.toString(i + 1));
                            }
                        }
                    }
                    break;
            }
            // This is reached only when a known command passed all its length checks. Any early
            // return in a case also skips this reset and the update flag.
            DISTIData.allReadySentCnt = 0;
            DISTIData.setUpdateReceivedFlag(true);
        }
    }

    // Loads the alarm and shutdown voltage settings for the given alarm index
    public static void setAlarm(int index){
        // The index is used unchecked on both string arrays and in getAlarmValBCD, so it must lie
        // within their bounds.
        DISTIData.setAlarmVoltageString(DISTIData.alarmVoltString[index]);
        DISTIData.setShutdownVoltageString(DISTIData.shutDownVoltString[index]);
        DISTIData.setAlarmValueBCD(DISTIData.getAlarmValBCD(index));
        DISTIData.setalarmVoltageIndex(index);
    }

    public void setupGps () {
        lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();

        // Request coarse accuracy and also request altitude information
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(true);
        String provider = lm.getBestProvider(criteria, true);
        if (provider == null) provider = lm.getBestProvider(criteria, false);

        // Updates are requested at most once per 1000 ms and only after at least 3 m of movement,
        // from the best enabled provider for the criteria, or with none enabled, from the best
        // one, whose fixes come once it is turned on.
        lm.requestLocationUpdates(provider, 1000, 3, locationListener);
    }

    /** Updates elevation, speed and sunrise/sunset times from location updates */

    public class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged (Location location){

            if (DISTIData.isElevationMode()) {                                // Metric Mode
                // Math.round returns a long that is widened to double, so the text reads like
                // "305.0 FT".
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude())) + " M");
            }
            else {                                                      // Imperial Mode
                DISTIData.setElevationString(Double.toString(Math.round(location.getAltitude() * 3.28084)) + " FT");
            }

            // While the speed test is active, fakeSpeedTest supplies speedHex and SpeedString, and
            // fixes do not overwrite them.
            if (DISTIData.isSpeedTest() == false) {        // Bypass speedometer if test mode is active.
                if (DISTIData.isMilesPerHour()) {                                 // Miles per hour
                    // Location speed is in m/s. Multiplying by 2.236936 gives mph and by 3.6 gives
                    // km/h, so 10 m/s is 22.4 mph or 36 km/h.
                    DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * 2.236936);
                    // speedHex keeps only the low byte of the rounded speed, so values of 256 or
                    // more wrap.
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * 2.236936) & 0xFF);
                } else {                                                    // Metric
                    DISTIData.SpeedString = DISTIData.speedFormat.format(location.getSpeed() * 3.6);
                    DISTIData.speedHex = (short) (Math.round(location.getSpeed() * 3.6) & 0xFF);
                }
                DISTIData.SpeedCounter = 0;
            }

            DISTIData.Latitude = location.getLatitude();
            DISTIData.Longitude = location.getLongitude();

            // Post-increment means recalculation fires once the counter reaches 2500, which is
            // every 2501st update after a reset.
            if (locationCount++ >= 2500){       // Recalculate Sunrise/Sunset
                locationCount = 0;              // every 2500 location updates
                DISTIData.setCalculateSunSet(true);
            }

            if (DISTIData.isCalculateSunSet() == true){
                Calendar calendar = Calendar.getInstance();

                DISTIData.setCalculateSunSet(false);

                int year     = calendar.get(Calendar.YEAR);
                int month    = calendar.get(Calendar.MONTH) + 1; //0 index then ++
                int day      = calendar.get(Calendar.DAY_OF_MONTH);
                // Integer division keeps whole hours only, so a +5:30 zone becomes 5.
                int zone     = (calendar.get(Calendar.ZONE_OFFSET) / 3600000);
                int dst      = (calendar.get(Calendar.DST_OFFSET) / 3600000);

                // For example, localT 6.7 gives hours 6 and minutes 42 (truncated, not rounded).
                // It is stored with hours in the high byte and minutes in the low byte, so 6:42
                // becomes 0x062A.
                double localT = fmod(calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, zone, dst, false) + 24, 24);
                int hours = (int)localT;
                int minutes = (int)((localT - hours) * 60);
                short tempTime = (short)((hours << 8) & 0xFF00);
                tempTime = (short)(tempTime | (minutes & 0xFF));
                DISTIData.setSunTime(0, tempTime);

                localT = fmod(calculateSunrise(year, month, day, DISTIData.Latitude, DISTIData.Longitude, zone, dst, true) + 24, 24);
                hours = (int)localT;
                minutes = (int)((localT - hours) * 60);
                tempTime = (short)((hours << 8) & 0xFF00);
                tempTime = (short)(tempTime | (minutes & 0xFF));
                DISTIData.setSunTime(1, tempTime);

                // Define the date for which sunrise was calculated.
                DISTIData.setSunDate(0, day);
                DISTIData.setSunDate(1, month);
                DISTIData.setSunDate(2, year);

                DISTIData.setSunSetFlag(true);
                DISTIData.tickCount = 0;
                sunSet2String();
            }
        }

        @Override
        public void onStatusChanged (String s,int i, Bundle b){

        }

        @Override
        public void onProviderDisabled (String s){
            Toast.makeText(sessionController.getApplicationContext(), "GPS Disabled", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onProviderEnabled (String s){
            Toast.makeText(sessionController.getApplicationContext(), "GPS Enabled" , Toast.LENGTH_SHORT).show();
        }
    }

    /** This function manages the switching on/off of each
     * of the auto configured circuits.
     * The temperature index set point of a circuit is mapped as follows:
     * Bits 13-15 = Auto Mode (setting of the circuit)
     * Bits 8-12 = Initial PWM index
     * Bit 6 = Polarity (set = reversed)
     * Bits 0-5 = index number of the temperature, time or speed setting
     **/
    public static void checkAutoCircuit () {
        int circuitnumber;              // Defines the circuit number we are currently working with
        byte mask;                      // We use this as a little bitmask to select the auto flags we need that match the circuit number
        byte tempAutoMode;                  // Defines the auto mode for the current circuit
        short temp_ptr;                 // Holds the temperature index value when we read from the DISTIData structure
        short tempBCDon;                    // Temperature value in BCD at which the device turns ON
        short tempBCDoff;                   // temperature value in BCD at which the device turns OFF
        byte initialPWMindex;           // The initialPWM value is the initial settings of the circuit
        byte tempPWMindex;
        boolean polarityReverse;

        // First, check to make sure that the device is in a GOOD state
        // If we detect a battery fault, or no status has been
        // received yet, then we need to NOT do this section of code.
        if (DISTIData.isBatteryFaultFlag() == false && DISTIData.isStatusReceivedFlag() == true) {
            // mask has bit n set for circuit n. autoON and autoOFF collect pending switch requests
            // per circuit. A bit is set only when it is not already pending and the slider shows
            // the opposite state.
            for (circuitnumber = 0, mask = 0x01; circuitnumber < 6; circuitnumber++, mask <<= 1) {
                // Check whether auto control is enabled for this circuit. If not, continue.
                if ((DISTIData.autoFlags & mask) == mask) {
                    temp_ptr = DISTIData.getTemperatureIndexSetPoint(circuitnumber);
                    // Figure out what auto mode is loaded for the circuit
                    tempAutoMode = (byte) ((temp_ptr & 0xE000) >> 13);

                    // Check the polarity
                    if ((temp_ptr & 0x0040) == 0x0040) polarityReverse = true;
                    else polarityReverse = false;

                    // Extract the PWM value and normalize temp_ptr for use in switch statement.
                    initialPWMindex = (byte) ((temp_ptr & 0x1F00) >> 8);
                    // Only bits 0-5 remain after this, giving an index of 0-63 into the
                    // temperature, time and speed tables.
                    temp_ptr &= 0x3F;

                    switch (tempAutoMode) {
                        // Check to see if we are in temperature thermostat mode or if we are using a temperature window
                        case 1:
                        case 2:
                            // Load the ON and OFF temperature thresholds
                            if (DISTIData.istempFahrenheit()) { // The temperature scale is F
                                tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];  // Get the turn ON Temperature (F)
                            } else {
                                tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];  // Get the turn ON Temperature (C)
                            }
                            if (DISTIData.istempFahrenheit()) { // The temperature scale is F
                                tempBCDoff = DISTIData.tempArrayBCDof[temp_ptr];    // Get the turn OFF Temperature (F)
                            } else {
                                tempBCDoff = DISTIData.tempArrayBCDoc[temp_ptr];    // Get the turn OFF Temperature (C)
                            }

                            // check Polarity
                            if (polarityReverse == false){      // Normal Polarity (low temp to turn ON, high temp to turn OFF)
                                // if the current temperature is at or below tempBCDon then we turn the circuit on, unless it is already on or set by user
                                if ((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoON & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) == 0)) {
                                    DISTIData.autoON |= mask;
                                }
                                // Check to see if we are at or above the cut-off temp. If yes, turn this circuit off
                                else if ((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoOFF & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                    DISTIData.autoOFF |= mask;
                                }
                            }
                            else {                              // Reverse Polarity (low temp to turn OFF, high temp to turn ON)
                                // If the current temperature is at or below tempBCDon, we turn the circuit OFF
                                if ((DISTIData.temperatureBCD <= tempBCDon) && ((DISTIData.autoOFF & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                    DISTIData.autoOFF |= mask;
                                }
                                // Check to see if we are at or above tempBCDoff. If yes, turn this circuit back on
                                else if ((DISTIData.temperatureBCD >= tempBCDoff) && ((DISTIData.autoON & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) == 0)) {
                                    DISTIData.autoON |= mask;
                                }
                            }

                            // Calculate the Proportionality setting to Increase/Decrease light based on temperature change.
                            if (tempAutoMode == 2) {
                                int indexadj = 0;
                                // Are we still in ON State?
                                if ((DISTIData.autoON & mask) == 0 && (DISTIData.autoOFF & mask) == 0
                                        && DISTIData.getSliderValue(circuitnumber) != 0) {
                                    // Each table step the temperature lies below the turn-on point
                                    // moves the index down one and raises the PWM index by 2. The
                                    // loop stops when the temperature reaches the threshold, or
                                    // when index 0 is passed and tempBCDon is set to 0.
                                    while ((DISTIData.temperatureBCD < tempBCDon) && (tempBCDon != 0)) {
                                        // Figure out how far we are below the turn ON temperature limit.
                                        if (temp_ptr > 0) {
                                            temp_ptr--;
                                            indexadj += 2;                                  // Adjust the index for the turn ON value
                                            if (DISTIData.istempFahrenheit()) { // The temperature scale is F
                                                tempBCDon = DISTIData.tempArrayBCDf[temp_ptr];  // Get the Temperature Scale Temperature
                                            } else {
                                                tempBCDon = DISTIData.tempArrayBCDc[temp_ptr];  // Get the Temperature Scale Temperature
                                            }
                                        } else {                         // We have reached the end of the index scale.
                                            tempBCDon = 0;
                                        }
                                    }
                                    // For example, an initial index of 5 with three steps gives
                                    // 11. Any result of 20 or more is clamped to 19.
                                    tempPWMindex = (byte) (initialPWMindex + indexadj);
                                    if (tempPWMindex != initialPWMindex) {
                                        // Check to see if we are exceeding the "physical" bounds of the array of PWM values
                                        if (tempPWMindex >= 20) {
                                            tempPWMindex = 19;
                                        }
                                        // Based on what the index is, load the PWM value.
                                        if (DISTIData.getTemperaturePwmSetPoint(circuitnumber) != DISTIData.pwmValuesArray[tempPWMindex]) {
                                            // Load the new PWM value into the current setting
                                            DISTIData.setTemperaturePwmSetPoint(circuitnumber, DISTIData.pwmValuesArray[tempPWMindex]);
                                            DISTIData.autoON |= mask;
                                        }
                                    }
                                }
                            }
                            break;

                        case 3:     // Time based
                            // Time-based circuits are left alone until the sun times have been
                            // calculated at least once.
                            if (DISTIData.isSunSetFlag()) {
                                asciiTime = sdfBCD.format(System.currentTimeMillis()).getBytes(Charset.forName("US-ASCII"));

                                // Adjust the turn on time based on the index setting. Note sunrise always remains the same.
                                short adjTime = adjTime(DISTIData.SunSetBCD, temp_ptr);
                                // The current local time is packed one digit per nibble, so 18:05
                                // becomes 0x1805 and compares directly with the BCD sun times.
                                short currentTimeBCD = (short) (((asciiTime[0] - 48) << 12) | ((asciiTime[1] - 48) << 8) |
                                        ((asciiTime[2] - 48) << 4) | (asciiTime[3] - 48));

                                if (polarityReverse == false){  // Normal Polarity, Turn ON device after nightfall.
                                    // Daytime is from sunrise up to the sunset time moved by the
                                    // circuit's offset. Everything else counts as night.
                                    if (currentTimeBCD < adjTime && currentTimeBCD >= DISTIData.SunRiseBCD) {
                                        // If we are in turn off state, and the light is not yet turned off we turn it off.
                                        if (currentTimeBCD >= DISTIData.SunRiseBCD && ((DISTIData.autoOFF & mask) == 0) &&
                                                (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                            DISTIData.autoOFF |= mask;
                                        }
                                    } else {             // Time to turn it back on
                                        if ((DISTIData.autoON & mask) == 0 && DISTIData.getSliderValue(circuitnumber) == 0) {
                                            DISTIData.autoON |= mask;
                                        }
                                    }
                                }
                                else {                          // Reverse Polarity, Turn ON device during the daytime.
                                    if (currentTimeBCD < adjTime && currentTimeBCD >= DISTIData.SunRiseBCD) {
                                        // If we are in the turn on state, and the device is NOT currently turned on, we turn it on.
                                        if (currentTimeBCD >= DISTIData.SunRiseBCD && ((DISTIData.autoON & mask) == 0) &&
                                                (DISTIData.getSliderValue(circuitnumber) == 0)) {
                                            DISTIData.autoON |= mask;
                                        }
                                    } else {             // It is night and time to turn it off
                                        if ((DISTIData.autoOFF & mask) == 0 && DISTIData.getSliderValue(circuitnumber) != 0) {
                                            DISTIData.autoOFF |= mask;
                                        }
                                    }
                                }
                            }
                            break;
                        // Modes 5 and 6 compare the latest speedHex with the speed at the
                        // circuit's table index. Mode 6 also scales the PWM.
                        case 5:
                        case 6:
                            // Load the speed ON point setting
                            short speedON = DISTIData.getSpeedHex(temp_ptr);

                            // Check Polarity
                            if (polarityReverse == false) {     // Normal Polarity (high speed to turn ON, low speed to turn OFF)
                                // If the current speed is at or above the speed at which we switch ON
                                // the device switches ON. Only do this if unit not already switched ON by user
                                if (DISTIData.speedHex >= speedON && ((DISTIData.autoON & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) == 0)) {
                                    DISTIData.autoON |= mask;
                                }
                                // If the current speed is below the switch speed, turn the device
                                // OFF
                                else if (DISTIData.speedHex < speedON && ((DISTIData.autoOFF & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                    DISTIData.autoOFF |= mask;
                                }
                            }
                            else{       // Reverse Polarity (high speed to turn OFF, low speed to turn ON)
                                // If the current speed is at or above the switch speed
                                // the device switches OFF. Only do this if unit is currently ON
                                if (DISTIData.speedHex >= speedON && ((DISTIData.autoOFF & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                    DISTIData.autoOFF |= mask;
                                }
                                // If the current speed is below the switch speed, turn the device
                                // ON
                                else if (DISTIData.speedHex < speedON && ((DISTIData.autoON & mask) == 0) &&
                                        (DISTIData.getSliderValue(circuitnumber) == 0)) {
                                    DISTIData.autoON |= mask;
                                }
                            }

                            // Calculate the Proportionality settting to increase/decrease light based on speed change.
                            if (tempAutoMode == 6) {
                                // While the speed exceeds the threshold, the index steps up to at
                                // most 29 and the PWM index rises by 2 per step. The result is
                                // clamped to 19 as in mode 2.
                                int indexadj = 0;
                                if (((DISTIData.autoON & mask) == 0) && (DISTIData.autoOFF & mask) == 0 &&
                                        (DISTIData.getSliderValue(circuitnumber) != 0)) {
                                    // While Speed is larger than speed limit adjust PWM setting higher.
                                    while ((DISTIData.speedHex > speedON) && temp_ptr <= 28) {
                                        // Determine the proportionality scale.
                                        if (temp_ptr <= 28) {
                                            indexadj += 2;
                                            temp_ptr++;
                                            speedON = DISTIData.getSpeedHex(temp_ptr);
                                        } else {
                                            speedON = 0;
                                        }
                                    }
                                    tempPWMindex = (byte) (initialPWMindex + indexadj);
                                    if (tempPWMindex != initialPWMindex) {
                                        if (tempPWMindex >= 20) tempPWMindex = 19;
                                        if (DISTIData.getTemperaturePwmSetPoint(circuitnumber) != DISTIData.pwmValuesArray[tempPWMindex]) {
                                            // Finally write out the new PWM value
                                            DISTIData.setTemperaturePwmSetPoint(circuitnumber, DISTIData.pwmValuesArray[tempPWMindex]);
                                            // Signify that we have an autoON change as the result of proportionality
                                            DISTIData.autoON |= mask;
                                        }
                                    }
                                }
                            }
                    }
                }
            }
        }
    }
/*
Builds the sunrise, date and sunset display strings and the BCD sunrise/sunset times
from the stored sun times.
*/

    public static void setSunString(){
        sunSet2String();
    }

    private static void sunSet2String(){

        // The sun time is unpacked as hours in the high byte and minutes in the low byte.
        int hours   = ((DISTIData.getSunTime(0) >> 8) & 0xFF);
        int minutes = ((DISTIData.getSunTime(0)) & 0xFF);
        String argString = String.format(Locale.US,"%02d%02d", hours, minutes);

        asciiTime  = argString.getBytes(Charset.forName("US-ASCII"));
        // The "HHMM" digits are packed one per nibble, so 06:42 becomes SunRiseBCD 0x0642. Ordered
        // BCD times compare correctly as plain numbers.
        DISTIData.SunRiseBCD = (short)(((asciiTime[0] - 48) << 12) | ((asciiTime[1] - 48) << 8) |
                ((asciiTime[2] - 48) << 4) | (asciiTime[3] - 48));
        if (DISTIData.isClock24mode()){
            argString = String.format(Locale.US,"Sunrise %02d:%02d", hours, minutes);
        }
        else{
            boolean pm = false;
            // In 12-hour mode, hour 12 stays 12 PM, hours 13-23 lose 12, and hour 0 is shown as
            // 0:xx AM.
            if (hours >= 12 ) {
                pm = true;
                if (hours >= 13 ) hours -= 12;
            }

            argString = String.format(Locale.US,"Sunrise %d:%02d %s", hours, minutes, pm ? "PM" : "AM");
        }
        // Slot 0 holds the sunrise text, slot 1 the date and slot 2 the sunset text.
        DISTIData.setSunRiseStrings(0, argString);
        hours   = ((DISTIData.getSunTime(1) >> 8) & 0xFF);
        minutes = ((DISTIData.getSunTime(1)) & 0xFF);

        argString                = String.format(Locale.US,"%02d%02d", hours, minutes);

        asciiTime                = argString.getBytes(Charset.forName("US-ASCII"));
        DISTIData.SunSetBCD  = (short)(((asciiTime[0] - 48) << 12) | ((asciiTime[1] - 48) << 8) |
                ((asciiTime[2] - 48) << 4) | (asciiTime[3] - 48));

        if (DISTIData.isClock24mode()){
        argString = String.format(Locale.US,"Sunset %02d:%02d",hours, minutes);
        }
        else{
            boolean pm = false;
            if (hours >= 12 ) {
                pm = true;
                if (hours >= 13 ) hours -= 12;
            }
            argString = String.format(Locale.US,"Sunset %d:%02d %s", hours, minutes, pm ? "PM" : "AM");
        }
        DISTIData.setSunRiseStrings(2, argString);
        // The date is shown day/month/year in 24-hour mode and month/day/year otherwise.
        if (DISTIData.isClock24mode()) {
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(2)));
        }
        else {
            argString = String.format("%s/%s/%s",
                    Integer.toString(DISTIData.getSunDate(1)),
                    Integer.toString(DISTIData.getSunDate(0)),
                    Integer.toString(DISTIData.getSunDate(2)));
        }
        DISTIData.setSunRiseStrings(1, argString);
    }

    double calculateSunrise (int year, int month, int day, double lat, double lng, int localOffset, int daylightSavings,
                             boolean sunset){

        // N is the day of the year. For 1 March 2023: N1=91, N2=1, N3=2, so N=60. In the leap year
        // 2024, N3=1, so N=61. 275 * month / 9 is integer division before Math.floor.
        double N1 = Math.floor(275 * month / 9);
        double N2 = Math.floor((month + 9) / 12);
        double N3 = (1 + Math.floor((year - 4 * Math.floor(year / 4) + 2) / 3));
        double N = N1 - (N2 * N3) + day - 30;

        //convert the longitude to hour value and calculate an approximate time
        double lngHour = lng/15;

        double t;

        // The first guess of the event time is 18:00 local solar time for sunset and 06:00 for
        // sunrise.
        if (sunset) {                                       // SUNSET calculation
            t = N + ((18 - lngHour) / 24);
        }
        else {                                              // SUNRISE calculation.
            t = N + ((6 - lngHour) / 24);
        }

        //calculate the Sun's mean anomaly
        double M = (0.9856 * t) - 3.289;

        //calculate the Sun's true longitude
        double L = M + (1.916 * Math.sin(Math.toRadians(M))) + (0.020 * Math.sin(Math.toRadians(2 * M))) + 282.634;
        L = fmod(L, 360);

        //calculate the Sun's right ascension
        double RA = Math.toDegrees(Math.atan(0.91764 * Math.tan(Math.toRadians(L))));
        RA = fmod(RA, 360);

        //right ascension value needs to be in the same quadrant as L
        double Lquadrant  = (Math.floor( L/90)) * 90;
        double RAquadrant = (Math.floor(RA/90)) * 90;
        // The arctangent result is moved into the same 90-degree quadrant as L, so RA follows the
        // sun's longitude around the full circle.
        RA = RA + (Lquadrant - RAquadrant);

        //right ascension value needs to be converted into hours
        RA = RA / 15;

        //calculate the Sun's declination
        double sinDec = 0.39782 * Math.sin(Math.toRadians(L));
        double cosDec = Math.cos(Math.asin(sinDec));

        //calculate the Sun's local hour angle
        double cosH = (Math.sin(Math.toRadians(-0.83))- (sinDec * Math.sin(Math.toRadians(lat))))/
                (cosDec * Math.cos(Math.toRadians(lat)));

        //finish calculating H and convert into hours
        double H;
        if (sunset) {                                       // SUNSET
            H = Math.toDegrees(Math.acos(cosH));
        }
        else {                                              // SUNRISE
            H = 360 - Math.toDegrees(Math.acos(cosH));
        }

        H = H / 15;

        //calculate local mean time of rising/setting
        double T = H + RA - (0.06571 * t) - 6.622;

        //adjust back to UTC
        double UT = fmod(T - lngHour, 24);
        // The result is local hours and may fall outside 0-24. Callers wrap it with fmod(x + 24,
        // 24).
        return localOffset + UT + daylightSavings;
    }

    /**
     * This truncates toward zero like C fmod, so the result keeps the sign of x. For example,
     * fmod(-3.5, 24) is -3.5, which is why callers add 24 before wrapping hours.
     */
    private static double fmod (double x, double y){
        int whole = (int) (x / y);
        return x - whole * y;
    }

    /**
     * Adds or subtracts the offset in sunTimesBcdArray[timeSetting & 0xF] to a BCD HHMM time. Bit
     * 15 of the entry means subtract. A zero entry returns the time unchanged.
     */
    public static short adjTime (short time, short timeSetting){
        short bcdAdjTime;
        boolean subTimeAdj = false;

        timeSetting &= 0xF;
        bcdAdjTime = DISTIData.sunTimesBcdArray[timeSetting];
        if (bcdAdjTime != 0){
            // Determine whether or not we have to subtract or add to the base value.
            if ((bcdAdjTime & 0x8000) == 0x8000){
                subTimeAdj = true;
                bcdAdjTime &= 0x7FFF;// Strip leading bit
            }
            else{
                subTimeAdj = false;
            }
            // Now we calculate the amount to add or subtract the actual time by.
            if (subTimeAdj){
                bcdAdjTime = (short)(time - bcdAdjTime);
                // The subtraction is corrected the other way. For example, 18:10 - 00:30 gives
                // 0x17E0, then -0xA0 gives 0x1740. 00:10 - 00:30 gives 0xFFE0, then 0xFF40, then
                // 0xF940, then -0xD600 gives 0x2340 (23:40 on the previous day).
                if ((bcdAdjTime & 0xF0) >= 0x60) bcdAdjTime -= 0xA0;                // Ensure that there is no overflow of value
                if ((bcdAdjTime & 0xF00) >= 0xA00) bcdAdjTime -= 0x600;
                if ((bcdAdjTime & 0xFF00) >= 0xF900) bcdAdjTime -= 0xD600;
            }
            else{
                bcdAdjTime += time;
                // These steps correct the raw binary sum back to BCD. For example, 18:30 + 00:45
                // gives 0x1875, then +0xA0 gives 0x1915 (19:15). 09:50 + 00:20 gives 0x0970, then
                // 0x0A10, then +0x600 gives 0x1010. A result at or past 24:00 wraps by subtracting
                // 0x2400.
                if ((bcdAdjTime & 0xF0) >= 0x60) bcdAdjTime += 0xA0;                // Ensure that there is no overflow of value
                if ((bcdAdjTime & 0xF00) >= 0xA00) bcdAdjTime += 0x600;
                if ((bcdAdjTime & 0xFF00) >= 0x2400) bcdAdjTime -= 0x2400;
            }
            time = bcdAdjTime;
        }
        return time;
    }

    public static void fakeSpeedTest(){
        // The test speed ramps by 0.5 per call between 0 and 85 and reverses at either end. It is
        // converted as if it were m/s.
        if (countDown)
            dummySpeed -= 0.5;
        else
            dummySpeed += 0.5;

        if (dummySpeed >= 85)
            countDown = true;
        else if (dummySpeed <= 0)
            countDown = false;

        if (DISTIData.isMilesPerHour()){
            DISTIData.SpeedString = DISTIData.speedFormat.format(dummySpeed * 2.236936);
            DISTIData.speedHex = (short) (Math.round(dummySpeed * 2.236936) & 0xFF);
        }
        else {
            DISTIData.SpeedString = DISTIData.speedFormat.format(dummySpeed * 3.6);
            // Only the low byte is kept, so 85 m/s (306 km/h) gives a speedHex of 50.
            DISTIData.speedHex = (short) (Math.round(dummySpeed * 3.6) & 0xFF);
        }

        DISTIData.SpeedCounter = 0;
    }
}
