/*
 * Edits one circuit's name and delay, taking the circuit number from DISTIData's switch state on
 * every resume. The name is written back in onPause and the delay on each spinner pick. Each
 * raises its update flag only when the value differs from the stored one. The two buttons open the
 * automatic-control and current-limit screens.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Settings of the circuit chosen in DISTIData: its name (at most 16 characters, the controller's
 * field), its delay, and the way to its automatic-control and current-limit screens.
 */
public class CircuitEditActivity extends Activity {

    /**
     * The circuit on screen, 1 to 6, and every DISTIData access uses ckt - 1. It is reloaded in
     * onResume because the home screen may pick another circuit between visits.
     */
    private int ckt;
    private EditText circuitNameEditText;
    private Spinner delaySpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_circuit_edit);

        circuitNameEditText = (EditText) findViewById(R.id.circuitNameEditText);
        delaySpinner = (Spinner) findViewById(R.id.delaySpinner);
        // Spinner positions line up one to one with the delayArray entries, so position 0 is the
        // table's off entry.
        ArrayAdapter<CharSequence> delayAdapter = ArrayAdapter.createFromResource(this, R.array.delayArray, R.layout.spinner_item);
        delayAdapter.setDropDownViewResource(R.layout.spinner_item);
        delaySpinner.setAdapter(delayAdapter);

        delaySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is the delay index that the controller gets.
                if (position != DISTIData.getDelayValueIndex(ckt - 1)) {
                    DISTIData.setDelayValueIndex(ckt - 1, (byte) position);
                    DISTIData.setDelayTimeFlag(true);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        ckt = DISTIData.getSwitchState();
        circuitNameEditText.setText(DISTIData.getCircuitNameSettingString(ckt - 1).trim());
        delaySpinner.setSelection(DISTIData.getDelayValueIndex(ckt - 1));
    }

    @Override
    protected void onPause() {
        super.onPause();
        String name = circuitNameEditText.getText().toString();
        // The typed text is compared with the trimmed stored name, which is what onResume put in
        // the field. Leaving the screen unchanged therefore writes nothing and raises no
        // CircuitNameFlag.
        if (!name.equals(DISTIData.getCircuitNameSettingString(ckt - 1).trim())) {
            DISTIData.setCircuitNameSettingString(ckt - 1, name);
            DISTIData.setCircuitNameFlag(true);
        }
    }

    public void goToAutoSet(View v) {
        startActivity(new Intent(this, AutoSetActivity.class));
    }

    public void goToBreakerSet(View v) {
        startActivity(new Intent(this, CircuitBreakerSetActivity.class));
    }
}
