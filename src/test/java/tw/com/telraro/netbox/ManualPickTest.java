/*
 * Checks picking a lock by hand: tapping the name on the main screen opens a list of an auto row
 * and the scanned locks. A picked lock is named in yellow and is the one the open button
 * identifies with, and the auto row brings back the strongest lock in white.
 */
package tw.com.telraro.netbox;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Pick a lock by hand. */
@RunWith(RobolectricTestRunner.class)
public class ManualPickTest {

    @Test
    public void aPickedLockIsShownInYellowAndOpenedUntilAutoIsPicked() {
        Phone phone = Phone.ready();
        E1kLock near = new E1kLock("NEAR", "C0:FF:EE:00:00:01", -55);
        E1kLock far = new E1kLock("FAR", "C0:FF:EE:00:00:02", -85);
        phone.startNear(near, far);

        phone.click(R.id.textView_closest_device_name);
        ListView rows = phone.dialogView(R.id.listView_devices_manual_select);
        // Row 0 is Scanning (AUTO), then the locks strongest first, so FAR at -85 is row 2.
        assertEquals(3, rows.getCount());
        assertEquals("Scanning (AUTO)", ((TextView) rows.getAdapter().getView(0, null, rows)
                .findViewById(R.id.item_dev_name)).getText().toString());
        assertEquals("FAR", ((DevicesItem) rows.getItemAtPosition(2)).getDev_name());
        phone.tapRow(rows, 2);
        TextView name = phone.view(R.id.textView_closest_device_name);
        assertTrue(phone.until(() -> name.getText().toString().equals("FAR"), 3000));
        assertEquals(Color.YELLOW, name.getCurrentTextColor());

        phone.run(600);
        phone.click(R.id.imageButton_open);
        assertTrue(phone.until(() -> far.lastWrite(RBLService.UUID_BLE_E1K_USER_IDENTIFY) != null, 5000));
        // Only the picked lock receives the identify write, though the near one is stronger.
        assertNull(near.lastWrite(RBLService.UUID_BLE_E1K_USER_IDENTIFY));

        phone.run(1000);
        phone.click(R.id.textView_closest_device_name);
        // Row 0 hands selection back to the scan, which names NEAR again.
        phone.tapRow((ListView) phone.dialogView(R.id.listView_devices_manual_select), 0);
        assertTrue(phone.until(() -> name.getText().toString().equals("NEAR"), 3000));
        assertEquals(Color.WHITE, name.getCurrentTextColor());
    }
}
