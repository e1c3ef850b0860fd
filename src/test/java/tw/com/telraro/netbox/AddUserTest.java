/*
 * Walks the add user dialog: a duplicate name or password is refused with a message and no frame,
 * a three-digit password keeps OK disabled, and an accepted user is sent as a USERS_MANAGE frame
 * and appended to the list. The new user's password is then edited to check the update frame.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Add a user. */
@RunWith(RobolectricTestRunner.class)
public class AddUserTest {

    @Test
    public void addRefusesDuplicatesThenSendsTheNewUser() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;
        admin.openUsers();

        // "ann" collides with the loaded Ann, so the name check matches regardless of case.
        add(phone, "ann", "9999");
        assertEquals("This name is already used.", message(phone));
        // Dan is a new name, but 2468 is Ann's password.
        add(phone, "Dan", "2468");
        assertEquals("This password is already used.", message(phone));
        // Neither refusal wrote anything to the lock.
        assertNull(admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE));

        phone.tapRow(R.id.listView_Users_Data, 0);
        EditText name = phone.dialogView(R.id.editText_Users_Add_Dialog_Name);
        EditText password = phone.dialogView(R.id.editText_Users_Add_Dialog_Password);
        phone.type(name, "Dan");
        phone.type(password, "135");
        // Three digits keep OK disabled; four enable it.
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(password, "1357");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();

        byte[] frame = admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE);
        // 19 bytes: op byte 0 for add, six bytes at 1..6, then password and name each padded to
        // six characters at 7..18.
        assertEquals(19, frame.length);
        assertEquals(0, frame[0]);
        assertEquals("1357  Dan   ", new String(frame, 7, 12));
        ListView list = phone.view(R.id.listView_Users_Data);
        assertEquals("Dan", admin.cell(R.id.listView_Users_Data, list.getCount() - 1, R.id.item_name));

        phone.tapRow(list, list.getCount() - 1);
        phone.tapRow(R.id.listView_Users_Edit, 2);
        phone.type(phone.dialogView(R.id.editText_Users_Edit_Dialog_Password), "7531");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        frame = admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE);
        // An edit sends op 1 with bytes 1..6 zero, then the new password with the same padded
        // name.
        assertEquals(1, frame[0]);
        assertArrayEquals(new byte[6], Arrays.copyOfRange(frame, 1, 7));
        assertEquals("7531  Dan   ", new String(frame, 7, 12));
    }

    /**
     * OK must be enabled for both refused inputs; the refusal itself comes as a separate alert
     * read by message.
     */
    private static void add(Phone phone, String name, String password) {
        phone.click(R.id.button_Users_Add);
        phone.type(phone.dialogView(R.id.editText_Users_Add_Dialog_Name), name);
        phone.type(phone.dialogView(R.id.editText_Users_Add_Dialog_Password), password);
        assertTrue(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.press(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Reads the alert text, then dismisses it so the next add starts from the users page.
     */
    private static String message(Phone phone) {
        String text = ((TextView) phone.dialogView(android.R.id.message)).getText().toString();
        phone.press(DialogInterface.BUTTON_POSITIVE);
        return text;
    }
}
