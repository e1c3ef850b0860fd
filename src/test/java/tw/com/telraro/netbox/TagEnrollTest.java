/*
 * Enrols a tag for a user from the users edit page against the simulated E1kLock, then removes it.
 * The test checks the frames written to the TAG_MANAGE characteristic: op 1 on enrol, op 2 from
 * the neutral button and op 3 from the negative button. It also checks the MAC the app shows for
 * the enrolled tag.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Tag enroll. */
@RunWith(RobolectricTestRunner.class)
public class TagEnrollTest {

    /**
     * The user name "Ann" padded with spaces to six bytes, the width names have in the lock's
     * records.
     */
    private static final byte[] ANN = {'A', 'n', 'n', ' ', ' ', ' '};

    @Test
    public void enrollPollsUntilTheLockReportsATagThenDeleteAndCancelAreSent() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;
        admin.openUsers();
        // With the users that withUsers gives, row 3 of the list is Ann, as UsersListTest's
        // expected rows show.
        phone.tapRow(R.id.listView_Users_Data, 3);

        // Row 5 opens the tag dialog; with no tag enrolled yet, its neutral button starts out
        // disabled.
        phone.tapRow(R.id.listView_Users_Edit, 5);
        assertFalse(phone.button(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        // Reply layout: op 1, six name bytes, six tag MAC bytes, and a final byte 5. The MAC
        // should appear as colon-separated hex, "12:34:56:78:9A:BC".
        admin.lock.tagReply(new byte[]{1, 'A', 'n', 'n', ' ', ' ', ' ', 0x12, 0x34, 0x56, 0x78, (byte) 0x9A, (byte) 0xBC, 5});
        phone.button(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView shown = phone.dialogView(R.id.dialog_textView_users_edit_dialog_tag_enroll_value);
        assertTrue(phone.until(() -> shown.getText().toString().equals("12:34:56:78:9A:BC"), 5000));
        assertArrayEquals(frame(1), admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE).get(0));
        assertEquals("12:34:56:78:9A:BC", admin.cell(R.id.listView_Users_Edit, 5, R.id.item_Line));
        assertTrue(phone.until(() -> !phone.dialog().isShowing(), 3000));

        // With a null reply the lock keeps each write as it was sent, so the delete and cancel
        // frames are not answered with a tag.
        admin.lock.tagReply(null);
        phone.tapRow(R.id.listView_Users_Edit, 5);
        assertTrue(phone.button(DialogInterface.BUTTON_NEUTRAL).isEnabled());
        phone.button(DialogInterface.BUTTON_NEUTRAL).performClick();
        admin.settle();
        assertArrayEquals(frame(2), admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE));
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        admin.settle();
        assertArrayEquals(frame(3), admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE));
    }

    /**
     * Builds a 14-byte frame: the op at 0, Ann's name at 1-6, and zeros at 7-13 where the MAC and
     * the final byte go. For example, frame(2) is {2,'A','n','n',' ',' ',' ',0,0,0,0,0,0,0}.
     */
    private static byte[] frame(int op) {
        byte[] frame = new byte[14];
        frame[0] = (byte) op;
        System.arraycopy(ANN, 0, frame, 1, 6);
        return frame;
    }
}
