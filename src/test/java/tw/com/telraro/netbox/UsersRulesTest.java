/*
 * Drives MainActivity's private methods and fields directly, through Phone.call and Phone.field by
 * name. The tests check how user pages are parsed, how duplicate names and passwords are detected,
 * which queue items the access-control setters build, and how tag status 3 is handled. Renaming
 * any of those members breaks these tests at run time, not at compile time.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.Queue;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the users jobs rest on: the users page, duplicates, access-control frames, tag status. */
@RunWith(RobolectricTestRunner.class)
public class UsersRulesTest {

    private static MainActivity app() {
        // A Phone is built and discarded before the activity, so that its setup takes place first.
        new Phone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void usersPageSkipsEmptySlotsAndDropsAnIncompleteRecord() {
        MainActivity app = app();
        NKI_E1K_USERS_DATA pending = Phone.field(app, "mE1K_USERS_Data");
        pending.data_Need_Received.addAll(Arrays.asList(1, 2));
        byte[] spaced = Users.record("Gus", "1111", "");
        // Byte 12 is the first name byte (six MAC bytes plus six password bytes), so Gus's name
        // starts with a space.
        spaced[12] = ' ';
        byte[] badPassword = Users.record("Hal", "2222", "");
        // Byte 6 is the first password byte, so Hal's password starts with 0x80.
        badPassword[6] = (byte) 0x80;
        // Page 1 holds Eve, an all-zero slot, Gus and Hal, and only Eve is expected to be kept.
        Phone.call(app, "update_E1K_Users_Data", (Object) Users.page(1, Users.record("Eve", "2468", "Evie"), new byte[54], spaced, badPassword));
        // Page 2 is cut to 2 + 54 + 40 = 96 bytes, so Joe has only 40 of his 54 bytes and only Ivy
        // is kept.
        byte[] short2 = Arrays.copyOf(Users.page(2, Users.record("Ivy", "3690", ""), Users.record("Joe", "4812", "")), 2 + 54 + 40);
        Phone.call(app, "update_E1K_Users_Data", (Object) short2);

        ArrayList<NKI_Users_Item> users = Phone.field(app, "mNkiUser_ArrayList");
        assertEquals(2, users.size());
        assertEquals("Eve   ", users.get(0).info.id);
        assertEquals("Ivy   ", users.get(1).info.id);
        // The default end date in Users.record is 2026-12-31.
        assertEquals(2026, users.get(0).limit.end.get(java.util.Calendar.YEAR));
        assertTrue(pending.data_Need_Received.isEmpty());

        // " eve " must match "Eve   ", so the name check ignores case and surrounding spaces.
        assertTrue((Boolean) Phone.call(app, "nki_Check_User_Duplicate_By_Name", " eve "));
        assertFalse((Boolean) Phone.call(app, "nki_Check_User_Duplicate_By_Name", "Eva"));
        // "3690 " must match Ivy's space-padded password "3690  ", while the reversed "0963" must
        // not.
        assertTrue((Boolean) Phone.call(app, "nki_Check_User_Duplicate_By_Password", "3690 "));
        assertFalse((Boolean) Phone.call(app, "nki_Check_User_Duplicate_By_Password", "0963"));
    }

    @Test
    public void accessControlFramesCarryTheNameAndLittleEndianDates() {
        MainActivity app = app();
        Queue<NKI_Queue_Item> queue = Phone.field(app, "nki_queue");
        // The queue is emptied first so that the two polls see only the frames these calls add.
        queue.clear();
        byte[] name = "Eve   ".getBytes();
        Phone.call(app, "set_E1K_Users_AC_NA", (Object) name);
        // GregorianCalendar months count from 0, so 0 is January (sent as 1) and 11 is December
        // (sent as 12).
        Phone.call(app, "set_E1K_Users_AC_Period", name, new GregorianCalendar(2026, 0, 2, 8, 5, 9), new GregorianCalendar(2027, 11, 31, 18, 30, 0));

        NKI_Queue_Item na = queue.poll();
        assertEquals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA.toString(), na.cmd_str);
        assertArrayEquals(name, na.data);
        NKI_Queue_Item period = queue.poll();
        assertEquals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD.toString(), period.cmd_str);
        // Each date is encoded as year little-endian, then month, day, hour, minute and second.
        // For example, 2026 = 0x07EA gives 0xEA 0x07, and 2027 gives 0xEB 0x07.
        assertArrayEquals(new byte[]{'E', 'v', 'e', ' ', ' ', ' ', (byte) 0xEA, 0x07, 1, 2, 8, 5, 9, (byte) 0xEB, 0x07, 12, 31, 18, 30, 0},
                period.data);
    }

    @Test
    public void tagStatusThreeShowsTimeoutAndClosesTheDialog() {
        MainActivity app = app();
        NKI_Users_Item user = new NKI_Users_Item("11:22:33:44:55:66", "2468", "Eve   ");
        // The tag dialog works on the current edit item, which is set here by reflection.
        setCurrent(app, user);
        Phone.call(app, "Users_Edit_Dialog_TAG_Enroll");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The reply carries op 1, Eve's name, a zero MAC and a status byte of 3.
        Phone.call(app, "update_E1K_Users_Tag_Manage_Data", (Object) new byte[]{1, 'E', 'v', 'e', ' ', ' ', ' ', 0, 0, 0, 0, 0, 0, 3});
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertEquals("TIMEOUT!!", ((TextView) dialog.findViewById(R.id.dialog_textView_users_edit_dialog_tag_enroll_value)).getText().toString());
        // After one second the dialog reads TIMEOUT!!; one second later it is closed, and the
        // user's tag MAC still holds the value given to the constructor.
        ShadowLooper.idleMainLooper(1000, MILLISECONDS);
        assertFalse(dialog.isShowing());
        assertEquals("11:22:33:44:55:66", user.tag.mac);
    }

    private static void setCurrent(MainActivity app, NKI_Users_Item user) {
        try {
            java.lang.reflect.Field f = MainActivity.class.getDeclaredField("mUsers_Edit_Curr_Item");
            f.setAccessible(true);
            f.set(app, user);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
