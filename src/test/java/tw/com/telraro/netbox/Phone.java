package tw.com.telraro.netbox;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of a run (the phone Robolectric stands in for) and a person's hands on it: it
 * readies Bluetooth, the BLE feature, the permissions and the RBLService binding, starts the app
 * from its launcher, keeps the main looper and its clock going with real time, and taps, types and
 * presses dialog buttons.
 */
public class Phone {
    public final Application app = RuntimeEnvironment.getApplication();
    public ActivityController<MainActivity> controller;
    public MainActivity main;
    public String splashText;

    public Phone() {
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, RBLService.class),
                Robolectric.buildService(RBLService.class).create().get().onBind(null));
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5ca1ab1e0ddba11");
    }

    public Phone bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        return this;
    }

    public Phone grantPermissions() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        return this;
    }

    /** A phone with Bluetooth on and the app's permissions granted. */
    public static Phone ready() {
        return new Phone().bluetoothOn().grantPermissions();
    }

    /** Puts the locks in range, starts the app and waits until it names the first (the strongest). */
    public MainActivity startNear(E1kLock... locks) {
        for (E1kLock lock : locks)
            lock.advertise();
        start();
        assertTrue(until(() -> text(R.id.textView_closest_device_name).equals(locks[0].name), 5000));
        return main;
    }

    /** Opens the devices page from the enroll button and waits for its rows. */
    public ListView devicesPage(int rows) {
        click(R.id.imageButton_enroll);
        ListView list = view(R.id.listView_Devices_Data);
        assertTrue(until(() -> list.getCount() == rows, 3000));
        return list;
    }

    /** Launches the splash, follows its intent to MainActivity and lets it settle. */
    public MainActivity start() {
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        splashText = ((TextView) splash.findViewById(R.id.textView_Version)).getText().toString();
        // A phone has its framework classes loaded before the app starts; Robolectric loads them on
        // first use, which can hold the main thread longer than a scanned lock stays listed, so the
        // dialog classes are loaded here once.
        new android.support.v7.app.AlertDialog.Builder(splash).setItems(new String[]{"-"}, null)
                .setView(R.layout.users_name_password_dialog).setPositiveButton("-", null).show().dismiss();
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        Intent next = shadowOf(splash).getNextStartedActivity();
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        run(300);
        return main;
    }

    /** Lets ms of real time pass, the main looper's clock moving with it. */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 20) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
            ShadowLooper.idleMainLooper(20, MILLISECONDS);
        }
    }

    /** Runs until the condition holds; false when timeoutMs passed first. */
    public boolean until(BooleanSupplier condition, long timeoutMs) {
        for (long t = 0; t < timeoutMs; t += 100) {
            if (condition.getAsBoolean())
                return true;
            run(100);
        }
        return condition.getAsBoolean();
    }

    /**
     * Like until, but checks after every single main-looper task, so a state that one task sets and
     * a later one clears is still seen.
     */
    public boolean untilAnyTask(BooleanSupplier condition, long timeoutMs) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (long end = System.currentTimeMillis() + timeoutMs; System.currentTimeMillis() < end; ) {
            if (looper.isIdle()) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
                ShadowSystemClock.advanceBy(5, MILLISECONDS);
            } else {
                looper.runOneTask();
            }
            if (condition.getAsBoolean())
                return true;
        }
        return false;
    }

    /** Writes the devices table NET_BOX.dev as the app keeps it. */
    public void saveTable(NKI_E1K_DEVICES_DATA table) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(app.getFilesDir(), "NET_BOX.dev")))) {
            out.writeObject(table);
        }
    }

    /** Reads the devices table NET_BOX.dev. */
    public NKI_E1K_DEVICES_DATA table() throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(new File(app.getFilesDir(), "NET_BOX.dev")))) {
            return (NKI_E1K_DEVICES_DATA) in.readObject();
        }
    }

    /** The drawable resource an ImageView shows. */
    public static int image(View imageView) {
        return shadowOf(((android.widget.ImageView) imageView).getDrawable()).getCreatedFromResId();
    }

    public <T extends View> T view(int id) {
        return main.findViewById(id);
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    public boolean shown(int id) {
        return view(id).getVisibility() == View.VISIBLE;
    }

    public void click(int id) {
        view(id).performClick();
        run(100);
    }

    public void tapRow(int listId, int position) {
        tapRow((ListView) view(listId), position);
    }

    public void tapRow(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        run(100);
    }

    public void longPressRow(int listId, int position) {
        ListView list = view(listId);
        AdapterView.OnItemLongClickListener listener = list.getOnItemLongClickListener();
        listener.onItemLongClick(list, list.getAdapter().getView(position, null, list), position, list.getItemIdAtPosition(position));
        run(100);
    }

    public Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public <T extends View> T dialogView(int id) {
        return dialog().findViewById(id);
    }

    public void type(EditText field, String text) {
        field.setText(text);
        run(50);
    }

    /** The dialog's button (DialogInterface.BUTTON_*), of either AlertDialog kind. */
    public View button(int which) {
        Dialog d = dialog();
        if (d instanceof android.support.v7.app.AlertDialog)
            return ((android.support.v7.app.AlertDialog) d).getButton(which);
        return ((android.app.AlertDialog) d).getButton(which);
    }

    public void press(int which) {
        button(which).performClick();
        run(100);
    }

    /** Picks row i of a list dialog (setItems or a dialog holding a ListView). */
    public void pick(int position) {
        Dialog d = dialog();
        ListView list = d instanceof android.support.v7.app.AlertDialog
                ? ((android.support.v7.app.AlertDialog) d).getListView() : null;
        if (list == null || list.getAdapter() == null)
            list = findList(d.getWindow().getDecorView());
        tapRow(list, position);
    }

    private static ListView findList(View v) {
        if (v instanceof ListView)
            return (ListView) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                ListView l = findList(g.getChildAt(i));
                if (l != null)
                    return l;
            }
        }
        return null;
    }

    /** Calls one of the app's private methods by its name, for the rules the jobs rest on. */
    public static Object call(Object owner, String name, Object... args) {
        for (java.lang.reflect.Method m : owner.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                try {
                    return m.invoke(owner, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** Reads one of the app's private fields, for what the screen does not show. */
    @SuppressWarnings("unchecked")
    public static <T> T field(Object owner, String name) {
        try {
            Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner instanceof Class ? null : owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
