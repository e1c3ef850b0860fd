/*
 * Checks the setup dialogs on a connected lock: each one writes the matching characteristic, and
 * the setup list then shows the new value. Config writes are seven bytes: door sensor, lock type,
 * delay low and high bytes, key low and high bytes, and the IR byte. The edits build on each
 * other, so later expected arrays carry the values set by earlier steps.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Edit settings. */
@RunWith(RobolectricTestRunner.class)
public class SettingsEditTest {

    @Test
    public void settingDialogsWriteTheLockAndTheListShowsTheNewValues() {
        Admin admin = new Admin().connect();
        Phone phone = admin.phone;
        E1kLock lock = admin.lock;

        phone.tapRow(R.id.listView_Setup, 0);
        EditText name = phone.dialogView(R.id.editText_Setup_Device_Name_Dialog_Name);
        phone.type(name, "A VERY LONG DOOR NAME");
        // The field is cut to 16 characters, and "A VERY LONG DOOR" is the first 16 of the typed
        // text.
        assertEquals("A VERY LONG DOOR", name.getText().toString());
        phone.type(name, "BACK DOOR");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        byte[] written = lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME);
        // A name write is a length byte (9 for "BACK DOOR") followed by the name padded with
        // spaces to 16 bytes.
        assertEquals(17, written.length);
        assertEquals(9, written[0]);
        assertEquals("BACK DOOR       ", new String(written, 1, 16));
        assertEquals("BACK DOOR", admin.row(0));

        phone.tapRow(R.id.listView_Setup, 3);
        ((Switch) phone.dialogView(R.id.dialog_switch_door_sensor)).setChecked(true);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // Turning the door sensor on sets only the first byte to 1.
        assertArrayEquals(new byte[]{1, 0, 5, 0, 0xE, 0, 0}, lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_CONFIG));
        assertEquals("Enable", admin.row(3));

        phone.tapRow(R.id.listView_Setup, 4);
        ((RadioButton) phone.dialogView(R.id.dialog_radioButton_setup_lock_type_always_closed)).setChecked(true);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // The always-closed choice is sent as lock type 2.
        assertEquals(2, lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_CONFIG)[1]);
        assertEquals("Always Closed", admin.row(4));

        phone.tapRow(R.id.listView_Setup, 5);
        EditText delay = phone.dialogView(R.id.editText_dialog_DoorDelay);
        phone.type(delay, "0");
        // The delay must be 1 to 1800: 0 and 1801 disable the confirm button, and 1800 enables it.
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(delay, "1801");
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(delay, "1800");
        assertTrue(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        byte[] config = lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_CONFIG);
        assertEquals(1800, (config[2] & 0xff) | (config[3] & 0xff) << 8);
        assertEquals("1800 seconds", admin.row(5));

        phone.tapRow(R.id.listView_Setup, 6);
        ((Switch) phone.dialogView(R.id.dialog_switch_ir_sensor)).setChecked(true);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // Every earlier edit is still there: door sensor 1, lock type 2, delay 0x0708, which is 8
        // + 7 × 256 = 1800, and 3 in the last byte now that the IR sensor is on.
        assertArrayEquals(new byte[]{1, 2, 0x08, 0x07, 0xE, 0, 3}, lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_CONFIG));
        assertEquals("Enable", admin.row(6));

        int synced = lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_DATETIME).size();
        phone.click(R.id.button_setup_SyncDateTime);
        admin.settle();
        // The sync button must add at least one datetime write.
        assertTrue(lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_DATETIME).size() > synced);
    }
}
