/*
 * Mirrors five DISTIData settings on switches and shows the three sun texts. onResume loads the
 * switches from DISTIData. One shared listener then writes a changed value back and raises an
 * update flag: CktMemoryUpdateFlag for the clock and Fahrenheit switches, CktPWMUpdateFlag for the
 * elevation and speed units. A clock change also rebuilds the sun texts through
 * SessionController.setSunString and shows them again.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

/**
 * The app preferences: clock, temperature, elevation and speed units, the speedometer test, and
 * the sunrise, date and sunset texts. A unit change raises the flag that sends it to the
 * controller.
 */
public class EnvironmentalSettingsActivity extends Activity {

    private Switch clock24Switch, fahrenheitSwitch, metresSwitch, milesPerHourSwitch, speedTestSwitch;
    private TextView sunriseTextView, sunDateTextView, sunsetTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environmental_settings);

        clock24Switch = (Switch) findViewById(R.id.clock24Switch);
        fahrenheitSwitch = (Switch) findViewById(R.id.fahrenheitSwitch);
        metresSwitch = (Switch) findViewById(R.id.metresSwitch);
        milesPerHourSwitch = (Switch) findViewById(R.id.milesPerHourSwitch);
        speedTestSwitch = (Switch) findViewById(R.id.speedTestSwitch);
        sunriseTextView = (TextView) findViewById(R.id.sunriseTextView);
        sunDateTextView = (TextView) findViewById(R.id.sunDateTextView);
        sunsetTextView = (TextView) findViewById(R.id.sunsetTextView);

        // switchListener is a field initializer, so it is already set when onCreate runs even
        // though it is declared further down.
        clock24Switch.setOnCheckedChangeListener(switchListener);
        fahrenheitSwitch.setOnCheckedChangeListener(switchListener);
        metresSwitch.setOnCheckedChangeListener(switchListener);
        milesPerHourSwitch.setOnCheckedChangeListener(switchListener);
        speedTestSwitch.setOnCheckedChangeListener(switchListener);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The switches load on every resume rather than in onCreate, so values changed elsewhere
        // while this screen was paused show when it returns.
        clock24Switch.setChecked(DISTIData.isClock24mode());
        fahrenheitSwitch.setChecked(DISTIData.istempFahrenheit());
        metresSwitch.setChecked(DISTIData.isElevationMode());
        milesPerHourSwitch.setChecked(DISTIData.isMilesPerHour());
        speedTestSwitch.setChecked(DISTIData.isSpeedTest());
        showSunStrings();
    }

    /**
     * Called again after a clock change, once setSunString has rewritten the texts.
     */
    private void showSunStrings() {
        sunriseTextView.setText(DISTIData.getSunRiseStrings(0));
        sunDateTextView.setText(DISTIData.getSunRiseStrings(1));
        sunsetTextView.setText(DISTIData.getSunRiseStrings(2));
    }

    // Only a change from what DISTIData holds raises an update flag, so loading the switches in
    // onResume sends nothing.
    private final CompoundButton.OnCheckedChangeListener switchListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // The listener dispatches by view id, and an id not listed does nothing.
            switch (buttonView.getId()) {
                case R.id.clock24Switch:
                    if (isChecked != DISTIData.isClock24mode()) {
                        DISTIData.setClock24mode(isChecked);
                        DISTIData.setCktMemoryUpdateFlag(true);
                        SessionController.setSunString();
                        showSunStrings();
                    }
                    break;
                case R.id.fahrenheitSwitch:
                    if (isChecked != DISTIData.istempFahrenheit()) {
                        DISTIData.settempFahrenheit(isChecked);
                        DISTIData.setCktMemoryUpdateFlag(true);
                    }
                    break;
                case R.id.metresSwitch:
                    // Elevation and speed units share CktPWMUpdateFlag, so a change to either
                    // raises the same single flag.
                    if (isChecked != DISTIData.isElevationMode()) {
                        DISTIData.setElevationMode(isChecked);
                        DISTIData.setCktPWMUpdateFlag(true);
                    }
                    break;
                case R.id.milesPerHourSwitch:
                    if (isChecked != DISTIData.isMilesPerHour()) {
                        DISTIData.setMilesPerHour(isChecked);
                        DISTIData.setCktPWMUpdateFlag(true);
                    }
                    break;
                case R.id.speedTestSwitch:
                    // Unlike the other switches there is no compare and no update flag, so the
                    // value is written on every callback and nothing marks it for sending.
                    DISTIData.setSpeedTest(isChecked);
                    break;
            }
        }
    };
}
