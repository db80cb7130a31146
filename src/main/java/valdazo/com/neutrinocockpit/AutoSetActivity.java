/*
 * Lets the user configure automatic control of the selected circuit: a mode, a trigger value, a
 * PWM level and an output polarity. onResume loads the circuit's packed setPoint word and
 * programmable-relay byte from DISTIData and sets the spinners from them. Spinner and switch
 * callbacks repack the user's choices into those two fields and raise saveFlag, and onPause writes
 * them back. In setPoint, bits 13-15 hold the mode, bits 8-12 the PWM index, bit 6 the polarity
 * (set means off) and bits 0-5 the trigger index. In progRelay, bits 0-1 hold the relay selection
 * and the bits above hold the PWM index.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

public class AutoSetActivity extends Activity
{
	private static final String TAG = "Auto Circuit";
	/**
	 * Mode 0 to 6, from the top three bits of setPoint; mode 4 stores its choices in progRelay
	 * instead of setPoint.
	 */
	private byte autoMode = 0;
	private short setPoint;
	private byte progRelay;
	/**
	 * Set when DISTIData reports relay data was received; picks the longer mode list and allows
	 * non-zero relay selections.
	 */
	private boolean relayEnabled;
	/**
	 * When true, any active trigger forces the last PWM index rather than a chosen level.
	 */
	private boolean switched;


	/**
	 * 1-based circuit number; every DISTIData call uses ckt - 1.
	 */
	private int ckt;
	private int temp_ptr;
	private int pwm_ptr;

	/**
	 * Nothing is written back in onPause unless this is set.
	 */
	private boolean saveFlag;
	/**
	 * Set by setSpinner so that the next updateMODE call only clears it, and restoring the saved
	 * mode does not wipe the loaded settings.
	 */
	private boolean blockUpdate;

	private Spinner autoControlSpinner;
	private Spinner pwmSetSpinner;
	private Spinner modeSetSpinner;
	private ArrayAdapter<CharSequence> autoArrayAdapter;
	private ArrayAdapter<CharSequence> pwmArrayAdapter;
	private ArrayAdapter<CharSequence> modeArrayAdapter;
	private String [] temperatureArray;
	private String [] altArray;
	private String [] pwmArray;

	private TextView circuitNameTextView;
	private TextView autoValueTextView;
	private TextView circuitPWM;
	private Switch circuitPolarity;

	private int temp_length;
	private int pwm_length;
	private int mode_length;


	@Override
	protected void onCreate( Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		setContentView( R.layout.activity_auto_set );

		autoControlSpinner = (Spinner) findViewById( R.id.autoSpinner );
		pwmSetSpinner = (Spinner) findViewById( R.id.pwmSpinner );
		modeSetSpinner = (Spinner) findViewById( R.id.modeSpinner );
		circuitNameTextView = (TextView) findViewById( R.id.circuitNameTextView );
		autoValueTextView = (TextView) findViewById( R.id.autoSelectionTextView );
		circuitPWM = (TextView) findViewById( R.id.PWMsettingTextView );
		circuitPolarity = (Switch)findViewById( R.id.circuitActivityPolarity );

		autoControlSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateTEMP( position );
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		pwmSetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updatePWM( position );
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		modeSetSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateMODE( position );
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		} );

		circuitPolarity.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				// Checked clears bit 6 (polarity on) and unchecked sets it. In relay mode polarity
				// is not saved.
				if(circuitPolarity.isChecked())
				{
					setPoint &= 0xFFBF;
				}
				else
				{
					setPoint |= 0x40;
				}
				if(autoMode != 4) saveFlag = true;
			}
		});
	}


	@Override
	protected void onPause()
	{
		super.onPause();
		// Update the App SetPoint and Relay data
		if( (setPoint & 0x1FFF) == 0 && progRelay == 0)
		{
			setPoint = 0;
			saveFlag = true;
		}

		if( saveFlag )
		{
			DISTIData.setTemperatureIndexSetPoint( ckt - 1, setPoint );
			DISTIData.setTemperatureSetPointFlag( true );
			DISTIData.setProgRelay( ckt - 1, progRelay );
			DISTIData.setProgRelaySaveFlag( true );
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		saveFlag = false;
		setView();
		populateSpinners();
		setSpinner();
	}

	private void setView()
	{
		// Must run before the DISTIData reads below, which are indexed by this circuit.
		ckt = DISTIData.getSwitchState();
		switched = DISTIData.isCircuitPWMFlag( ckt - 1) ;
		circuitNameTextView.setText( DISTIData.getCircuitNameSettingString( ckt - 1 ) );

		setPoint = DISTIData.getTemperatureIndexSetPoint( ckt - 1 );
		// For example, a setPoint of 0x6000 gives mode 3.
		autoMode = (byte)( (setPoint & 0xE000) >> 13 );

		if( DISTIData.isProgRelayReceivedFlag() )
		{
			relayEnabled = true;
			progRelay = DISTIData.getProgRelay( ckt - 1 );
		}
		else
		{
			relayEnabled = false;
			progRelay = 0;
		}
		updateCircuitPolarity();
	}

	private void populateSpinners()
	{
		// The mode list offered depends on whether relay data is available.
		if( relayEnabled )
		{
			modeArrayAdapter = ArrayAdapter.createFromResource(this, R.array.modeArray, R.layout.spinner_item );
		}
		else
		{
			modeArrayAdapter = ArrayAdapter.createFromResource(this, R.array.modeArray2, R.layout.spinner_item);
		}
		modeSetSpinner.setAdapter( modeArrayAdapter );
		mode_length = modeArrayAdapter.getCount();

		updateAutoControlSpinner();

		pwmArray = getResources().getStringArray(R.array.pwm_set_array);
		pwm_length = pwmArray.length;
		pwmArrayAdapter = ArrayAdapter.createFromResource( this, R.array.pwm_set_array, R.layout.spinner_item );
		pwmArrayAdapter.setDropDownViewResource( R.layout.spinner_item );
		pwmSetSpinner.setAdapter( pwmArrayAdapter );
	}

	private void updateAutoControlSpinner()
	{

		switch( autoMode )
		{
			// Unknown mode values use the temperature list, which keeps the arrays and adapter
			// from staying null.
			default:   // Temperature control
			case 0:
			case 1:
			case 2:

				if( DISTIData.istempFahrenheit() )
				{
					temperatureArray =  getResources().getStringArray(R.array.temperature_array_f);
					// temperatureArray supplies the spinner entries. altArray supplies the text
					// shown in autoValueTextView, which for sun time and relay modes comes from a
					// separate array.
					altArray = getResources().getStringArray( R.array.temperature_array_f );
					autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_f, R.layout.spinner_item);
				}
				else
				{
					temperatureArray = getResources().getStringArray(R.array.temperature_array_c);
					altArray = getResources().getStringArray( R.array.temperature_array_c );
					autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.temperature_array_c, R.layout.spinner_item);
				}
				break;
			case 3: // Sun Time control
				temperatureArray = getResources().getStringArray(R.array.sunTimeArray);
				altArray = getResources().getStringArray( R.array.sunTimeArrayL );
				autoArrayAdapter = ArrayAdapter.createFromResource( this, R.array.sunTimeArray, R.layout.spinner_item );
				break;
			case 4: // Relay control
				temperatureArray = getResources().getStringArray(R.array.relayArray);
				altArray = getResources().getStringArray( R.array.relayArrayL );
				autoArrayAdapter = ArrayAdapter.createFromResource( this, R.array.relayArray, R.layout.spinner_item );
				break;
			case 5: // Speed control
			case 6:
				if( DISTIData.isMilesPerHour() )
				{
					temperatureArray = getResources().getStringArray(R.array.speedArrayMPH);
					altArray = getResources().getStringArray( R.array.speedArrayMPH );
					autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayMPH, R.layout.spinner_item);
				}
				else
				{
					temperatureArray = getResources().getStringArray(R.array.speedArrayKPH);
					altArray = getResources().getStringArray( R.array.speedArrayKPH );
					autoArrayAdapter = ArrayAdapter.createFromResource(this, R.array.speedArrayKPH, R.layout.spinner_item);
				}
				break;
		}
		// The range check in setSpinner uses this length.
		temp_length = altArray.length;
		autoArrayAdapter.setDropDownViewResource( R.layout.spinner_item );
		autoControlSpinner.setAdapter( autoArrayAdapter );
	}

	private void setSpinner()
	{
		boolean index_error = false;

		// The polarity is set before the pointers are decoded because setPolarityOn/Off rewrite
		// bit 6 of setPoint.
		if((setPoint & 0x40) == 0x40)
		{
			setPolarityOff();
		}
		else
		{
			setPolarityOn();
		}

		if( autoMode == 4 )
		{
			// For example, progRelay 0x0D gives relay selection 1 and PWM index 3.
			temp_ptr = progRelay & 3;
			pwm_ptr = (progRelay & 0x7C) >> 2;
		}
		else
		{
			temp_ptr = setPoint & 0x3F;
			pwm_ptr = (setPoint & 0x1F00) >> 8;
		}

		blockUpdate = true;

		// Each stored index is checked against its list length before it is selected, because a
		// stored value may exceed the current list.
		if( autoMode <= mode_length - 1 )
		{
			modeSetSpinner.setSelection( autoMode, true );
		}
		else
		{
			index_error = true;
			Toast.makeText(this, "Mode selection range error.", Toast.LENGTH_LONG ).show();
		}

		if( temp_ptr <= temp_length - 1 )
		{
			autoControlSpinner.setSelection( temp_ptr, true );
		}
		else
		{
			index_error = true;
			Toast.makeText(this, "Temperature selection range error.", Toast.LENGTH_LONG ).show();
		}

		if( pwm_ptr <= pwm_length - 1 )
		{
			pwmSetSpinner.setSelection( pwm_ptr, true );
		}
		else
		{
			index_error = true;
			Toast.makeText(this, "PWM selection range error.", Toast.LENGTH_LONG ).show();
		}

		// If any index is out of range, all settings reset to zero and saveFlag is raised, so
		// onPause stores the cleared values.
		if( index_error )
		{
			autoMode = 0;
			temp_ptr = 0;
			pwm_ptr = 0;
			setPoint = 0;
			progRelay = 0;
			saveFlag = true;
		}
	}

	private void setPolarityOn()
	{
		setPoint &= 0xFFBF;
		circuitPolarity.setChecked( true );
	}
	private void setPolarityOff()
	{
		setPoint |= 0x40;
		circuitPolarity.setChecked( false );
	}

	private void updateTEMP( int temp )
	{
		// Mode 0 allows no trigger or PWM, so both spinners return to 0 and polarity is forced on.
		if( autoMode == 0 )
		{
			autoControlSpinner.setSelection( 0, true );
			pwmSetSpinner.setSelection( 0, true );
			setPolarityOn();
		}
		else
		{
			if( autoMode == 4 )
			{
				if( relayEnabled )
				{
					// Only bits 0-1 are replaced, keeping the PWM bits above them.
					progRelay &= 0xFC;
					progRelay |= (byte)( temp & 3 );
				}
				else
				{
					progRelay = 0;
					autoControlSpinner.setSelection( 0, true );
				}
			}
			else
			{
				// Only bits 0-5 are replaced, keeping the mode, PWM and polarity bits.
				setPoint &= 0xFFC0;
				setPoint |= (short)( temp & 0x3F );
			}

			int pwm = 0;
			// Trigger 0 means inactive, so PWM goes to 0. Otherwise a switched circuit takes the
			// last PWM entry, and other circuits keep the current PWM index, raised to at least 1.
			if( temp == 0 )
			{
				pwm = 0;
				if( autoMode != 4 ) setPolarityOn();
			}
			else
			{
				if( switched )
				{
					pwm = DISTIData.pwmValuesArray.length - 1;
				}
				else
				{
					if( pwm_ptr == 0 )
					{
						pwm = 1;
					}
					else
					{
						pwm = pwm_ptr;
					}
				}
			}
			pwmSetSpinner.setSelection( pwm, true );
		}
		// temp indexes altArray, so the spinner list must not be longer than altArray.
		autoValueTextView.setText( altArray[temp]);
	}

	private void updatePWM ( int pwm )
	{
		if( autoMode == 0 )
		{
			pwmSetSpinner.setSelection( 0, true );
		}
		else
		{
			if( autoMode == 4 )
			{
				// PWM is kept non-zero only when a relay selection is active and relay data
				// exists. Otherwise it is forced to 0.
				if( ((progRelay & 0x03) >= 1) && relayEnabled )
				{
					if( switched )
					{
						if( pwm != DISTIData.pwmValuesArray.length - 1 ) pwm = DISTIData.pwmValuesArray.length - 1;
					}
					else
					{
						if( pwm == 0 ) pwm = 1;
					}
				}
				else
				{
					pwm = 0;
				}

				progRelay &= 0x03;
				// The PWM index is shifted above the two relay bits. setPoint then keeps only its
				// mode bits, so non-relay settings are cleared.
				progRelay |= (byte)((pwm & 0x3F) << 2);
				setPoint &= 0xE000;
			}
			else
			{
				if( switched )
				{
					// A switched circuit with an active trigger is forced to the last PWM index. A
					// non-switched circuit gets at least 1. Either way, trigger 0 resets PWM to 0
					// below.
					if( ((setPoint  & 0x3F) >= 1 ) && pwm != DISTIData.pwmValuesArray.length - 1 )
						pwm = DISTIData.pwmValuesArray.length - 1;
				}
				else
				{
					if( pwm == 0 )pwm = 1;
				}

				if( (setPoint & 0x3F) == 0) pwm = 0;

				// Clears bits 8-12 and stores the 5-bit PWM index, e.g. PWM 3 with trigger 2 gives
				// low bits 0x0302 (plus polarity bit 6 if set).
				setPoint &= 0xE0ff;
				setPoint |= (short)((pwm & 0x1F) << 8 );
				progRelay = 0;
			}
			// The PWM value for the index is pushed to DISTIData straight away, apart from the
			// saveFlag path used in onPause.
			DISTIData.setTemperaturePwmSetPoint( ckt - 1, DISTIData.pwmValuesArray[pwm] );

			pwmSetSpinner.setSelection( pwm, true );
			pwm_ptr = pwm;

			if( autoMode != 4  )
			{
				saveFlag = true;
			}
			else
			{
				if(relayEnabled) saveFlag = true;
			}
		}
		// In mode 0 this still shows the label for the incoming index, even though the spinner was
		// moved to 0.
		circuitPWM.setText(pwmArray[pwm] );
	}

	private void updateMODE( int mode )
	{
		if( blockUpdate == false )
		{
			progRelay = 0;
			setPoint = 0;
			temp_ptr = 0;
			pwm_ptr = 0;
			// The mode uses three bits; e.g. mode 3 sets setPoint to 0x6000. Changing mode
			// discards every other setting.
			autoMode = (byte)(mode & 0x7);
			setPoint |= autoMode << 13;
			updateAutoControlSpinner();
			// The polarity switch is shown or hidden for the new mode before both spinners are
			// reset. updateTEMP(0) and updatePWM(0) then encode the zeroed trigger and PWM into
			// the new words.
			updateCircuitPolarity();
			autoControlSpinner.setSelection( 0, true );
			pwmSetSpinner.setSelection( 0, true );
			updateTEMP( 0 );
			updatePWM( 0 );
		}
		else
		{
			blockUpdate = false;
		}
	}

	/**
	 * Modes 2, 4 and 6 hide and disable the polarity switch. All other values show it. Either way,
	 * the switch is then synced to bit 6 of setPoint.
	 */
	private void updateCircuitPolarity()
	{
		switch( autoMode )
		{
			case 0:
			case 1:
			case 3:  // Sun time control
			case 5:

				circuitPolarity.setEnabled( true );
				circuitPolarity.setVisibility( View.VISIBLE );
				break;

			case 2:
			case 4:  // Relay control
			case 6:

				circuitPolarity.setEnabled( false );
				circuitPolarity.setVisibility( View.INVISIBLE );
				break;
			default:
				circuitPolarity.setEnabled( true );
				circuitPolarity.setVisibility( View.VISIBLE );
				break;
		}
		if((setPoint & 0x40) == 0x40)
		{
			setPolarityOff();
		}
		else
		{
			setPolarityOn();
		}
	}
}
