/*
 * Checks that the back key steps each page to its parent and that on the main page it moves the
 * task to the background instead of finishing.
 */
package tw.com.telraro.netbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Back key. */
@RunWith(RobolectricTestRunner.class)
public class BackKeyTest {

    @Test
    public void backWalksFromEachPageToItsParentAndMainGoesToBackground() {
        Admin admin = new Admin();
        // Only ADMIN. is loaded, so the users list is the add row, the header and ADMIN. at row 2.
        admin.lock.usersPage(0, Users.page(0, Users.record("ADMIN.", "12345", "Supervisor")));
        admin.connect();
        Phone phone = admin.phone;

        phone.click(R.id.button_setup_Users);
        assertTrue(phone.until(() -> (Boolean) Phone.field(phone.main, "mNkiUser_ArrayList_isCompleted"), 30000));
        phone.run(300);
        phone.tapRow(R.id.listView_Users_Data, 2);
        assertTrue(phone.shown(R.id.relativeLayout_Users_Edit));
        back(phone, R.id.relativeLayout_Users);
        back(phone, R.id.relativeLayout_Setup);
        phone.click(R.id.button_setup_History);
        assertTrue(phone.shown(R.id.relativeLayout_History));
        back(phone, R.id.relativeLayout_Setup);
        back(phone, R.id.relativeLayout_Main);
        // Leaving setup for main also drops the BLE link, polled for up to 5 s.
        assertTrue(phone.until(() -> !(Boolean) Phone.field(phone.main, "isBLE_Connected"), 5000));

        // The enroll page returns to main as well.
        phone.click(R.id.imageButton_enroll);
        back(phone, R.id.relativeLayout_Main);
        // On main, back moves the task to the back.
        phone.main.onBackPressed();
        assertTrue(shadowOf(phone.main).isTaskMovedToBack());
    }

    private static void back(Phone phone, int page) {
        phone.main.onBackPressed();
        phone.run(100);
        assertTrue(phone.shown(page));
    }
}
