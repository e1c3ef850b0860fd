/*
 * Checks the admin connect path. Opening settings and picking a lock connects to it, writes an
 * identify and the current time, then reads config, name and firmware and lists nine setup rows
 * built from them. Leaving setup disconnects, and opening settings again lists the lock by name
 * and address.
 */
package tw.com.telraro.netbox;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Admin connect. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    @Test
    public void adminConnectIdentifiesReadsTheLockAndListsItsSettings() {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("FRONT", "C0:FF:EE:00:00:01", -60).config(true, 1, 300, 0xE, 3)
                .deviceName("FRONT DOOR").firmware(2, 7);
        phone.startNear(lock, new E1kLock("BACK", "C0:FF:EE:00:00:02", -70));

        phone.click(R.id.imageButton_setting);
        phone.pick(0);
        assertTrue(phone.shown(R.id.relativeLayout_Setup));
        // The progress bar shows while the lock's values are still being read.
        assertTrue(phone.shown(R.id.progressBar_Setup));
        ListView rows = phone.view(R.id.listView_Setup);
        // Firmware (2, 7) is shown as V2.07: the major number, a dot and a two-digit minor.
        assertTrue(phone.until(() -> phone.shown(R.id.listView_Setup) && Phone.field(phone.main, "mDevice_FW_Version").equals("V2.07"), 5000));

        byte[] identify = lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY);
        assertEquals(14, identify.length);
        assertEquals(0x11, identify[13]);
        byte[] now = lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_DATETIME);
        assertEquals(7, now.length);
        // The year fills the first two bytes, low byte first.
        assertEquals(Calendar.getInstance().get(Calendar.YEAR), (now[0] & 0xff) | (now[1] & 0xff) << 8);
        assertEquals(9, rows.getCount());
        // Rows 3 to 6 come from the lock config: door sensor on, lock type 1 shown as Always Open,
        // a delay of 300 seconds, and IR on.
        String[] lines = {"FRONT DOOR", "Add, edit or delete users", "Show the door history", "Enable", "Always Open",
                "300 seconds", "Enable", "Save the device settings and users to a file",
                "Write the saved settings and users back to the device"};
        for (int i = 0; i < 9; i++)
            assertEquals(lines[i], ((TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.item_Line)).getText().toString());

        int sent = lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_DATETIME).size();
        // While connected, the app sends the time again within 20000 ms.
        assertTrue(phone.until(() -> lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_DATETIME).size() > sent, 20000));

        phone.click(R.id.imageButton_setup_back);
        assertTrue(phone.until(() -> !(Boolean) Phone.field(phone.main, "isBLE_Connected"), 5000));
        phone.click(R.id.imageButton_setting);
        NKI_Scan_Items_Data found = Phone.field(phone.main, "mNkiScanItemData_FullRange");
        assertEquals("FRONT", found.scanItems.get(0).dev_name);
        assertEquals(lock.address, found.scanItems.get(0).dev_addr);
    }
}
