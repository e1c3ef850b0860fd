/*
 * Robolectric tests of how MainActivity starts: with a device table file it cannot read, with
 * Bluetooth off, and with permissions missing. Each test builds a Phone helper, which sets up the
 * conditions, and then starts the activity through it. Assertions then check the pages shown, the
 * dialogs or intents raised, and whether the activity finishes.
 */
package tw.com.telraro.netbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void startShowsVersionThenMainPageAndSavesADefaultTableOverABadOne() throws Exception {
        Phone phone = Phone.ready();
        File table = new File(phone.app.getFilesDir(), "NET_BOX.dev");
        try (FileOutputStream out = new FileOutputStream(table)) {
            out.write("not a devices table".getBytes());
        }

        phone.start();

        assertEquals("V1.00 Build:1", phone.splashText);
        assertTrue(phone.shown(R.id.relativeLayout_Main));
        // Only the main page may be visible; every other page layout must stay hidden after start.
        for (int page : new int[]{R.id.relativeLayout_Setup, R.id.relativeLayout_Users, R.id.relativeLayout_Users_Edit,
                R.id.relativeLayout_History, R.id.relativeLayout_Devices})
            assertFalse(phone.shown(page));
        assertEquals("10", phone.text(R.id.textView_range_value));
        // The service is fetched by field name, so renaming mBluetoothLeService in MainActivity
        // breaks this test without a compile error.
        RBLService service = Phone.field(MainActivity.class, "mBluetoothLeService");
        assertNotNull(Phone.field(service, "mBluetoothAdapter"));
        NKI_E1K_DEVICES_DATA saved = phone.table();
        assertEquals("NET_BOX_DEV", saved.mark);
        assertTrue(saved.deviceArrayList.isEmpty());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndCancellingClosesTheApp() {
        // Permissions are granted but Bluetooth is not switched on, unlike the next test, so the
        // app should ask to enable Bluetooth.
        Phone phone = new Phone().grantPermissions();
        MainActivity main = phone.start();

        Intent request = shadowOf(main).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.getAction());
        // Cancelling the enable request must finish the activity.
        shadowOf(main).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void missingPermissionsAreAskedForThenRestartOrClose() {
        // Bluetooth is on but no permissions are granted, so the app asks for three permissions.
        Phone phone = new Phone().bluetoothOn();
        MainActivity main = phone.start();
        String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
        assertEquals(3, asked.length);

        int ok = PackageManager.PERMISSION_GRANTED;
        // The answer goes back under request code 3; when all three are granted, the app restarts
        // through LoadingActivity.
        main.onRequestPermissionsResult(3, asked, new int[]{ok, ok, ok});
        Intent restart = shadowOf(main).getNextStartedActivity();
        // Started intents with no component are skipped until the explicit restart intent turns
        // up.
        while (restart != null && restart.getComponent() == null)
            restart = shadowOf(main).getNextStartedActivity();
        assertEquals(LoadingActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(main.isFinishing());

        // A single denial among the three must close the app.
        main.onRequestPermissionsResult(3, asked, new int[]{ok, PackageManager.PERMISSION_DENIED, ok});
        assertTrue(main.isFinishing());
    }
}
