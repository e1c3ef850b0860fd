/*
 * Enrolls the phone with a nearby lock from the devices page. It checks the enroll frame, the link
 * closing afterwards, and the table file marking the lock enrolled, shown as a filled star.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Enroll a user on a lock. */
@RunWith(RobolectricTestRunner.class)
public class EnrollUserTest {

    @Test
    public void enrollWritesUserEnrollAndStoresTheLockAsEnrolled() throws Exception {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60);
        phone.startNear(lock);
        ListView list = phone.devicesPage(1);

        phone.tapRow(list, 0);
        phone.dialogView(R.id.dialog_button_devices_select_enroll_user).performClick();
        phone.run(100);
        EditText name = phone.dialogView(R.id.editText_Users_Add_Dialog_Name);
        EditText password = phone.dialogView(R.id.editText_Users_Add_Dialog_Password);
        // OK stays disabled until a name is given and the password reaches four digits.
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(name, "Bob");
        phone.type(password, "123");
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(password, "1234");
        assertTrue(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(phone.until(() -> lock.lastWrite(RBLService.UUID_BLE_E1K_USER_ENROLL) != null, 5000));
        byte[] enroll = lock.lastWrite(RBLService.UUID_BLE_E1K_USER_ENROLL);
        // 18 bytes: six taken from the saved device uuid from character 24 on, then the password
        // and the name, each padded to six.
        assertEquals(18, enroll.length);
        String uuid = phone.app.getSharedPreferences("device_uuid", 0).getString("uuid", "");
        assertArrayEquals(MainActivity.hexStringToByteArray(uuid.substring(24)), Arrays.copyOfRange(enroll, 0, 6));
        assertEquals("1234  Bob   ", new String(enroll, 6, 12));
        // The link is expected to close after the enroll write.
        assertTrue(phone.until(() -> !((Boolean) Phone.field(phone.main, "isBLE_Connected")), 5000));

        NKI_E1K_DEVICES_DATA saved = phone.table();
        assertTrue(saved.check_device_exist_and_enrolled_by_addr(lock.address));
        // After the enroll button is clicked again, row 0 must show the filled star.
        phone.click(R.id.imageButton_enroll);
        assertEquals(android.R.drawable.btn_star_big_on,
                Phone.image(list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon_enroll_state)));
    }
}
