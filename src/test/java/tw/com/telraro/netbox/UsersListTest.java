/*
 * Opening the Users page from setup row 1 shows a progress dialog while the app reads all 25 user
 * ranges from the lock. The list then shows an add row, a header row, the admin and each user,
 * with matching icons.
 */
package tw.com.telraro.netbox;

import android.app.ProgressDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** User list. */
@RunWith(RobolectricTestRunner.class)
public class UsersListTest {

    @Test
    public void usersPageReadsAll25RangesAndListsTheUsers() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;

        phone.tapRow(R.id.listView_Setup, 1);
        assertTrue(phone.shown(R.id.relativeLayout_Users));
        assertTrue(phone.dialog() instanceof ProgressDialog && phone.dialog().isShowing());
        // This allows up to 30 s for the 25 range reads to finish and the dialog to close.
        assertTrue(phone.until(() -> !phone.dialog().isShowing(), 30000));

        List<byte[]> ranges = admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE);
        assertEquals(25, ranges.size());
        // The app must write one range request per index, 0 through 24, in order; byte 0 carries
        // the index.
        for (int i = 0; i < 25; i++)
            assertEquals(i, ranges.get(i)[0]);
        ListView list = phone.view(R.id.listView_Users_Data);
        // Names keep their six-byte space padding, so "Ann" is listed as "Ann   ".
        String[] names = {"Add User", "Name", "ADMIN.", "Ann   ", "Bob   ", "Cat   "};
        assertEquals(names.length, list.getCount());
        for (int i = 0; i < names.length; i++)
            assertEquals(names[i], admin.cell(R.id.listView_Users_Data, i, R.id.item_name));
        // The nick field is 12 bytes, zero-filled after the text, so trim() strips the trailing
        // zero bytes before the comparison.
        assertEquals("Kitty", admin.cell(R.id.listView_Users_Data, 5, R.id.item_nick).trim());
        assertEquals(R.drawable.netbox_04_user_add, Phone.image(list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon)));
        assertEquals(R.drawable.netbox_05_unlock_admin, Phone.image(list.getAdapter().getView(2, null, list).findViewById(R.id.item_icon)));
        assertEquals(R.drawable.netbox_04_user, Phone.image(list.getAdapter().getView(3, null, list).findViewById(R.id.item_icon)));
    }
}
