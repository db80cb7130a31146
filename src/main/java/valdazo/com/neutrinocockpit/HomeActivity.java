/*
 * Drives the link in a fixed order. onCreate starts a scan only when Bluetooth is on and no link
 * is up. The first result with the name prefix stops the scan and connects, and service discovery
 * then enables notifications. When the descriptor write ends, linkReady sends the version request,
 * and the version answer brings the single circuit-names request. Scan and GATT callbacks can run
 * off the main thread, so every label change goes through runOnUiThread. The gatt and
 * characteristic are kept in statics so writeCharacteristic needs no reference to this screen.
 */
package valdazo.com.neutrinocockpit;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import valdazo.com.neutrinocockpit.SessionController.CommandState;
import static valdazo.com.neutrinocockpit.SessionController.EOM;
import static valdazo.com.neutrinocockpit.SessionController.SYNC_BYTE_1;
import static valdazo.com.neutrinocockpit.SessionController.SYNC_BYTE_2;

import java.util.UUID;

/**
 * The launcher and the Bluetooth LE link to the DISTI controller. It scans for a device whose
 * name starts with "DISTI", connects, enables notifications on the controller's serial
 * characteristic and hands every frame received to SessionController.processInputData. Each
 * circuit button opens CircuitControlActivity on that circuit.
 */
public class HomeActivity extends Activity {

    private static final String TAG = "Neutrino Home";

    /** The controller's serial service and its one characteristic (notify and write). */
    public static final UUID SERIAL_SERVICE_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    public static final UUID SERIAL_CHARACTERISTIC_UUID = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private static final String DEVICE_NAME_PREFIX = "DISTI";

    /**
     * Set in onServicesDiscovered and null until then, so writeCharacteristic must not be called
     * before the link is ready.
     */
    public static BluetoothGattCharacteristic BleGattCharacteristic;
    /**
     * Stored on connect; writeCharacteristic writes through it.
     */
    private static BluetoothGatt bluetoothGatt;

    private BluetoothLeScanner bleScanner;
    private TextView linkTextView;
    /**
     * Text shown before the optional version suffix. updateLabels joins them, so "Connected" with
     * version text "x" reads "Connected: x".
     */
    private String linkState;
    private final Button[] circuitButtons = new Button[6];
    private static final int[] circuitButtonIds = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button,
            R.id.circuit4Button, R.id.circuit5Button, R.id.circuit6Button};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        linkTextView = (TextView) findViewById(R.id.linkTextView);
        for (int i = 0; i < 6; i++) {
            // A final local, so each click listener keeps its own circuit number, 1 to 6, rather
            // than the loop variable.
            final int circuit = i + 1;
            circuitButtons[i] = (Button) findViewById(circuitButtonIds[i]);
            circuitButtons[i].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The intent carries no extra, so the chosen circuit travels only through
                    // DISTIData's switch state.
                    DISTIData.setSwitchState(circuit);
                    startActivity(new Intent(HomeActivity.this, CircuitControlActivity.class));
                }
            });
        }

        BluetoothAdapter adapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        // A link made by an earlier instance of this screen keeps BleReadyFlag set, and then no
        // second scan starts.
        if (DISTIData.isBleReadyFlag()) {
            linkState = "Connected";
        } else if (adapter == null || !adapter.isEnabled()) {
            linkState = "Bluetooth is off";
        } else {
            linkState = "Scanning for the controller";
            bleScanner = adapter.getBluetoothLeScanner();
            bleScanner.startScan(scanCallback);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateLabels();
    }

    private void updateLabels() {
        String version = DISTIData.isVersionReceivedFlag() ? ": " + DISTIData.getDISTIVersion() : "";
        linkTextView.setText(linkState + version);
        for (int i = 0; i < 6; i++) {
            // The names come in the 0xA2 frame; until then each button shows its number.
            circuitButtons[i].setText(DISTIData.isSendNameReceivedFlag()
                    ? DISTIData.getCircuitNameSettingString(i).trim() : "Circuit " + (i + 1));
        }
    }

    private void showLinkState(final String state) {
        // Views may only be touched on the main thread, and the callbacks that call this can run
        // on another.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                linkState = state;
                updateLabels();
            }
        });
    }

    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            String name = device.getName();
            // Devices that advertise no name are skipped. The first match wins, and stopping the
            // scan keeps later results from connecting a second time.
            if (name != null && name.startsWith(DEVICE_NAME_PREFIX)) {
                bleScanner.stopScan(this);
                showLinkState("Connecting to " + name);
                // autoConnect false asks for a direct connection now instead of waiting for the
                // device to appear.
                device.connectGatt(HomeActivity.this, false, gattCallback);
            }
        }
    };

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                bluetoothGatt = gatt;
                // Discovery is the next GATT step, and onServicesDiscovered continues the chain
                // from there.
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Lowered so a new HomeActivity scans again instead of reporting Connected.
                DISTIData.setBleReadyFlag(false);
                showLinkState("Disconnected");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERIAL_SERVICE_UUID);
            if (service == null) {
                Log.w(TAG, "No serial service on the controller");
                return;
            }
            BleGattCharacteristic = service.getCharacteristic(SERIAL_CHARACTERISTIC_UUID);
            // Turning on notification locally is not enough; the descriptor write below tells the
            // controller to send.
            gatt.setCharacteristicNotification(BleGattCharacteristic, true);
            BluetoothGattDescriptor descriptor = BleGattCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);
            // One GATT operation at a time: the link is ready once the descriptor is written.
            if (descriptor == null || !descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    || !gatt.writeDescriptor(descriptor)) {
                // If the descriptor is missing or its write cannot start, no onDescriptorWrite
                // will come, so the link is declared ready here.
                linkReady();
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Called whatever the status, so a failed descriptor write still moves on to the
            // version request.
            linkReady();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Index 3 holds the command byte in every frame this code builds or checks.
            byte[] frame = characteristic.getValue();
            SessionController.processInputData(frame);
            // The version answer frees the link: ask for the names and settings now, so that
            // the first circuit screen opens on them.
            if (frame.length >= 4 && frame[3] == CommandState.VERSIONREQCMD.getVal() && DISTIData.isSendNameFlag()) {
                writeCharacteristic(BleGattCharacteristic,
                        new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x05, CommandState.CKTNAMESREQCMD.getVal(), EOM});
                // Cleared so that later version answers do not repeat the names request.
                DISTIData.setSendNameFlag(false);
            }
            // Passing the current state back refreshes the labels, so names and version appear
            // once their frames are processed.
            showLinkState(linkState);
        }
    };

    /** Raises the ready flag and asks for the version; its answer brings the names request. */
    private void linkReady() {
        DISTIData.setBleReadyFlag(true);
        // Five bytes: the two sync bytes, 0x05, the command and EOM. The names request in
        // onCharacteristicChanged has the same shape.
        writeCharacteristic(BleGattCharacteristic,
                new byte[]{SYNC_BYTE_1, SYNC_BYTE_2, 0x05, CommandState.VERSIONREQCMD.getVal(), EOM});
        DISTIData.setVersionReqSentFlag(true);
        showLinkState("Connected");
    }

    /**
     * Starts one GATT write and does not wait for it. It needs a connection to have set
     * bluetoothGatt, and characteristic must not be null.
     */
    public static void writeCharacteristic(BluetoothGattCharacteristic characteristic, byte[] data) {
        characteristic.setValue(data);
        bluetoothGatt.writeCharacteristic(characteristic);
    }
}
