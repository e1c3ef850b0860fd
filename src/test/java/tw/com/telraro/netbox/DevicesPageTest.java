/*
 * Saves an enrolled table, starts near three locks and opens the devices page, then checks each
 * row's name, current level, expected level and enroll star before pressing back.
 */
package tw.com.telraro.netbox;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Devices list. */
@RunWith(RobolectricTestRunner.class)
public class DevicesPageTest {

    @Test
    public void devicesPageShowsLevelsAndEnrollStarsThenBackReturnsToMain() throws Exception {
        Phone phone = Phone.ready();
        NKI_E1K_DEVICES_DATA table = new NKI_E1K_DEVICES_DATA();
        table.deviceArrayList.add(table.new device("ADM", "C0:FF:EE:00:00:01", 12, true, "ADMIN.", "12345"));
        table.deviceArrayList.add(table.new device("USR", "C0:FF:EE:00:00:02", 7, true, "Bob", "1234"));
        phone.saveTable(table);
        // Two locks match the saved entries; NEW has none.
        phone.startNear(new E1kLock("ADM", "C0:FF:EE:00:00:01", -55), new E1kLock("USR", "C0:FF:EE:00:00:02", -67),
                new E1kLock("NEW", "C0:FF:EE:00:00:03", -79));

        ListView list = phone.devicesPage(3);
        assertTrue(phone.shown(R.id.relativeLayout_Devices));
        // Expected levels are those stored in the table, 0 for NEW; current levels rise as RSSI
        // falls from -55 to -79.
        String[][] expected = {{"ADM", "5", "12"}, {"USR", "8", "7"}, {"NEW", "11", "0"}};
        // The ADMIN. entry gets star_big_on, the user entry btn_star_big_on, and the unenrolled
        // lock btn_star_big_off.
        int[] stars = {android.R.drawable.star_big_on, android.R.drawable.btn_star_big_on, android.R.drawable.btn_star_big_off};
        for (int i = 0; i < 3; i++) {
            View row = list.getAdapter().getView(i, null, list);
            assertEquals(expected[i][0], ((TextView) row.findViewById(R.id.item_text_dev_name)).getText().toString());
            assertEquals(expected[i][1], ((TextView) row.findViewById(R.id.item_text_current_level)).getText().toString());
            assertEquals(expected[i][2], ((TextView) row.findViewById(R.id.item_text_expect_level)).getText().toString());
            assertEquals(stars[i], Phone.image(row.findViewById(R.id.item_icon_enroll_state)));
        }

        // Back from the devices page returns straight to main.
        phone.main.onBackPressed();
        assertTrue(phone.shown(R.id.relativeLayout_Main));
    }
}
