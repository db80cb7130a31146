/*
 * STAND-IN, not part of the app: it plays the DISTI six-circuit power controller (a device) over
 * Robolectric's Bluetooth LE shadows, for the tests and the start command. It advertises as
 * "DISTI", offers the serial service, applies every set frame that the app writes and answers
 * every request from its own state, in the frame layouts that SessionController.processInputData
 * decodes. Answers come later on the main looper, as a device's notifications would.
 */
package valdazo.com.neutrinocockpit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

public class DistiControllerStandIn {

    private static final String NAME = "DISTI-6";
    private static final String ADDRESS = "00:16:A4:0D:15:71";
    private static final UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // State of the six circuits
    private final byte[][] names = new byte[6][16];
    private final byte[] levels = new byte[6];
    private final short[] limits = new short[6];
    private final byte[] delays = new byte[6];
    private final short[] setPoints = new short[6];
    private final byte[] relays = new byte[6];
    private int memFlags;   // bits 0-5 memory, 6 24-hour clock, 7 metric temperature
    private int pwmFlags;   // bits 0-5 PWM, 6 elevation in metres, 7 miles per hour
    private final short alarmBCD = 0x1180;
    private final double batteryVolts = 12.6;
    private double temperatureC = 21.5;
    private int faultBits;
    private boolean switchedAtController;
    private final String version = "1.76";

    /** Every frame the app has written, in order. */
    public final List<byte[]> received = new ArrayList<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic characteristic;
    private BluetoothGattCallback appCallback;

    public DistiControllerStandIn() {
        String[] factoryNames = {"Headlights", "Light bar", "Winch", "Compressor", "Fridge", "Radio"};
        for (int i = 0; i < 6; i++) {
            Arrays.fill(names[i], (byte) ' ');
            byte[] name = factoryNames[i].getBytes(StandardCharsets.US_ASCII);
            System.arraycopy(name, 0, names[i], 0, name.length);
            limits[i] = CircuitBreakerSetActivity.currentValuesBCD[i == 1 ? 20 : 24];   // 10.00 A, 8.00 A
        }
    }

    /** Switches the controller on: it is in range and advertising before the app scans. */
    public void powerOn(BluetoothAdapter adapter) {
        BluetoothDevice device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, -60, SystemClock.elapsedRealtimeNanos()));
    }

    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadowGatt = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(HomeActivity.SERIAL_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        characteristic = new BluetoothGattCharacteristic(HomeActivity.SERIAL_CHARACTERISTIC_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        characteristic.addDescriptor(new BluetoothGattDescriptor(CCC_DESCRIPTOR_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(characteristic);
        shadowGatt.addDiscoverableService(service);
        shadowGatt.allowCharacteristicNotification(characteristic);

        // The shadow ends each write of the app in onCharacteristicWrite: that is where the
        // controller reads the frame. Everything else goes on to the app.
        appCallback = shadowGatt.getGattCallback();
        shadowGatt.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                appCallback.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                receive(c.getValue().clone());
            }
        });
        handler.post(() -> shadowOf(gatt).notifyConnection(ADDRESS));
    }

    // What the controller measures or does by itself

    public void setTemperature(double celsius) { temperatureC = celsius; }

    /** Fault bits as the status frame carries them: two per circuit, bits 12-13 the battery. */
    public void setFaultBits(int bits) { faultBits = bits; }

    /** A level switched at the controller; the next status asks the app to read the levels again. */
    public void switchLevel(int circuit, int level) {
        levels[circuit - 1] = (byte) level;
        switchedAtController = true;
    }

    private void receive(byte[] frame) {
        received.add(frame);
        if (frame.length < 5 || frame[0] != SessionController.SYNC_BYTE_1 || frame[1] != SessionController.SYNC_BYTE_2) {
            return;
        }
        int command = frame[3] & 0xFF;
        if (command >= 0xC0 && command <= 0xC5) {               // PnVSET: level
            levels[command - 0xC0] = frame[4];
        } else if (command >= 0xC8 && command <= 0xCD) {        // PnCSET: current limit, BCD
            limits[command - 0xC8] = (short) (((frame[4] & 0xFF) << 8) | (frame[5] & 0xFF));
            if (limits[command - 0xC8] == 0) levels[command - 0xC8] = 0;
        } else if (command >= 0xB8 && command <= 0xBD) {        // PnTSET: delay index
            delays[command - 0xB8] = frame[4];
        } else if (command >= 0xB0 && command <= 0xB5) {        // CKTnNAMEUPDATE: 16 name bytes
            System.arraycopy(frame, 4, names[command - 0xB0], 0, 16);
        } else {
            switch (command) {
                case 0xA3: memFlags = frame[4] & 0xFF; break;
                case 0xA5: pwmFlags = frame[4] & 0xFF; break;
                case 0xA8:
                    for (int i = 0; i < 6; i++) {
                        setPoints[i] = (short) (((frame[4 + 2 * i] & 0xFF) << 8) | (frame[5 + 2 * i] & 0xFF));
                    }
                    break;
                case 0xB6: System.arraycopy(frame, 4, relays, 0, 6); break;
                case 0xA0: answer(0xA0, levels); break;
                case 0xA1: answer(0xA1, status()); break;
                case 0xA2: answer(0xA2, namesAndSettings()); break;
                case 0xA7: answer(0xA7, version.getBytes(StandardCharsets.US_ASCII)); break;
                case 0xA9: answer(0xA9, setPointBytes()); break;
                case 0xB7: answer(0xB7, relays); break;
                default:
            }
        }
    }

    private byte[] status() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(String.format(Locale.US, "%5.2fV", batteryVolts).getBytes(StandardCharsets.US_ASCII));
        out.write(' ');
        boolean metric = (memFlags & 0x80) != 0;
        double temperature = metric ? temperatureC : temperatureC * 9 / 5 + 32;
        out.writeBytes(String.format(Locale.US, "%8.1f %s", temperature, metric ? "C" : "F").getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < 6; i++) {
            // The load draws the circuit's level, as a share of its current limit.
            double amps = DISTIData.getBreakerVal(CircuitBreakerSetActivity.getBreakerValBCDindex(limits[i])) * levels[i] / 100;
            out.writeBytes(String.format(Locale.US, "%5.2fA,", amps).getBytes(StandardCharsets.US_ASCII));
        }
        int faults = faultBits;
        if (switchedAtController) faults |= 0x8000;
        switchedAtController = false;
        out.write(faults >> 8);
        out.write(faults);
        return out.toByteArray();
    }

    private byte[] namesAndSettings() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < 6; i++) {
            out.writeBytes(names[i]);
            out.write(levels[i]);
            out.write(limits[i] >> 8);
            out.write(limits[i]);
            out.write(delays[i]);
        }
        out.write(memFlags);
        out.write(pwmFlags);
        out.write(alarmBCD >> 8);
        out.write(alarmBCD);
        return out.toByteArray();
    }

    private byte[] setPointBytes() {
        byte[] bytes = new byte[12];
        for (int i = 0; i < 6; i++) {
            bytes[2 * i] = (byte) (setPoints[i] >> 8);
            bytes[2 * i + 1] = (byte) setPoints[i];
        }
        return bytes;
    }

    /** Sends {sync, sync, total length, command, payload, EOM} as a notification. */
    private void answer(int command, byte[] payload) {
        final byte[] frame = new byte[payload.length + 5];
        frame[0] = SessionController.SYNC_BYTE_1;
        frame[1] = SessionController.SYNC_BYTE_2;
        frame[2] = (byte) frame.length;
        frame[3] = (byte) command;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        frame[frame.length - 1] = SessionController.EOM;
        handler.post(() -> {
            characteristic.setValue(frame);
            appCallback.onCharacteristicChanged(gatt, characteristic);
        });
    }
}
