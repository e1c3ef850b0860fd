/*
 * Drives the users edit page of a connected admin session and checks each change both in the frame
 * written to the lock and in the list rows. The nick, password and keypad dialogs each write on
 * OK, and going back to the users list must show the new values.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Edit a user. */
@RunWith(RobolectricTestRunner.class)
public class EditUserTest {

    @Test
    public void editPageChangesNickPasswordAndKeypadOnTheLock() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;
        admin.openUsers();
        phone.tapRow(R.id.listView_Users_Data, 3);
        assertTrue(phone.shown(R.id.relativeLayout_Users_Edit));
        ListView rows = phone.view(R.id.listView_Users_Edit);
        assertEquals(7, rows.getCount());
        // Row 3 is Ann, whose name shows padded with spaces to six characters.
        assertEquals("Ann   ", admin.cell(R.id.listView_Users_Edit, 0, R.id.item_Line));

        phone.tapRow(rows, 1);
        EditText nick = phone.dialogView(R.id.editText_Users_Nick_Dialog_Name);
        // The field keeps 12 of the 14 typed characters.
        phone.type(nick, "Annabelle Lee!");
        assertEquals("Annabelle Le", nick.getText().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // 18 bytes: the six-character padded old name, then the 12-character new nick.
        byte[] nickFrame = admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME);
        assertEquals(18, nickFrame.length);
        assertEquals("Ann   Annabelle Le", new String(nickFrame));
        assertEquals("Annabelle Le", admin.cell(R.id.listView_Users_Edit, 1, R.id.item_Line));

        phone.tapRow(rows, 2);
        EditText password = phone.dialogView(R.id.editText_Users_Edit_Dialog_Password);
        // Three digits keep OK disabled; four enable it.
        phone.type(password, "111");
        assertFalse(phone.button(DialogInterface.BUTTON_POSITIVE).isEnabled());
        phone.type(password, "8642");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        byte[] update = admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE);
        // The first byte is 1, and bytes 7 to 18 hold the password and then the name, each padded
        // to six characters.
        assertEquals(1, update[0]);
        assertEquals("8642  Ann   ", new String(update, 7, 12));

        phone.tapRow(rows, 2);
        // 1111 is expected to clash with another user's password, so an error message shows.
        phone.type(phone.dialogView(R.id.editText_Users_Edit_Dialog_Password), "1111");
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("This password is already used.", ((TextView) phone.dialogView(android.R.id.message)).getText().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        // Counting after the rejection lets the next plain OK be checked to add exactly one
        // update.
        int updates = admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE).size();
        phone.tapRow(rows, 2);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        assertEquals(updates + 1, admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE).size());

        phone.tapRow(rows, 3);
        ((Switch) phone.dialogView(R.id.dialog_switch_users_edit_keypad_unlock)).setChecked(false);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        byte[] keypad = admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK);
        // Turning the keypad switch off writes the padded name followed by a single zero byte.
        assertArrayEquals("Ann   \0".getBytes(), keypad);
        assertEquals("Disable", admin.cell(R.id.listView_Users_Edit, 3, R.id.item_Line));

        phone.click(R.id.imageButton_users_edit_back);
        assertTrue(phone.shown(R.id.relativeLayout_Users));
        // Back on the users list, row 3 shows the new password and nick.
        assertEquals("8642", admin.cell(R.id.listView_Users_Data, 3, R.id.item_password));
        assertEquals("Annabelle Le", admin.cell(R.id.listView_Users_Data, 3, R.id.item_nick));
    }
}
