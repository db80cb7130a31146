/*
 * Keeps in static fields everything the screens and the controller link share: location and speed
 * values, status texts, per-circuit settings, lookup tables of controller codes, and a set of
 * boolean flags. A screen stores a new setting here and raises its flag, as the circuit edit and
 * settings screens do, and the link code reads these flags. The static block builds the
 * temperature tables through toBCD, turning decimal values into four-digit BCD codes. The lookup
 * helpers map between table indexes and those codes. No accessor checks its index, so a circuit
 * index outside 0 to 5 throws.
 */
package valdazo.com.neutrinocockpit;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * The state shared by every screen and by the link to the DISTI controller. Circuits are indexed
 * 0 to 5, except the switch state, which names the circuit on screen from 1 to 6. Every table
 * below has the length of the resource array that the screens show for it, and its entry 0 means
 * "off/inactive".
 */
public class DISTIData {

    // Location, speed and time
    public static double Latitude;
    public static double Longitude;
    public static int SpeedCounter;
    /**
     * Starts as "0.0", the same shape speedFormat produces, so a valid speed text exists before
     * any speed is formatted.
     */
    public static String SpeedString = "0.0";
    public static short speedHex;
    /**
     * US symbols make the decimal separator a point whatever the device locale, with one digit
     * after it; 12.34 becomes "12.3".
     */
    public static final DecimalFormat speedFormat = new DecimalFormat("0.0", DecimalFormatSymbols.getInstance(Locale.US));
    public static short SunRiseBCD;
    public static short SunSetBCD;
    public static int tickCount;

    // Status and command chain
    public static short temperatureBCD;
    public static int allReadySentCnt;
    public static int updateDelayCount;
    public static int dbCheckLoop;

    // Automatic control: one bit per circuit, bit 0 for circuit 1
    public static byte autoFlags;
    /**
     * Starts on 0x01, the autoFlags bit of circuit 1.
     */
    public static byte autoMask = 0x01;
    public static byte autoON;
    public static byte autoOFF;

    /** Slider values of pwm_set_array: index 0 is off and the last entry is full on. */
    public static final byte[] pwmValuesArray = {0, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 100};

    /** Offsets of sunTimeArray in BCD hours and minutes; bit 15 set means subtract. */
    public static final short[] sunTimesBcdArray = {0, (short) 0x8200, (short) 0x8130, (short) 0x8100, (short) 0x8040,
            (short) 0x8020, 0x0000, 0x0010, 0x0020, 0x0030, 0x0040, 0x0050, 0x0100, 0x0130, 0x0200, 0x0300};

    /** Temperature switch points of temperature_array_f/_c in BCD with one decimal (72.5 = 0x0725). */
    public static final short[] tempArrayBCDf = new short[20];
    /**
     * At each index the "o" tables sit 3 degrees above the Fahrenheit table and 2 degrees above
     * the Celsius table, as the static block fills them.
     */
    public static final short[] tempArrayBCDof = new short[20];
    public static final short[] tempArrayBCDc = new short[20];
    public static final short[] tempArrayBCDoc = new short[20];

    /** Speeds of speedArrayMPH/KPH, in the unit that the speed is shown in. */
    private static final short[] speedHexArray = new short[30];

    // Battery alarm: the alarm voltage in BCD (11.8 V = 0x1180) and the texts of each index
    private static final short[] alarmValBCD = {0x0000, 0x1140, 0x1160, 0x1180, 0x1200, 0x1220, 0x1240};
    /**
     * Indexes line up with alarmValBCD, so index 3 is both 0x1180 and "11.8 V".
     */
    public static final String[] alarmVoltString = {"OFF", "11.4 V", "11.6 V", "11.8 V", "12.0 V", "12.2 V", "12.4 V"};
    /**
     * Same indexes as alarmVoltString; each shutdown text reads 0.5 V below the alarm text at that
     * index.
     */
    public static final String[] shutDownVoltString = {"OFF", "10.9 V", "11.1 V", "11.3 V", "11.5 V", "11.7 V", "11.9 V"};

    static {
        // Entry 0 stays zero, the off entry, and entries 1 to 19 step 5 degrees F or 3 degrees C.
        // Example: i = 3 gives (35 + 10) * 10 = 450 for tempArrayBCDf, stored as 0x0450, which
        // reads 45.0.
        for (int i = 1; i < 20; i++) {
            tempArrayBCDf[i] = toBCD((35 + 5 * (i - 1)) * 10);
            tempArrayBCDof[i] = toBCD((38 + 5 * (i - 1)) * 10);
            tempArrayBCDc[i] = toBCD((2 + 3 * (i - 1)) * 10);
            tempArrayBCDoc[i] = toBCD((4 + 3 * (i - 1)) * 10);
        }
        // Plain binary, not BCD: index 1 is 5, index 29 is 145, and index 0 stays 0.
        for (int i = 1; i < speedHexArray.length; i++) {
            speedHexArray[i] = (short) (5 * i);
        }
    }

    /**
     * Reads the decimal digits as hexadecimal digits, so 725 becomes 0x725 and each nibble holds
     * one decimal digit. The four nibbles of a short hold values from 0 to 9999; the table values
     * here stay far below that.
     */
    private static short toBCD(int value) {
        return (short) Integer.parseInt(Integer.toString(value), 16);
    }

    // Per circuit
    private static final String[] circuitCurrentValuesString = {"", "", "", "", "", ""};
    private static final String[] circuitNameSettingString = {"", "", "", "", "", ""};
    private static final short[] currentLimitBCD = new short[6];
    private static final byte[] delayValueIndex = new byte[6];
    private static final byte[] progRelay = new byte[6];
    /**
     * The level shown as a percent on the status screen.
     */
    private static final byte[] sliderValue = new byte[6];
    private static final short[] temperatureIndexSetPoint = new short[6];
    private static final byte[] temperaturePwmSetPoint = new byte[6];
    private static final boolean[] circuitMemoryFlag = new boolean[6];
    private static final boolean[] circuitPWMFlag = new boolean[6];

    // Sun: times as hours << 8 | minutes, date as day, month, year, and the three texts
    private static final short[] sunTime = new short[2];
    private static final int[] sunDate = new int[3];
    /**
     * Index 0 is sunrise, 1 the date and 2 sunset, the order EnvironmentalSettingsActivity shows
     * them in.
     */
    private static final String[] sunRiseStrings = {"", "", ""};

    private static String ElevationString = "";
    private static String HeadingString = "";
    private static String TemperatureValueString = "";
    private static String VoltageValueString = "";
    private static String DISTIVersion = "";
    private static String AlarmVoltageString = "";
    private static String ShutdownVoltageString = "";
    private static short alarmValueBCD;
    private static int alarmVoltageIndex;
    private static short faultStatus;
    /**
     * Starts at 1 so that ckt - 1 in the circuit screens is a valid index before any home button
     * is pressed.
     */
    private static int switchState = 1;

    /**
     * All of these start false.
     */
    private static boolean BatteryFaultFlag, BleReadyFlag, CalculateSunSet, CircuitNameFlag, CktMemoryUpdateFlag,
            CktPWMUpdateFlag, Clock24mode, CurrentLimitFlag, DelayTimeFlag, ElevationMode, MilesPerHour,
            ProgRelayReceivedFlag, ProgRelaySaveFlag, ProgRelaySentFlag, SendNameReceivedFlag, SendVersionReqFlag,
            SpeedTest, StatusReceivedFlag, SunSetFlag, TemperatureReceivedFlag, TemperatureSetPointFlag,
            TemperatureSetPointSentFlag, UpdateReceivedFlag, VersionReceivedFlag, VersionReqSentFlag,
            VersionStandardFlag, VoltageValueUpdateFlag, VstatFlag, VstatSupport, tempFahrenheit;
    // Nothing has been loaded yet: names, temperature and relay settings are still to be
    // requested, and the relay database check is armed.
    private static boolean SendNameFlag = true, SendTemperatureReqFlag = true, SendprogRelayReqFlag = true,
            DbCheckFlag = true;

    // Tables
    public static short getAlarmValBCD(int index) { return alarmValBCD[index]; }

    /**
     * Linear search of the seven entries: 0x1180 returns 3, while 0x1150 finds no match and
     * returns 0.
     */
    public static int getAlarmValBCDindex(short valBCD) {
        // Any value not listed maps to the "off" entry.
        for (int i = 0; i < alarmValBCD.length; i++) {
            if (alarmValBCD[i] == valBCD) return i;
        }
        return 0;
    }

    /** The amps of CircuitBreakerSetActivity.currentValuesBCD[index]. */
    public static double getBreakerVal(int index) {
        short bcd = CircuitBreakerSetActivity.currentValuesBCD[index];
        // Decodes four BCD nibbles as tens, units, tenths and hundredths: 0x1550 gives 10 + 5 +
        // 0.5 + 0.00 = 15.5. Each shifted value is masked to one nibble, so a code with bit 15 set
        // still decodes digit by digit.
        return ((bcd >> 12) & 0xF) * 10 + ((bcd >> 8) & 0xF) + ((bcd >> 4) & 0xF) / 10.0 + (bcd & 0xF) / 100.0;
    }

    /**
     * Index 0 to 29; index 6 gives 30.
     */
    public static short getSpeedHex(int index) { return speedHexArray[index]; }

    // Per circuit
    public static String getCircuitCurrentValuesString(int ckt) { return circuitCurrentValuesString[ckt]; }
    /**
     * Every per-circuit accessor takes 0 to 5 with no range check, so index 6 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static void setCircuitCurrentValuesString(int ckt, String value) { circuitCurrentValuesString[ckt] = value; }
    public static String getCircuitNameSettingString(int ckt) { return circuitNameSettingString[ckt]; }
    public static void setCircuitNameSettingString(int ckt, String value) { circuitNameSettingString[ckt] = value; }
    public static short getCurrentLimitBCD(int ckt) { return currentLimitBCD[ckt]; }
    public static void setCurrentLimitBCD(int ckt, short value) { currentLimitBCD[ckt] = value; }
    public static byte getDelayValueIndex(int ckt) { return delayValueIndex[ckt]; }
    public static void setDelayValueIndex(int ckt, byte value) { delayValueIndex[ckt] = value; }
    public static byte getProgRelay(int ckt) { return progRelay[ckt]; }
    public static void setProgRelay(int ckt, byte value) { progRelay[ckt] = value; }
    public static byte getSliderValue(int ckt) { return sliderValue[ckt]; }
    public static void setSliderValue(int ckt, byte value) { sliderValue[ckt] = value; }
    public static short getTemperatureIndexSetPoint(int ckt) { return temperatureIndexSetPoint[ckt]; }
    public static void setTemperatureIndexSetPoint(int ckt, short value) { temperatureIndexSetPoint[ckt] = value; }
    public static byte getTemperaturePwmSetPoint(int ckt) { return temperaturePwmSetPoint[ckt]; }
    public static void setTemperaturePwmSetPoint(int ckt, byte value) { temperaturePwmSetPoint[ckt] = value; }
    public static boolean isCircuitMemoryFlag(int ckt) { return circuitMemoryFlag[ckt]; }
    public static void setCircuitMemoryFlag(int ckt, boolean value) { circuitMemoryFlag[ckt] = value; }
    public static boolean isCircuitPWMFlag(int ckt) { return circuitPWMFlag[ckt]; }
    public static void setCircuitPWMFlag(int ckt, boolean value) { circuitPWMFlag[ckt] = value; }

    // Sun
    public static short getSunTime(int index) { return sunTime[index]; }
    /**
     * Two slots only, index 0 and 1.
     */
    public static void setSunTime(int index, short value) { sunTime[index] = value; }
    public static int getSunDate(int index) { return sunDate[index]; }
    public static void setSunDate(int index, int value) { sunDate[index] = value; }
    public static String getSunRiseStrings(int index) { return sunRiseStrings[index]; }
    public static void setSunRiseStrings(int index, String value) { sunRiseStrings[index] = value; }

    // Texts and values
    public static String getElevationString() { return ElevationString; }
    public static void setElevationString(String value) { ElevationString = value; }
    public static String getHeadingString() { return HeadingString; }
    public static String getTemperatureValueString() { return TemperatureValueString; }
    public static void setTemperatureValueString(String value) { TemperatureValueString = value; }
    public static String getVoltageValueString() { return VoltageValueString; }
    public static void setVoltageValueString(String value) { VoltageValueString = value; }
    public static String getDISTIVersion() { return DISTIVersion; }
    public static void setDISTIVersion(String value) { DISTIVersion = value; }
    public static void setAlarmVoltageString(String value) { AlarmVoltageString = value; }
    public static void setShutdownVoltageString(String value) { ShutdownVoltageString = value; }
    public static void setAlarmValueBCD(short value) { alarmValueBCD = value; }
    public static void setalarmVoltageIndex(int value) { alarmVoltageIndex = value; }
    public static short getFaultStatus() { return faultStatus; }
    public static void setFaultStatus(short value) { faultStatus = value; }
    public static int getSwitchState() { return switchState; }
    /**
     * Expects 1 to 6, since the readers subtract one; nothing checks the value.
     */
    public static void setSwitchState(int value) { switchState = value; }

    // Flags
    public static boolean isBatteryFaultFlag() { return BatteryFaultFlag; }
    public static void setBatteryFaultFlag(boolean value) { BatteryFaultFlag = value; }
    public static boolean isBleReadyFlag() { return BleReadyFlag; }
    /**
     * Raised by HomeActivity once notifications are set up and lowered on disconnect. While it is
     * set, HomeActivity.onCreate starts no scan.
     */
    public static void setBleReadyFlag(boolean value) { BleReadyFlag = value; }
    public static boolean isCalculateSunSet() { return CalculateSunSet; }
    public static void setCalculateSunSet(boolean value) { CalculateSunSet = value; }
    public static boolean isCircuitNameFlag() { return CircuitNameFlag; }
    /**
     * Raised by CircuitEditActivity when a name really changes.
     */
    public static void setCircuitNameFlag(boolean value) { CircuitNameFlag = value; }
    public static boolean isCktMemoryUpdateFlag() { return CktMemoryUpdateFlag; }
    /**
     * Raised by the clock and Fahrenheit switches.
     */
    public static void setCktMemoryUpdateFlag(boolean value) { CktMemoryUpdateFlag = value; }
    public static boolean isCktPWMUpdateFlag() { return CktPWMUpdateFlag; }
    /**
     * Raised by the elevation and speed-unit switches.
     */
    public static void setCktPWMUpdateFlag(boolean value) { CktPWMUpdateFlag = value; }
    public static boolean isClock24mode() { return Clock24mode; }
    public static void setClock24mode(boolean value) { Clock24mode = value; }
    public static boolean isCurrentLimitFlag() { return CurrentLimitFlag; }
    public static void setCurrentLimitFlag(boolean value) { CurrentLimitFlag = value; }
    public static boolean isDbCheckFlag() { return DbCheckFlag; }
    public static void setDbCheckFlag(boolean value) { DbCheckFlag = value; }
    public static boolean isDelayTimeFlag() { return DelayTimeFlag; }
    /**
     * Raised by the circuit delay spinner on a real change.
     */
    public static void setDelayTimeFlag(boolean value) { DelayTimeFlag = value; }
    public static boolean isElevationMode() { return ElevationMode; }
    public static void setElevationMode(boolean value) { ElevationMode = value; }
    public static boolean isMilesPerHour() { return MilesPerHour; }
    public static void setMilesPerHour(boolean value) { MilesPerHour = value; }
    public static boolean isProgRelayReceivedFlag() { return ProgRelayReceivedFlag; }
    public static void setProgRelayReceivedFlag(boolean value) { ProgRelayReceivedFlag = value; }
    public static boolean isProgRelaySaveFlag() { return ProgRelaySaveFlag; }
    public static void setProgRelaySaveFlag(boolean value) { ProgRelaySaveFlag = value; }
    public static void setProgRelaySentFlag(boolean value) { ProgRelaySentFlag = value; }
    public static boolean isSendNameFlag() { return SendNameFlag; }
    /**
     * Starts true, and HomeActivity clears it when it sends the names request after the version
     * answer, so that request goes out once.
     */
    public static void setSendNameFlag(boolean value) { SendNameFlag = value; }
    public static boolean isSendNameReceivedFlag() { return SendNameReceivedFlag; }
    /**
     * Until this is set, the home buttons show "Circuit n" instead of the names.
     */
    public static void setSendNameReceivedFlag(boolean value) { SendNameReceivedFlag = value; }
    public static boolean isSendTemperatureReqFlag() { return SendTemperatureReqFlag; }
    public static void setSendTemperatureReqFlag(boolean value) { SendTemperatureReqFlag = value; }
    public static boolean isSendprogRelayReqFlag() { return SendprogRelayReqFlag; }
    public static void setSendprogRelayReqFlag(boolean value) { SendprogRelayReqFlag = value; }
    public static void setSendVersionReqFlag(boolean value) { SendVersionReqFlag = value; }
    public static boolean isSpeedTest() { return SpeedTest; }
    /**
     * The speed-test switch sets this on every callback, with no compare and no update flag.
     */
    public static void setSpeedTest(boolean value) { SpeedTest = value; }
    public static boolean isStatusReceivedFlag() { return StatusReceivedFlag; }
    public static void setStatusReceivedFlag(boolean value) { StatusReceivedFlag = value; }
    public static boolean isSunSetFlag() { return SunSetFlag; }
    public static void setSunSetFlag(boolean value) { SunSetFlag = value; }
    public static boolean isTemperatureReceivedFlag() { return TemperatureReceivedFlag; }
    public static void setTemperatureReceivedFlag(boolean value) { TemperatureReceivedFlag = value; }
    public static boolean isTemperatureSetPointFlag() { return TemperatureSetPointFlag; }
    public static void setTemperatureSetPointFlag(boolean value) { TemperatureSetPointFlag = value; }
    public static void setTemperatureSetPointSentFlag(boolean value) { TemperatureSetPointSentFlag = value; }
    public static boolean isUpdateReceivedFlag() { return UpdateReceivedFlag; }
    public static void setUpdateReceivedFlag(boolean value) { UpdateReceivedFlag = value; }
    public static boolean isVersionReceivedFlag() { return VersionReceivedFlag; }
    /**
     * Once this is set, the home link text appends the version.
     */
    public static void setVersionReceivedFlag(boolean value) { VersionReceivedFlag = value; }
    public static boolean isVersionReqSentFlag() { return VersionReqSentFlag; }
    public static void setVersionReqSentFlag(boolean value) { VersionReqSentFlag = value; }
    public static boolean isVersionStandardFlag() { return VersionStandardFlag; }
    public static void setVersionStandardFlag(boolean value) { VersionStandardFlag = value; }
    public static boolean isVoltageValueUpdateFlag() { return VoltageValueUpdateFlag; }
    public static void setVoltageValueUpdateFlag(boolean value) { VoltageValueUpdateFlag = value; }
    public static boolean isVstatFlag() { return VstatFlag; }
    public static void setVstatFlag(boolean value) { VstatFlag = value; }
    public static boolean isVstatSupport() { return VstatSupport; }
    public static void setVstatSupport(boolean value) { VstatSupport = value; }
    public static boolean istempFahrenheit() { return tempFahrenheit; }
    public static void settempFahrenheit(boolean value) { tempFahrenheit = value; }
}
