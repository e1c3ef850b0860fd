/*
 * Deletes Bob from the edit page after the confirm dialog and checks the delete frame sent to the
 * lock and the refreshed users list.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Delete a user. */
@RunWith(RobolectricTestRunner.class)
public class DeleteUserTest {

    @Test
    public void deleteConfirmsThenRemovesTheUserOnTheLockAndInTheList() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;
        admin.openUsers();
        // Row 4 is Bob, after the add row, header, ADMIN. and Ann.
        phone.tapRow(R.id.listView_Users_Data, 4);

        phone.tapRow(R.id.listView_Users_Edit, 6);
        assertEquals("Bob   ", ((TextView) phone.dialogView(R.id.dialog_textView_users_edit_delete_name_value)).getText().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();

        // Op 2, six zero bytes, six spaces where the password goes, then Bob's id padded to six
        // characters.
        assertArrayEquals(new byte[]{2, 0, 0, 0, 0, 0, 0, ' ', ' ', ' ', ' ', ' ', ' ', 'B', 'o', 'b', ' ', ' ', ' '},
                admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE));
        assertTrue(phone.shown(R.id.relativeLayout_Users));
        ListView list = phone.view(R.id.listView_Users_Data);
        // Six rows before the delete, five after; Cat moves up into row 4.
        assertEquals(5, list.getCount());
        assertEquals("Cat   ", admin.cell(R.id.listView_Users_Data, 4, R.id.item_name));
    }
}
