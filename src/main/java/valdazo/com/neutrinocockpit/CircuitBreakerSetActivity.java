/*
 * Lets the user pick a current limit for the selected circuit and blocks choices that push the six
 * circuits past 60 amps in total. Limits are stored as 4-digit BCD values (for example 0x1550 for
 * 15.50), ordered from highest to OFF in currentValuesBCD. The spinner for each circuit shows a
 * slice of that table starting at offset. On resume, all six limits are copied into a static local
 * array. A selection updates that copy, re-totals all six, and is passed to DISTIData only when it
 * differs from the stored limit and the total stays within 60.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;

public class CircuitBreakerSetActivity extends Activity {

    private static final String TAG = "Neutrino Circuit Breaker Set";
    /**
     * Working copy of all six circuits' BCD limits, shared by every instance. It is refilled from
     * DISTIData on each resume, which discards any selection that was rejected.
     */
    private static final short[] localBreakerBCD = new short[6];

	private int ckt;
    private TextView circuitNameTextView;
    private TextView circuitAmperageTextView;
    private TextView overCurrentTV;
    private Spinner circuitBreakerSpinner;
    private short offset;
    private String [] amperageArray;
	private ArrayAdapter<CharSequence> spinnerArrayAdapter;

    /**
     * 38 entries, from 20.00 down to 2.00 in steps of 0.50, then 0x0000 (OFF) at index 37.
     */
    public static final short [] currentValuesBCD = new short[]{ 0x2000, 0x1950, 0x1900, 0x1850, 0x1800, 0x1750, 0x1700, 0x1650, 0x1600,
            0x1550, 0x1500, 0x1450, 0x1400, 0x1350, 0x1300, 0x1250, 0x1200, 0x1150, 0x1100, 0x1050, 0x1000, 0x0950, 0x0900, 0x0850, 0x0800,
            0x0750, 0x0700, 0x0650, 0x0600, 0x0550, 0x0500, 0x0450, 0x0400, 0x0350, 0x0300, 0x0250, 0x0200, 0x0000 };


    boolean overCurrent = false;

	/**
	 * Linear search. A value that is not in the table maps to index 37, the OFF entry.
	 */
	public static int getBreakerValBCDindex(short valBCD)
	{
		for( int val = 0; val < currentValuesBCD.length; val ++)
		{
			if( valBCD == currentValuesBCD[val] )
			{
				return val;
			}
		}
		return currentValuesBCD.length - 1; // "OFF" value
	}

    public static String breakerBCD2String(short bcdVal)
	{
		String bcdString;
		// Each BCD nibble is ORed into an ASCII digit byte. For example, 0x1550 puts 1, 5, 5 and 0
		// into positions 0, 1, 3 and 4, around the decimal point.
		if(bcdVal != 0)
		{
			byte[] bcdArray = {0x30, 0x30, 0x2E, 0x30, 0x30, 0x20, 0x41};

			bcdArray[0] |= ((bcdVal >> 12) & 0x0F);
			bcdArray[1] |= ((bcdVal >> 8) & 0x0F);
			bcdArray[3] |= ((bcdVal >> 4) & 0x0F);
			bcdArray[4] |= ((bcdVal) & 0x0F);

			bcdString = new String(bcdArray, StandardCharsets.US_ASCII);
		}
		else
		{
			bcdString = "OFF";
		}

		return bcdString;
	}


    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        setContentView( R.layout.activity_circuit_breaker_set );

        circuitBreakerSpinner = (Spinner) findViewById( R.id.amperageSpinner );
        circuitNameTextView = (TextView) findViewById( R.id.circuitNameTextView );
        circuitAmperageTextView = (TextView) findViewById( R.id.circuitAmperageTextView );
        overCurrentTV = (TextView) findViewById( R.id.OverCurrentWarningTV );

        circuitBreakerSpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				updateLabels( position );
			}

			@Override
			public void onNothingSelected( AdapterView<?> parent )
			{
			}
		});
    }

    private void populateSpinner()
    {
        ckt = DISTIData.getSwitchState();

        // Only circuits 1 to 6 pick a list. offset is the currentValuesBCD index of spinner
        // position 0: 0 for 20.00, 10 for 15.00 and 16 for 12.00.
        switch( ckt )
		{
			case 1:
			case 3:
			case 5:
				amperageArray = getResources().getStringArray( R.array.amperage_array12 );
				spinnerArrayAdapter = ArrayAdapter.createFromResource( this, R.array.amperage_array12, R.layout.spinner_item );
				offset = 16;
				break;
			case 2:
				amperageArray = getResources().getStringArray( R.array.amperage_array20 );
				spinnerArrayAdapter = ArrayAdapter.createFromResource( this, R.array.amperage_array20, R.layout.spinner_item );
				offset = 0;
				break;
			case 4:
			case 6:
				amperageArray = getResources().getStringArray( R.array.amperage_array15 );
				spinnerArrayAdapter = ArrayAdapter.createFromResource( this, R.array.amperage_array15, R.layout.spinner_item );
				offset = 10;
				break;
		}
		spinnerArrayAdapter.setDropDownViewResource(R.layout.spinner_item);
		circuitBreakerSpinner.setAdapter(spinnerArrayAdapter);
    }

	private void setName()
	{
		circuitNameTextView.setText(DISTIData.getCircuitNameSettingString(ckt - 1));

		circuitAmperageTextView.setText( breakerBCD2String(getLocalBreakerBCD(ckt - 1)) );
   }


    @Override
    protected void onResume()
    {
        super.onResume();

        // Local copies must be loaded before setName and setSpinner read them.
        grabBreakerSetting();
        populateSpinner();
        setName();
        setSpinner();
    }

	private void updateLabels( int position )
	{
		// Save selected value
		circuitAmperageTextView.setText(amperageArray[position]);
		// For example, position 2 on circuit 4 gives index 12, which is 0x1400.
		setLocalBreakerBCD(ckt - 1, currentValuesBCD[position + offset]);

		// The new limit is committed only if it changed and the six-circuit total stays within 60.
		// The send flag is raised only when BLE is ready, and an over-limit choice clears it.
		if( getLocalBreakerBCD(ckt - 1) != DISTIData.getCurrentLimitBCD(ckt - 1) )
		{

			calcCurrentTotal();
			if (!overCurrent ) {
				DISTIData.setCurrentLimitBCD(ckt - 1, getLocalBreakerBCD(ckt - 1));
				if (DISTIData.isBleReadyFlag()) DISTIData.setCurrentLimitFlag( true );
			} else {
				DISTIData.setCurrentLimitFlag( false );
			}
		}
		// Runs again so the colour and warning also refresh when the selection equals the stored
		// limit.
		calcCurrentTotal();
	}


	private void calcCurrentTotal()
	{
			double currentTotal;
			// The total includes the pending local selection, so a choice is judged before it is
			// committed.
			currentTotal = DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(0))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(1))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(2))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(3))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(4))) +
				DISTIData.getBreakerVal(getBreakerValBCDindex(getLocalBreakerBCD(5)));

			if( currentTotal > 60.0)
			{
				circuitAmperageTextView.setTextColor( getResources().getColor( R.color.Red ));
				overCurrentTV.setVisibility( View.VISIBLE );
				overCurrent = true;
			}
			else
			{
				circuitAmperageTextView.setTextColor( getResources().getColor( R.color.Gold ));
				overCurrentTV.setVisibility( View.INVISIBLE );
				overCurrent = false;
			}
	}

    private void setSpinner()
    {
        // Turns the stored BCD limit into a position in this circuit's list. For example, 0x1400
        // on circuit 4 is index 12, minus offset 10, giving position 2.
        circuitBreakerSpinner.setSelection( (getBreakerValBCDindex(DISTIData.getCurrentLimitBCD(ckt - 1))) - offset );
    }

	static private void grabBreakerSetting()
	{
		for(int i = 0; i < 6; i++)
		{
			localBreakerBCD[i] = DISTIData.getCurrentLimitBCD( i );
		}
	}

	static private short getLocalBreakerBCD( int index )
	{
		return localBreakerBCD[index];
	}

	static private void setLocalBreakerBCD( int index, short arg )
	{
		localBreakerBCD[index] = arg;
	}
}
