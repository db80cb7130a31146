/*
 * Fills six status lines from DISTIData on every resume, so each visit shows the latest names,
 * slider levels and current texts; nothing is written back.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import java.util.Locale;

/** All six circuits at a glance: name, level and current reading of each. */
public class CircuitStatusActivity extends Activity {

    private static final int[] statusTextViewIds = {R.id.circuit1StatusTextView, R.id.circuit2StatusTextView,
            R.id.circuit3StatusTextView, R.id.circuit4StatusTextView, R.id.circuit5StatusTextView,
            R.id.circuit6StatusTextView};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_status);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Example: index 2 named "Pump" at level 50 with current text "1.2" shows as "3  Pump  50%
        // 1.2". Locale.US keeps the digits ASCII.
        for (int i = 0; i < 6; i++) {
            ((TextView) findViewById(statusTextViewIds[i])).setText(String.format(Locale.US, "%d  %s  %d%%  %s", i + 1,
                    DISTIData.getCircuitNameSettingString(i).trim(), DISTIData.getSliderValue(i),
                    DISTIData.getCircuitCurrentValuesString(i).trim()));
        }
    }
}
