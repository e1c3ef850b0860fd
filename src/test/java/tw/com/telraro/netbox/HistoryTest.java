/*
 * Connects an admin to a lock holding two history pages and opens the history list from the setup
 * page. It checks the rows' titles, lines and icons, newest first across both ranges, and then
 * checks that going back stops the range reads.
 */
package tw.com.telraro.netbox;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** History list. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @Test
    public void historyListsRecordsNewestFirstWithTheirIconsAndBackCancels() {
        Admin admin = new Admin();
        History.give(admin.lock);
        admin.connect();
        Phone phone = admin.phone;

        phone.tapRow(R.id.listView_Setup, 2);
        assertTrue(phone.shown(R.id.relativeLayout_History));
        ListView list = phone.view(R.id.listView_History_Data);
        // Three records per page, six rows in all.
        assertTrue(phone.until(() -> list.getCount() == 6, 10000));

        // Range 5's records (March 4 to 6) sort before range 0's. The Supervisor record, type 1,
        // gets the admin icon though its line says Android, and type 0x30 gives the rear tamper
        // title and Alarm.
        String[] titles = {" Unlocked By Dan", " Unlocked By Cat", " Unlocked By Supervisor", "Rear Tamper Alarm",
                " Unlocked By Bob", " Unlocked By Ann"};
        String[] lines = {" 2026-03-06 09:30:00, By: IOS", " 2026-03-05 09:00:00, By: TAG", " 2026-03-04 08:00:00, By: Android",
                " 2026-03-03 12:00:00, By: Alarm", " 2026-03-02 11:00:00, By: Keypad", " 2026-03-01 10:00:00, By: Android"};
        int[] icons = {R.drawable.netbox_05_unlock_ios, R.drawable.netbox_05_unlock_tag, R.drawable.netbox_05_unlock_admin,
                R.drawable.netbox_05_alarm, R.drawable.netbox_05_unlock_key, R.drawable.netbox_05_unlock_android};
        for (int i = 0; i < titles.length; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.item_Title)).getText().toString());
            assertEquals(lines[i], ((TextView) row.findViewById(R.id.item_line_2)).getText().toString());
            assertEquals(icons[i], Phone.image(row.findViewById(R.id.item_icon_rssi_now)));
        }

        phone.click(R.id.imageButton_history_back);
        assertTrue(phone.shown(R.id.relativeLayout_Setup));
        Queue<?> queue = Phone.field(phone.main, "nki_queue");
        assertTrue(queue.isEmpty());
        // Range reads counted on leaving must stay under 288 and not grow over the next second.
        int read = admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE).size();
        phone.run(1000);
        assertTrue(read < 288);
        assertEquals(read, admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE).size());
    }
}
