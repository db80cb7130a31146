package valdazo.com.neutrinocockpit;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs the app under Robolectric: every test starts from a fresh DISTIData (its statics live as
 * long as the sandbox), and every screen it opened is paused at the end, which stops its timer.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    /**
     * The starting values seen by the first test, shared by every later test in the sandbox.
     */
    private static Map<Field, Object> freshState;
    private final List<ActivityController<?>> opened = new ArrayList<>();
    protected DistiControllerStandIn disti;

    @Before
    public void freshState() throws Exception {
        if (freshState == null) {
            freshState = new HashMap<>();
            for (Class<?> c : new Class<?>[]{DISTIData.class, SessionController.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (!Modifier.isStatic(f.getModifiers())) continue;
                    f.setAccessible(true);
                    Object v = f.get(null);
                    // Arrays are deep-copied so that writes made during tests cannot change the
                    // snapshot.
                    if (v != null && v.getClass().isArray()) {
                        freshState.put(f, copy(v));
                    } else if (!Modifier.isFinal(f.getModifiers()) && (f.getType().isPrimitive() || v instanceof String)) {
                        freshState.put(f, v);
                    }
                }
            }
        }
        for (Map.Entry<Field, Object> e : freshState.entrySet()) {
            Object v = e.getValue();
            // A final array cannot be reassigned, so its elements are copied back into the live
            // array in place, and code holding that array sees the reset too.
            if (v.getClass().isArray()) {
                Object now = e.getKey().get(null);
                for (int i = 0; i < Array.getLength(v); i++) Array.set(now, i, copy(Array.get(v, i)));
            } else {
                e.getKey().set(null, v);
            }
        }
    }

    /**
     * Recursive: nested arrays get their own copies, and anything else, null included, is returned
     * as is.
     */
    private static Object copy(Object v) {
        if (v == null || !v.getClass().isArray()) return v;
        Object c = Array.newInstance(v.getClass().getComponentType(), Array.getLength(v));
        for (int i = 0; i < Array.getLength(v); i++) Array.set(c, i, copy(Array.get(v, i)));
        return c;
    }

    @After
    public void closeScreens() {
        for (ActivityController<?> c : opened) c.pause();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() runs create, start and resume, and idle then runs the work posted to the main
        // looper.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        idle();
        return c.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(RuntimeEnvironment.getApplication(), type));
    }

    /** Switches Bluetooth on, powers the stand-in controller on and opens the home screen, which connects. */
    protected HomeActivity connect() {
        BluetoothAdapter adapter = ((BluetoothManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        disti = new DistiControllerStandIn();
        disti.powerOn(adapter);
        HomeActivity home = open(HomeActivity.class);
        assertTrue(DISTIData.isVersionReceivedFlag());
        return home;
    }

    /** Connects, and picks the circuit as its home button does. */
    protected HomeActivity connect(int circuit) {
        HomeActivity home = connect();
        DISTIData.setSwitchState(circuit);
        return home;
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the 333 ms timer tick, and the controller answer, until the condition holds. */
    protected static void tickUntil(BooleanSupplier condition) {
        // Waits on real time for up to 15 s, checking before each 40 ms sleep, so a condition that
        // is already true returns at once.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(40);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            idle();
        }
    }

    /** True once the app has written a frame with this command byte since frame number from. */
    protected boolean sent(int command, int from) {
        for (int i = from; i < disti.received.size(); i++) {
            // The & 0xFF compares the byte unsigned, so command 0xA2 matches a stored byte of -94.
            if ((disti.received.get(i)[3] & 0xFF) == command) return true;
        }
        return false;
    }

    protected byte[] lastSent(int command) {
        for (int i = disti.received.size() - 1; i >= 0; i--) {
            if ((disti.received.get(i)[3] & 0xFF) == command) return disti.received.get(i);
        }
        // null when no frame with that command has been received.
        return null;
    }
}
