/*
 * Runs the control screen for one circuit of a device reached over Bluetooth LE. The seek bar, the
 * plus and minus buttons and two switches write that circuit's level and flags into the shared
 * DISTIData store. While the screen is resumed, a Timer posts a tick every 333 ms to a main-thread
 * Handler, which refreshes the clock, compass, current and speed readouts and then calls
 * checkConnection. When the link is ready, checkConnection sends at most one framed command per
 * tick. It picks the command from DISTIData's pending flags in a fixed priority order and falls
 * back to a status request; after a request that expects an answer it waits ten ticks before
 * sending again. Fault bits from DISTIData turn the circuit name and the voltage readout red or
 * make them blink.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import valdazo.com.neutrinocockpit.SessionController.CommandState;

import static valdazo.com.neutrinocockpit.SessionController.EOM;
import static valdazo.com.neutrinocockpit.SessionController.SYNC_BYTE_1;
import static valdazo.com.neutrinocockpit.SessionController.SYNC_BYTE_2;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ckt is a 1-based circuit number, so every per-circuit DISTIData lookup here uses ckt-1, while
 * the frames pick a per-circuit command through switch statements on ckt.
 */
public class CircuitControlActivity extends Activity {
	
    private TextView circuitTextView;
	private SeekBar circuitSeekBar;

    private Switch binaryVoltageSwitch, circuitMemorySwitch;

	/**
	 * Scratch copy of the seek bar position, reread from the bar at the start of each handler that
	 * uses it.
	 */
	private int progress;
	/**
	 * Set from DISTIData.getSwitchState() in setNameAndProgress on every resume; the switch
	 * statements act for 1 to 6 and send nothing, or fall back to circuit 1, for other values.
	 */
	private int ckt;
	
	private TextView statusBarVoltageTextView;
    private TextView statusBarTemperatureTextView;
    private TextView statusBarHeadingTextView;
    private TextView statusBarElevationTextView;
    private TextView circuitCurrentTextView;
    
 	private TextView onScreenAMPMView;
 	private TextView onScreenTimeView;
 	private TextView onScreenSpeedView;
 	private TextView onScreenCktDisabled;
 	
	/**
	 * Made unclickable and dimmed by breakerCheck while the circuit's current limit is zero.
	 */
	private ImageButton minusButton, plusButton;
    private TimerTask updateTask;
    /**
     * Created fresh by each startTimer and dropped in onPause, because a cancelled Timer cannot
     * schedule again.
     */
    private Timer updateTimer;
    /**
     * Created in onCreate on the main thread, so it is bound to the main looper and the timer
     * thread's messages run their UI work on the main thread.
     */
    private Handler timeHandler;
	/**
	 * Packed temperature set point of the shown circuit; its top three bits (mask 0xE000) give
	 * autoMode.
	 */
	private short tempIndex;
	/**
	 * 0 means no automatic control; 1 to 6 choose the notice text in CheckAutoMode, and 4 also
	 * makes the circuit name unclickable.
	 */
	private byte autoMode=0;
	/**
	 * One bit per circuit, equal to 1 << (ckt-1): circuit 3 gives 0x04; used to test and toggle
	 * DISTIData.autoFlags.
	 */
	private byte circuitMask;
	/**
	 * True while the current limit is zero; checkSwitched then forces the bar to 0, and autoEnable
	 * skips the notice refresh.
	 */
	private boolean breakerOFF=false;
	
	private SensorManager sensorManager;
	
    private static final String TAG = "Neutrino Slider";

    /**
     * Holds the current hour and minute as four ASCII digits, rewritten by updateClock on each
     * tick: 13:05 becomes the bytes 0x31, 0x33, 0x30, 0x35.
     */
    private static byte asciiTime[]={0,0,0,0};
    
	
	/**
	 * Only looks up views and wires listeners; the circuit number, the slider position, the
	 * sensors and the timer are set up in onResume, and the listeners read ckt as set there.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_circuit_control);
		
		circuitTextView = (TextView) findViewById(R.id.circuitLabelTextView);
		circuitSeekBar = (SeekBar) findViewById(R.id.circuitSeekBar);
		binaryVoltageSwitch = (Switch) findViewById(R.id.binaryVoltageSwitch);
		circuitMemorySwitch = (Switch) findViewById(R.id.circuitMemorySwitch);
		
		statusBarVoltageTextView = (TextView) findViewById(R.id.voltageTextView);
		statusBarHeadingTextView = (TextView) findViewById(R.id.headingTextView);
		statusBarElevationTextView = (TextView) findViewById(R.id.altitudeTextView);
		statusBarTemperatureTextView = (TextView) findViewById(R.id.temperatureTextView);
		circuitCurrentTextView = (TextView) findViewById(R.id.totalBreakerTextView);
		
		onScreenAMPMView = (TextView) findViewById(R.id.onScreenAMview);
		onScreenTimeView = (TextView) findViewById(R.id.onScreenClockView);
		onScreenSpeedView = (TextView) findViewById(R.id.onScreenSpeedView);
		onScreenCktDisabled = (TextView) findViewById(R.id.onScreenCiruitDisabed);
		
        minusButton = (ImageButton) findViewById(R.id.circuitMinusButton);
        plusButton = (ImageButton) findViewById(R.id.circuitPlusButton);

		// Kept so the compass listener can be registered in onResume and unregistered in onPause.
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);

		// Only the end of a drag acts: onStopTrackingTouch runs checkSwitched, which may snap the
		// bar and then stores its value; setProgress calls made from code reach only the empty
		// onProgressChanged.
		circuitSeekBar
				.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar,
							int progressValue, boolean fromUser) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						checkSwitched();
					}
				});
	

		// create the listener for Binary or PWM
		binaryVoltageSwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// switch between binary and PWM
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// binary voltage Setting
						if (binaryVoltageSwitch.isChecked()) {
							// Entering binary mode snaps the level to an end: a position above 50
							// becomes 100, and 50 or less becomes 0; saveProgress then queues the
							// new level for sending.
							progress = circuitSeekBar.getProgress();
							circuitSeekBar.setProgress(progress > 50 ? 100 : 0);
							saveProgress();
							DISTIData.setCircuitPWMFlag(ckt-1, true);
							
						} else {
							DISTIData.setCircuitPWMFlag(ckt-1, false);
						}
						// Only marks the PWM bits as pending; checkConnection rebuilds all six
						// circuit flags from DISTIData and sends them together in one
						// CKTPWMFLAGSCMD frame.
						DISTIData.setCktPWMUpdateFlag(true);

					}

				});

		// create the listener for The currently selected Circuit's memory:
		circuitMemorySwitch
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					// switch between memory or not
					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// Memory ON or OFF
						if (circuitMemorySwitch.isChecked()) {
							DISTIData.setCircuitMemoryFlag(ckt-1, true);
						} else {
							DISTIData.setCircuitMemoryFlag(ckt-1, false);
						}
						// Only marks the memory bits as pending; checkConnection packs all six
						// memory flags, plus the clock and unit bits, into one CKTMEMFLAGSCMD
						// frame.
						DISTIData.setCktMemoryUpdateFlag(true);
					}

				});

        // Runs once per timer tick on the main thread. The speed test hook runs before any readout
        // is refreshed, and checkConnection runs last because it may change labels and the seek
        // bar from DISTIData.
        timeHandler=new Handler(){
            public void handleMessage(Message msg)
            {
                if (DISTIData.isSpeedTest()) SessionController.fakeSpeedTest();
      	 		updateClock();
                updateHeading();
                updateCurrent();
                updateTickCount();
                checkConnection();
            }
        };
		
	}
	
    @Override
    public void onRestart() {
        super.onRestart();
    }

    /**
     * Stops compass updates and the tick timer while the screen is hidden, so this screen sends no
     * commands while paused.
     */
    @Override
    protected void onPause() {
        super.onPause();

        sensorManager.unregisterListener(sensorEventListener);
        if(updateTimer != null){
            // Stop the timer
            updateTimer.cancel();
            updateTimer.purge();
            // Setting the field to null lets the next onResume build a new Timer; scheduling on a
            // cancelled Timer throws IllegalStateException.
            updateTimer = null;
        }
    }

	
	/**
	 * The keep-screen-on flag is cleared first and is only added back by checkConnection while the
	 * link is ready; setNameAndProgress must assign ckt before breakerCheck and checkFaults read
	 * it.
	 */
	@Override
	protected void onResume() {
		super.onResume();
        // let the screen turn off until the device is connected
        if ((getWindow().getAttributes().flags &
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
        {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
		// The first tick arrives 333 ms later and is handled on the main thread, so it runs after
		// the rest of onResume has set ckt.
		startTimer();
		
		// setChecked inside setNameAndProgress fires the switch listeners when the stored flag
		// differs from the switch state. This can queue PWM or memory frames and, when binary mode
		// turns on, snap the slider.
		setNameAndProgress();
		breakerCheck();
		
        // Both sensors are needed because getRotationMatrix combines gravity with the magnetic
        // field; SENSOR_DELAY_UI keeps the event rate moderate.
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
                SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(sensorEventListener, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),
                SensorManager.SENSOR_DELAY_UI);
        
		checkFaults();
        // Restarts the seven-tick countdown after which upDateLocations shows a speed of 0.0.
        DISTIData.SpeedCounter=0;
	}
    
    /**
     * Schedules a tick every 333 ms, about three per second, after a first delay of 333 ms; the
     * TimerTask only posts an empty message, so no UI code runs on the timer thread.
     */
    void startTimer(){
        //set a new Timer
        updateTask = new TimerTask() {
            public void run() {
                timeHandler.sendEmptyMessage(0);
            }
        };
        updateTimer = new Timer();
        updateTimer.schedule(updateTask, 333, 333);
    }
		
	/**
	 * Latest raw readings, overwritten in place by each event; the heading is recomputed from
	 * whatever pair is current, so a new accelerometer value is combined with the last
	 * magnetometer value.
	 */
	private final float[] mGravs = new float[3];
    private final float[] mGeoMags = new float[3];
	
    /**
     * 4x4 rotation and inclination matrices filled by getRotationMatrix; getOrientation reads only
     * the rotation matrix.
     */
    private final float[] mRotationM = new float[16];
    private final float[] mInclinationM = new float[16];
    private final float[] mOrientation = new float[4];    
	/**
	 * Compass angle in whole degrees, 0 to 360, computed as azimuth + 180; it keeps its last value
	 * when getRotationMatrix fails.
	 */
	private double heading;

    private final SensorEventListener sensorEventListener= new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            // Events from any other sensor type return before the matrix math.
            switch(event.sensor.getType()) {
            case Sensor.TYPE_ACCELEROMETER:
            	/*
            	 * copy new accelerometer data into mGravs[] array 
                 */                
            	System.arraycopy(event.values, 0, mGravs, 0, 3);
                break;
            case Sensor.TYPE_MAGNETIC_FIELD:
            	/*
            	 * copy new magnetometer data into mGeoMags[] array
                 */
                System.arraycopy(event.values, 0, mGeoMags, 0, 3);
                break;
            default: return; // don't continue when other sensor did trigger the listener.
            }

            boolean success;
            if (null == mGravs || null == mGeoMags) {
            	return;
            }

            /*
        		 * getRotationMatrix() returns an array which can be used to transform magnetic vectors from the device coordinate
        		 * system to the world's coordinate system which is defined as a direct orthonormal basis,
        		 * where:

            	 * * X is defined as the vector product Y.Z (It is tangential to the ground at the device's current location and
            	 * points East).
            	 * * Y is tangential to the ground at the device's current location and points towards the magnetic North Pole.
            	 * * Z points towards the sky and is perpendicular to the ground.
            	 */
            success = SensorManager.getRotationMatrix(mRotationM, mInclinationM, mGravs, mGeoMags);
            // getRotationMatrix returns false when it cannot build a matrix from the two readings;
            // the previous heading then stays.
            if (success) {
            	// Calculate the compass heading
            	SensorManager.getOrientation(mRotationM, mOrientation);
            	/*
            	 * mOrientation[0] contains now the angle of the movement direction of the device from the
            	 * magnetic north in radians. To get it to human readable values we apply following trivial
            	 * calculations:
            	 */
            	heading = Math.round(Math.toDegrees(mOrientation[0]) + 180);
            }

        }
        
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
        
    };
    
    /**
     * Turns the stored angle for the screen's rotation and names it by one of eight 45-degree
     * sectors centred on N, NE, E and so on.
     */
    private void updateHeading(){
		// The offset goes on a copy, so a tick with no new reading shows the same direction.
		double heading = this.heading;
		Display display = ((WindowManager) getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay();
		// Only ROTATION_270 adds 90; every other rotation adds 270. With a heading of 180,
		// ROTATION_270 gives 270 (W); any other rotation gives 450, which is reduced to 90 (E).
		if(display.getRotation() == Surface.ROTATION_270) {
	    	heading+=90;
		} else {
	    	heading+=270;
		}
		// One subtraction is enough, since the largest sum is 360 + 270 = 630, which becomes 270.
		if(heading >= 360){
			heading -= 360;
		}
		// N covers above 337.5 and 0 to 22.5. Each boundary belongs to the sector below it, so
		// 22.5 shows N and 67.5 shows NE; the non-short-circuit | and & give the same result as ||
		// and && here.
		if (heading > 337.5 | (heading >= 0 & heading <= 22.5)) {
			statusBarHeadingTextView.setText("N");
		} else if (heading > 22.5 & heading <= 67.5) {
			statusBarHeadingTextView.setText("NE");
		} else if (heading > 67.5 & heading <= 112.5) {
			statusBarHeadingTextView.setText("E");
		} else if (heading > 112.5 & heading <= 157.5) {
			statusBarHeadingTextView.setText("SE");
		} else if (heading > 157.5 & heading <= 202.5) {
			statusBarHeadingTextView.setText("S");
		} else if (heading > 202.5 & heading <= 247.5) {
			statusBarHeadingTextView.setText("SW");
		} else if (heading > 247.5 & heading <= 292.5) {
			statusBarHeadingTextView.setText("W");
		} else {
			// NW takes what is left: above 292.5 up to 337.5.
			statusBarHeadingTextView.setText("NW");
		}
    }
    
    /**
     * Counts ticks shared through DISTIData: 10800 ticks × 333 ms ≈ 3596 s, so a sunset
     * recalculation is requested about once an hour while this screen runs.
     */
    private void updateTickCount(){
    	DISTIData.tickCount++;
    	if (DISTIData.tickCount >= 10800){	// 1 hour worth of ticks
    		DISTIData.tickCount = 0;
    		DISTIData.setCalculateSunSet(true);
    		
    	}
    	
    }

    private void updateCurrent(){
    	circuitCurrentTextView.setText(DISTIData.getCircuitCurrentValuesString(ckt-1));
    }
	
	/**
	 * Runs on every tick. It always refreshes elevation and speed; only while the BLE link is
	 * ready and the device version is standard does it send a frame, refresh labels and faults,
	 * and keep the screen on.
	 */
	private void checkConnection(){	
		// Check bluetooth connection and send timed messages accordingly:
		upDateLocations();
		if (DISTIData.isBleReadyFlag() && DISTIData.isVersionStandardFlag()){
				// allReadySentCnt is the back-off counter. A command that expects a reply sets it
				// to 10, and it drops by one here on each tick, so sending resumes on the tenth
				// tick after, about 3.3 s later.
				if(DISTIData.allReadySentCnt !=0){
					DISTIData.allReadySentCnt--;
				}
				// Every frame has the form {SYNC_BYTE_1, SYNC_BYTE_2, total length, command,
				// payload..., EOM}. The third byte counts the whole array, header and trailer
				// included. A bare request is 5 bytes (0x05), one payload byte makes 6 (0x06), and
				// a two-byte current limit makes 7 (0x07).
				byte[] data;
				byte[] returned_name;
				// The else-if chain sends at most one frame per tick, in this priority: slider
				// level, voltage status request, current limit, name, memory flags, PWM flags,
				// temperature set points, temperature request, relay save, relay request, delay
				// time, name request, automatic on/off, and otherwise a status request. Each
				// branch clears its own flag, so lower entries are sent on later ticks.
				if (DISTIData.allReadySentCnt == 0){	// if no command has been sent out this cycle
						// Sends only the shown circuit's stored level in a 6-byte frame; no
						// back-off is set, so the next tick may send again.
						if (DISTIData.isVoltageValueUpdateFlag()){	//	The slider has been moved send the command to update it
							switch(ckt){
							
							case 1:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P1VSETCMD.getVal(),DISTIData.getSliderValue(0), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								
								break;
							case 2:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P2VSETCMD.getVal(),DISTIData.getSliderValue(1), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 3:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P3VSETCMD.getVal(),DISTIData.getSliderValue(2), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 4:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P4VSETCMD.getVal(),DISTIData.getSliderValue(3), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 5:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P5VSETCMD.getVal(),DISTIData.getSliderValue(4), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 6:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P6VSETCMD.getVal(),DISTIData.getSliderValue(5), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							default:
							}
							// Cleared even when ckt is outside 1 to 6 and nothing was sent.
							DISTIData.setVoltageValueUpdateFlag(false);
							
						} else if (DISTIData.isVstatFlag()){	//	Request the Voltage 
							// A request that expects a reply, so it starts the 10-tick back-off.
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x05, CommandState.CIRCUITVSTATCMD.getVal(), EOM};
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.setVstatFlag(false);
							DISTIData.allReadySentCnt = 10;
										
						} else if (DISTIData.isCurrentLimitFlag()){	// if there is an Current limit to  be sent
							// Each case first checks for a tripped breaker, meaning a zero limit
							// while the level is nonzero. It then zeroes the level, the seek bar
							// and the temperature set point and sends a level-0 frame, but leaves
							// the flag set. On the next free tick the level is 0, so the else
							// branch sends the limit frame and clears the flag.
							switch(ckt){
							case 1:
								if ((DISTIData.getCurrentLimitBCD(0) == 0) & (DISTIData.getSliderValue(0) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(0, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(0, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P1VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								}  else {
									// The limit is sent high byte first in a 7-byte frame: 0x0150
									// goes out as 0x01, 0x50.
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P1CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF),(byte) (DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							case 2:
								if ((DISTIData.getCurrentLimitBCD(1) == 0 ) & (DISTIData.getSliderValue(1) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(1, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(1, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P2VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								}  else {
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P2CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF)), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							case 3:
								if ((DISTIData.getCurrentLimitBCD(2) == 0) & (DISTIData.getSliderValue(2) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(2, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(2, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P3VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								}  else {
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P3CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF), (byte) (DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							case 4:
								if ((DISTIData.getCurrentLimitBCD(3) == 0) & (DISTIData.getSliderValue(3) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(3, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(3, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P4VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								} else {
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P4CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF),(byte) (DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							case 5:
								if ((DISTIData.getCurrentLimitBCD(4) == 0) & (DISTIData.getSliderValue(4) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(4, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(4, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P5VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								} else {
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P5CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF),(byte) (DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							case 6:
								if ((DISTIData.getCurrentLimitBCD(5) == 0) & (DISTIData.getSliderValue(5) != 0)) {	// if circuit breaker tripped
									DISTIData.setSliderValue(5, (byte) 0);
									circuitSeekBar.setProgress(0);
									DISTIData.setTemperatureIndexSetPoint(5, (short) 0);
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P6VSETCMD.getVal(), 0, EOM};	//	turn circuit off
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								} else {
									data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x07, CommandState.P6CSETCMD.getVal(),(byte) ((DISTIData.getCurrentLimitBCD(ckt-1) >> 8) & 0xFF),(byte) (DISTIData.getCurrentLimitBCD(ckt-1) & 0xFF), EOM};
									HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
									DISTIData.setCurrentLimitFlag(false);	//clear the flag
								}
								break;
							default:
							}
						} else if (DISTIData.isCircuitNameFlag()){	// if there is a circuit name to be sent
							// A 22-byte (0x16) frame. data[3] receives the per-circuit command
							// below, data[4] to data[20] hold the name padded with zeros, and
							// data[21] is EOM.
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 
									0x16,
									// payload data
									0x00,0x00,0x00,0x00,
									0x00,0x00,0x00,0x00,
									0x00,0x00,0x00,0x00,
									0x00,0x00,0x00,0x00,
									0x00,0x00, EOM};
									
									
						// Each case pairs name index ckt-1 with that circuit's update command; for
						// any other ckt, the command byte stays 0 and 16 zero bytes are copied.
						switch (ckt) {
							case 1:
								returned_name = SessionController.circuitNameToByteArray(0);
								data[3]=CommandState.CKT1NAMEUPDATECMD.getVal();
								break;
							case 2:
								returned_name = SessionController.circuitNameToByteArray(1);
								data[3]=CommandState.CKT2NAMEUPDATECMD.getVal();
								break;
							case 3:
								returned_name = SessionController.circuitNameToByteArray(2);
								data[3]=CommandState.CKT3NAMEUPDATECMD.getVal();
								break;
							case 4:
								returned_name = SessionController.circuitNameToByteArray(3);
								data[3]=CommandState.CKT4NAMEUPDATECMD.getVal();
								break;
							case 5:
								returned_name = SessionController.circuitNameToByteArray(4);
								data[3]=CommandState.CKT5NAMEUPDATECMD.getVal();
								break;
							case 6:
								returned_name = SessionController.circuitNameToByteArray(5);
								data[3]=CommandState.CKT6NAMEUPDATECMD.getVal();
								break;
							default:
								returned_name = new byte[16];			
							}
							
							// copy the name bytes into the payload after the command byte
							for (int i=0; i < returned_name.length; i++){
								data[i+4]=returned_name[i];
							}
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.setCircuitNameFlag(false);
						} else if (DISTIData.isCktMemoryUpdateFlag()){	// send CKTMEMFLAGSCMD 

							// Bit i is the memory flag of circuit i+1, bit 6 is the 24-hour clock
							// and bit 7 means Celsius (not Fahrenheit). Example: memory on for
							// circuits 1 and 3 with a 24-hour clock gives 0x01 | 0x04 | 0x40 =
							// 0x45.
							byte circuitMemoryBits = 0;
							byte bitCounter = 0x01;
							for (int i=0; i<6; i++){
								if (DISTIData.isCircuitMemoryFlag(i)) {
									circuitMemoryBits |= bitCounter;
								}
								bitCounter = (byte) (bitCounter << 1);
							}
							// set the clock bit
							if (DISTIData.isClock24mode()) {
								circuitMemoryBits |= 1<<6;
							}
							if (!DISTIData.istempFahrenheit()) {
								// The compound assignment narrows the int result back to a byte,
								// so setting bit 7 makes the byte negative while it still holds
								// the 0x80 bit pattern.
								circuitMemoryBits |= 1<<7;//	metric selected
							}
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.CKTMEMFLAGSCMD.getVal() , circuitMemoryBits, EOM};
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.setCktMemoryUpdateFlag(false);
						} else if (DISTIData.isCktPWMUpdateFlag()){	// send CKTPWMFLAGSCMD 
								// Same layout as the memory byte: bits 0 to 5 are the circuits'
								// PWM flags, bit 6 is elevation mode and bit 7 is miles per hour;
								// PWM on for circuit 2 alone, in kilometres, gives 0x02.
								byte pwmEnabledBits = 0x00;
								byte bitCounter = 0x01;
								for (int i=0; i<6; i++){
									if (DISTIData.isCircuitPWMFlag(i)) {
										pwmEnabledBits |= bitCounter;
									}
									bitCounter = (byte) (bitCounter << 1);
								}
								// set the elevation and speed bit
								if (DISTIData.isElevationMode()) {
									pwmEnabledBits |= 1<<6;
								}
								if (DISTIData.isMilesPerHour()) {
									pwmEnabledBits |= 1<<7;//	miles per hour selected
								}
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.CKTPWMFLAGSCMD.getVal() , pwmEnabledBits, EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								DISTIData.setCktPWMUpdateFlag(false);
						} else if (DISTIData.isTemperatureSetPointFlag()) {	// if new temperature set points are to be sent
							//send set points, two bytes per circuit
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 
									0x11,
									CommandState.TEMPCTLSAVEREQCMD.getVal(),	//payload data
									0x00,0x00,
									0x00,0x00,
									0x00,0x00,
									0x00,0x00,
									0x00,0x00,
									0x00,0x00,
									EOM};
							// k steps 4, 6, ... 14 for the high bytes: circuit 2 with set point
							// 0x6023 fills data[6] = 0x60 and data[7] = 0x23.
							int k=4;
							for (int i=0; i<6; i++){
		                        data[k++] = (byte)( (DISTIData.getTemperatureIndexSetPoint(i)>>8)&0xFF);
		                        data[k++] = (byte)( (DISTIData.getTemperatureIndexSetPoint(i))&0xFF);
							}
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.setTemperatureSetPointFlag(false);
						} else if (DISTIData.isSendTemperatureReqFlag() && DISTIData.isSendNameReceivedFlag()){
							//send temperature set point request
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 
									0x05,
									CommandState.TEMPCTLSENDREQCMD.getVal(), // payload data
									EOM};
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.allReadySentCnt = 10;
							DISTIData.setSendTemperatureReqFlag(false);
							DISTIData.setTemperatureSetPointSentFlag(true);
						} else if (DISTIData.isProgRelaySaveFlag()){
							//send program relay settings
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 
									0x0B,
									CommandState.PROGRELAYSAVECMD.getVal(),	//payload data
									0x00,0x00,
									0x00,0x00,
									0x00,0x00,
									EOM};
							for (int i=0; i<6; i++){
		                        data[i+4]= DISTIData.getProgRelay(i);
							}
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.setProgRelaySaveFlag(false);
						} else if (DISTIData.isSendprogRelayReqFlag() && DISTIData.isSendNameReceivedFlag()){
							//send program relay settings Request
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 
									0x05,
									CommandState.PROGRELAYSENDCMD.getVal(),	//payload data
									EOM};

							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.allReadySentCnt = 10;
							DISTIData.setSendprogRelayReqFlag(false);
							DISTIData.setProgRelaySentFlag(true);
						} else if (DISTIData.isDelayTimeFlag()){	// send delay time commands now
							// Only the shown circuit's delay index is sent, in a 6-byte frame; the
							// flag is cleared afterward whatever ckt is.
							switch (ckt){
							case 1:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P1TSETCMD.getVal(), DISTIData.getDelayValueIndex(0), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 2:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P2TSETCMD.getVal(), DISTIData.getDelayValueIndex(1), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 3:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P3TSETCMD.getVal(), DISTIData.getDelayValueIndex(2), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 4:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P4TSETCMD.getVal(), DISTIData.getDelayValueIndex(3), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 5:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P5TSETCMD.getVal(), DISTIData.getDelayValueIndex(4), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							case 6:
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, CommandState.P6TSETCMD.getVal(), DISTIData.getDelayValueIndex(5), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								break;
							default:
							}
							DISTIData.setDelayTimeFlag(false);
							
							
						} else if (DISTIData.isSendNameFlag()){	// if new names are in need of being sent
							// send circuit name requests
							data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x05, CommandState.CKTNAMESREQCMD.getVal(), EOM}; 
							HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
							DISTIData.allReadySentCnt = 10;
							if (!DISTIData.isVersionReqSentFlag()&&!DISTIData.isVersionReceivedFlag()){
								DISTIData.setSendVersionReqFlag(true);
							}
							DISTIData.setSendNameFlag(false);
						} else if ((DISTIData.autoON>=1) | (DISTIData.autoOFF>=1) ){
							byte autoCircuit = 0;
							byte cktTemp = 0; // zero index is for Circuit 1
							// Maps a single-bit mask to that circuit's level command and 0-based
							// index: 0x04 gives P3VSETCMD and index 2.
							switch(DISTIData.autoMask){
							case 1:
								autoCircuit = CommandState.P1VSETCMD.getVal();
								cktTemp=0;
								break;
							case 2:
								autoCircuit = CommandState.P2VSETCMD.getVal();
								cktTemp=1;
								break;
							case 4:
								autoCircuit = CommandState.P3VSETCMD.getVal();
								cktTemp=2;
								break;
							case 8:
								autoCircuit = CommandState.P4VSETCMD.getVal();
								cktTemp=3;
								break;
							case 16:
								autoCircuit = CommandState.P5VSETCMD.getVal();
								cktTemp=4;
								break;
							case 32:
								autoCircuit = CommandState.P6VSETCMD.getVal();
								cktTemp=5;
								break;
							default:
							}
							// When both bits are pending, ON is served first and only its bit is
							// cleared, so OFF waits for a later pass. ON uses the circuit's
							// temperature PWM set point as the level; OFF sends 0.
							if (((DISTIData.autoON & DISTIData.autoMask)!= 0) | ((DISTIData.autoOFF & DISTIData.autoMask)!= 0) ){ // if the circuit is ON or OFF	
								if ( (DISTIData.autoON & DISTIData.autoMask)!= 0) {
									DISTIData.setSliderValue(cktTemp, DISTIData.getTemperaturePwmSetPoint(cktTemp));
									DISTIData.autoON = (byte) (DISTIData.autoON & ~DISTIData.autoMask ) ;	
								} else {
									DISTIData.setSliderValue(cktTemp, (byte) 0);
									DISTIData.autoOFF = (byte) (DISTIData.autoOFF & ~DISTIData.autoMask );	
								}
								data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x06, autoCircuit, DISTIData.getSliderValue(cktTemp), EOM};
								HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
								
								// The seek bar follows only when the switched circuit is the one
								// on screen.
								if ((cktTemp + 1) == ckt) {
									circuitSeekBar.setProgress(DISTIData.getSliderValue(cktTemp));
								}
								
							} else {
								// If the mask points at a circuit with nothing pending, this tick
								// sends a status request instead.
								requestStatusUpdate();
							}
							
							// advance the circuit bit to the next pending circuit
							for(int i=0; i<6; i++){
								DISTIData.autoMask = (byte) (DISTIData.autoMask << 1);
								if (DISTIData.autoMask >= (1<<6)) {
									DISTIData.autoMask = 0x01;	// reset to circuit 1
								}
								if((DISTIData.autoON & DISTIData.autoMask)!= 0 | (DISTIData.autoOFF & DISTIData.autoMask)!= 0){	// this is a bit we are waiting for
									// Setting i to 6 ends the loop after this pass.
									i = 6;
								}
							}

						} else {
							requestStatusUpdate();
						}
						
						// after defined intervals, check for database update
						DISTIData.dbCheckLoop=DISTIData.dbCheckLoop+1;
						if (DISTIData.dbCheckLoop >= 1800){
							DISTIData.dbCheckLoop=0;
							// The refresh is armed again only when both the temperature data and
							// the relay data have arrived since the last one; it clears their sent
							// and received flags and raises both request flags.
							if (DISTIData.isProgRelayReceivedFlag() && DISTIData.isTemperatureReceivedFlag()){
								DISTIData.setTemperatureSetPointSentFlag(false);
								DISTIData.setTemperatureReceivedFlag(false);
								DISTIData.setSendTemperatureReqFlag(true);
								DISTIData.setProgRelaySentFlag(false);
								DISTIData.setProgRelayReceivedFlag(false);
								DISTIData.setSendprogRelayReqFlag(true);
								DISTIData.setDbCheckFlag(true);
							}
						}
					}
				// Here the connection is still alive
				if (DISTIData.isUpdateReceivedFlag()){	// if a status update has been received
					upDateLabels();
					DISTIData.setUpdateReceivedFlag(false);
				}
				// Called on each tick, so a blinking fault toggles visibility every 333 ms.
				checkFaults();
		        if ((getWindow().getAttributes().flags &
		                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) == 0)
		        {
		            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		        }
				SessionController.checkAutoCircuit();
		} else {
            // Without a ready link, the window drops keep-screen-on so the display may turn off
            // again.
            if ((getWindow().getAttributes().flags &
                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0)
            {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
		}
	}

	/**
	 * A 5-byte status request. Like the other requests it starts the 10-tick back-off, so when
	 * nothing else is pending, polling happens about every 3.3 s.
	 */
	private void requestStatusUpdate(){
		byte[] data;
		data = new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x05, CommandState.STATUSREQCMD.getVal(), EOM};
		HomeActivity.writeCharacteristic(HomeActivity.BleGattCharacteristic, data);
		DISTIData.allReadySentCnt = 10;
	}
	
	/**
	 * Formats with Locale.US so the digits and the AM/PM marker do not depend on the device
	 * locale: 13:05:09 shows as 13:05:09 in 24-hour mode and as 1:05:09 PM otherwise.
	 */
	private void updateClock(){
		
		String time24format = "HH:mm:ss";
		String time12format = "h:mm:ss a";
		String minutesFormat = "HHmm";
		
        if (DISTIData.isClock24mode()){
            SimpleDateFormat sdf = new SimpleDateFormat(time24format, Locale.US);
            onScreenTimeView.setText( sdf.format(new Date()));
        } else {
        	SimpleDateFormat sdf = new SimpleDateFormat(time12format, Locale.US);
    		onScreenTimeView.setText( sdf.format(System.currentTimeMillis() ));
        }

    	// HHmm is always 24-hour whatever the display mode, so asciiTime for 1:05 PM holds "1305"
    	// in ASCII.
    	SimpleDateFormat sdfBCD = new SimpleDateFormat(minutesFormat, Locale.US);
    	asciiTime = sdfBCD.format(System.currentTimeMillis() ).getBytes(Charset.forName("US-ASCII"));
    }
	
	/**
	 * Applied only after a status reply arrives, so the received slider value overrides the bar
	 * position on screen.
	 */
	private void upDateLabels(){
		circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt-1));
		statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());
		statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
	}
	

    /**
     * Loads every per-circuit setting for the current circuit. ckt must be assigned first, because
     * the setChecked calls fire listeners that index DISTIData with ckt-1.
     */
    private void setNameAndProgress(){
		ckt=DISTIData.getSwitchState();
		circuitSeekBar.setProgress(DISTIData.getSliderValue(ckt-1));
		binaryVoltageSwitch.setChecked(DISTIData.isCircuitPWMFlag(ckt-1));
		circuitMemorySwitch.setChecked(DISTIData.isCircuitMemoryFlag(ckt-1));
		circuitTextView.setText(DISTIData.getCircuitNameSettingString(ckt-1));

		tempIndex = DISTIData.getTemperatureIndexSetPoint(ckt-1);
		// Bits 13 to 15 of the set point hold the mode: 0x6000 gives 3 (sun controlled). Masking
		// with 0xE000 also drops the sign bits added when the short is widened, so the result is 0
		// to 7.
		autoMode = (byte)((tempIndex & 0xE000)>>13);

		// Same as 1 << (ckt-1); any other ckt falls back to the bit of circuit 1.
		switch (ckt){
		case 1:
			circuitMask=0x01;
			break;
		case 2:
			circuitMask=0x02;
			break;
		case 3:
			circuitMask=0x04;
			break;
		case 4:
			circuitMask=0x08;
			break;
		case 5:
			circuitMask=0x10;
			break;
		case 6:
			circuitMask=0x20;
			break;
		default:
			circuitMask=0x01;
		}
		
		
		statusBarHeadingTextView.setText(DISTIData.getHeadingString());
		statusBarElevationTextView.setText(DISTIData.getElevationString());
		statusBarTemperatureTextView.setText(DISTIData.getTemperatureValueString());
		statusBarVoltageTextView.setText(DISTIData.getVoltageValueString());

		// Shows zero speed in the chosen unit until upDateLocations writes the current speed
		// string on the next tick.
		onScreenSpeedView.setText((DISTIData.isMilesPerHour() ? "0.0 MPH" : "0.0 KPH"));
	}

    /**
     * Binary mode jumps straight to 100; otherwise the level steps up by 10 and is capped: 85 goes
     * to 95, and 90 or 95 goes to 100. While the breaker is off, breakerCheck has already made
     * this button unclickable.
     */
    public void incrementSlider(View v) {
            progress = circuitSeekBar.getProgress();
    		if (binaryVoltageSwitch.isChecked()){
    			circuitSeekBar.setProgress(100);
    		} else {
    			circuitSeekBar.setProgress(progress < 90 ? progress + 10 : 100);
    		}
            saveProgress();
    }
    
    /**
     * Mirror of incrementSlider: 15 goes to 5, and 10 or less goes to 0.
     */
    public void decrementSlider(View v) {
    	progress = circuitSeekBar.getProgress();
    	if (binaryVoltageSwitch.isChecked()){
    		circuitSeekBar.setProgress(0);
    	} else {
    		circuitSeekBar.setProgress(progress > 10 ? progress - 10 : 0);
    	}
    	saveProgress();
    }

    /**
     * On return from the edit screen, onResume reloads the name, flags and breaker state for the
     * current switch state.
     */
    public void goToSettings(View v) {
        Intent intent = new Intent(this, CircuitEditActivity.class);
        startActivity(intent);
    }
    public void goToAppPreferences(View v) {
        Intent intent = new Intent(this, EnvironmentalSettingsActivity.class);
        startActivity(intent);
    }
    
    /**
     * Called when a drag ends. With the breaker off, the bar is forced back to 0. In binary mode
     * the release point flips the bar to an end: releasing at 70 sets it to 0, and releasing at 20
     * sets it to 100.
     */
    private void checkSwitched(){
		if (!breakerOFF) {
			progress = circuitSeekBar.getProgress();
			// toggle between fully off and fully on if Binary is Checked 
			if (binaryVoltageSwitch.isChecked()) {
				if (progress >= 50) {
					circuitSeekBar.setProgress(0);
				} else {
					circuitSeekBar.setProgress(100);
				}				
			}				
		} else {
			circuitSeekBar.setProgress(0);
		}
    	
		// The final position is always stored, so a forced 0 is also sent on the next free tick.
		saveProgress();
    }
    /**
     * Progress from 0 to 100 fits in a byte; the update flag makes checkConnection send it on the
     * next free tick.
     */
    private void saveProgress(){
		DISTIData.setSliderValue(ckt-1, (byte) circuitSeekBar.getProgress());
		DISTIData.setVoltageValueUpdateFlag(true);
    }
	
	/**
	 * A zero current limit disables the circuit: it shows a red notice, dims the slider and
	 * buttons and sets breakerOFF. Otherwise the controls are restored and CheckAutoMode takes
	 * over the notice line, so the disabled text is never replaced by an auto-mode label.
	 */
	private void breakerCheck(){
		if(DISTIData.getCurrentLimitBCD(ckt-1) == 0){
			onScreenCktDisabled.setText(getResources().getString(R.string.circuitDisabled));
			onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Red));
			onScreenCktDisabled.setVisibility(View.VISIBLE);
			circuitSeekBar.setAlpha(0.5f);
			plusButton.setClickable(false);
			plusButton.setAlpha(0.5f);
			minusButton.setClickable(false);
			minusButton.setAlpha(0.5f);
			breakerOFF = true;
		} else {
			onScreenCktDisabled.setVisibility(View.INVISIBLE);
			circuitSeekBar.setAlpha(1.0f);
			plusButton.setClickable(true);
			plusButton.setAlpha(1.0f);
			minusButton.setClickable(true);
			minusButton.setAlpha(1.0f);
			breakerOFF = false;
			CheckAutoMode();

		}
	}
	
	/**
	 * Toggles this circuit's bit in DISTIData.autoFlags: for circuit 2 (mask 0x02) with flags at
	 * 0x03 the result is 0x01, and a second press gives 0x03. The notice is refreshed only while
	 * the breaker is on, so the disabled notice stays.
	 */
	public void autoEnable(View v) {
		if((DISTIData.autoFlags & circuitMask)== circuitMask) {
			DISTIData.autoFlags &= ~circuitMask;
		} else {
			DISTIData.autoFlags |= circuitMask;
		}
		if (!breakerOFF) CheckAutoMode();
		
	}
	
	/**
	 * With a nonzero autoMode, the notice turns green and names the controlling source if this
	 * circuit's auto bit is set, or shows the auto-disabled text if not. Mode 4 makes the circuit
	 * name unclickable; with no auto mode the name is unclickable and the notice is hidden.
	 */
	private void CheckAutoMode(){
		if (autoMode != 0) {

			if ( (DISTIData.autoFlags & circuitMask )== circuitMask) {

				// Modes 1 and 2 share the temperature label, and modes 5 and 6 share the speed
				// label.
				switch(autoMode){
				case 1:
					onScreenCktDisabled.setText(getResources().getString(R.string.tempControlled));
					break;
				case 2:
					onScreenCktDisabled.setText(getResources().getString(R.string.tempControlled));
					break;
				case 3:
					onScreenCktDisabled.setText(getResources().getString(R.string.sunControlled));
					break;
				case 4:
					onScreenCktDisabled.setText(getResources().getString(R.string.relayControlled));
					break;
				case 5:
					onScreenCktDisabled.setText(getResources().getString(R.string.speedControlled));
					break;
				case 6:
					onScreenCktDisabled.setText(getResources().getString(R.string.speedControlled));
					break;
				}				
			} else {
				onScreenCktDisabled.setText(getResources().getString(R.string.autoDisabled));
			}

			onScreenCktDisabled.setTextColor(getResources().getColor(R.color.Green));
			onScreenCktDisabled.setVisibility(View.VISIBLE);
			if (autoMode==4){
				circuitTextView.setClickable(false);
			} else {
				circuitTextView.setClickable(true);
			}
		} else {
			onScreenCktDisabled.setVisibility(View.INVISIBLE);
			circuitTextView.setClickable(false);
		}
	}
	/**
	 * SpeedCounter counts ticks since it was last set to zero. On the seventh tick, about 2.3 s,
	 * the speed string and speedHex are reset, so the display falls back to 0.0.
	 */
	private void upDateLocations() {

		statusBarElevationTextView.setText(DISTIData.getElevationString());
		DISTIData.SpeedCounter = DISTIData.SpeedCounter+1;
		if (DISTIData.SpeedCounter >=7) {	// after 7 ticks reset the speed display to zero
			DISTIData.SpeedCounter=0;
			DISTIData.SpeedString=("0.0");
			DISTIData.speedHex=0x0000;
		}
        onScreenSpeedView.setText((DISTIData.isMilesPerHour() ? DISTIData.SpeedString+" MPH" : DISTIData.SpeedString+" KPH"));

	}

	/**
	 * Each circuit owns two fault bits: circuit n uses bits 2(n-1) and 2(n-1)+1, and the higher
	 * one means blink. For circuit 2, status 0x0008 gives an error that blinks, while 0x0004 gives
	 * red text that stays steady.
	 */
	private void checkFaults() {
        int localFaultStatus = DISTIData.getFaultStatus();
        boolean errorFlag=false;
        boolean flashFlag=false;
        
        switch(ckt){
        case 1:
        	if ((localFaultStatus & 0x0003)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0002)!= 0){
        			flashFlag=true;	
        		}
        	}
        break;
        case 2:
        	if ((localFaultStatus & 0x000C)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0008)!= 0){
        			flashFlag=true;	
        		}
        	}
        break;
        case 3:
        	if ((localFaultStatus & 0x0030)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0020)!= 0){
        			flashFlag=true;	
        		}
        	}
        break;
        case 4:
        	if ((localFaultStatus & 0x00C0)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0080)!= 0){
        			flashFlag=true;	
        		}
        	}
        break;
        case 5:
        	if ((localFaultStatus & 0x0300)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0200)!= 0){
        			flashFlag=true;	
        		}
        	}
		break;
        case 6:
        	if ((localFaultStatus & 0x0C00)!= 0){
        		errorFlag=true;
        		if ((localFaultStatus & 0x0800)!= 0){
        			flashFlag=true;	
        		}
        	}
        default:
        }
        
        // Blinking works by flipping visibility once per call; at one call per 333 ms tick, the
        // name spends one tick shown and the next one hidden.
        if (errorFlag){
        	circuitTextView.setTextColor(getResources().getColor(R.color.Red));
	        if (flashFlag){
	        	if(circuitTextView.getVisibility()==View.VISIBLE){
	        		circuitTextView.setVisibility(View.INVISIBLE);
	        	} else {
	        		circuitTextView.setVisibility(View.VISIBLE);
	        	}
	        } else {
	        	// A steady error makes sure the name is visible again after any earlier blinking.
	        	if(circuitTextView.getVisibility()==View.INVISIBLE){
	        		circuitTextView.setVisibility(View.VISIBLE);
	        	}
	        }
        } else {
        	circuitTextView.setTextColor(getResources().getColor(R.color.Gold));
        	circuitTextView.setVisibility(View.VISIBLE);
        }
        
        //Set the battery voltage Text Color
        if((localFaultStatus & 0x3000)!= 0){
        	// Bits 12 and 13 (0x3000) are the battery voltage faults; bit 13 (0x2000) again means
        	// blink, using the same toggling as the circuit name.
        	statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Red));
        	if((localFaultStatus & 0x2000)!= 0){
        		if(statusBarVoltageTextView.getVisibility()==View.VISIBLE){
        			statusBarVoltageTextView.setVisibility(View.INVISIBLE);
        		} else {
        			statusBarVoltageTextView.setVisibility(View.VISIBLE);
        		}
        	} else {
        		if(statusBarVoltageTextView.getVisibility()==View.INVISIBLE){
        			statusBarVoltageTextView.setVisibility(View.VISIBLE);
        		}
        	}
        } else {
        	statusBarVoltageTextView.setTextColor(getResources().getColor(R.color.Gold));
        	statusBarVoltageTextView.setVisibility(View.VISIBLE);
        }
	}

    /**
     * Opens the all-circuits status screen; this screen's timer stops in onPause while that one is
     * shown.
     */
    public void goToCompositeView(View v) {
        Intent intent = new Intent(this, CircuitStatusActivity.class);
        startActivity(intent);
    }
	
}
