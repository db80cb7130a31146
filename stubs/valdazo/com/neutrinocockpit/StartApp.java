/*
 * START COMMAND, not part of the app: it plays the host. Under Robolectric it creates the
 * application (SessionController, from the manifest), switches Bluetooth on, powers the stand-in
 * controller on and starts the launcher, HomeActivity, which scans, connects and gets the
 * version and the circuit names. It prints what the home screen shows, and ends. Run it with
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package valdazo.com.neutrinocockpit;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        new DistiControllerStandIn().powerOn(adapter);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("Home screen of " + RuntimeEnvironment.getApplication().getClass().getSimpleName());
        System.out.println("  link:    " + ((TextView) home.findViewById(R.id.linkTextView)).getText());
        System.out.println("  version: " + DISTIData.getDISTIVersion());
        int[] ids = {R.id.circuit1Button, R.id.circuit2Button, R.id.circuit3Button,
                R.id.circuit4Button, R.id.circuit5Button, R.id.circuit6Button};
        for (int id : ids) {
            System.out.println("  button:  " + ((Button) home.findViewById(id)).getText());
        }
    }
}
