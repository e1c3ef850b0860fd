/*
 * Checks that the devices page clear button empties the saved enrolled table and that the lock's
 * row then shows the not-enrolled star.
 */
package tw.com.telraro.netbox;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Clear. */
@RunWith(RobolectricTestRunner.class)
public class ClearTableTest {

    @Test
    public void clearResetsSavesAndRefreshesTheTable() throws Exception {
        Phone phone = Phone.ready();
        NKI_E1K_DEVICES_DATA table = new NKI_E1K_DEVICES_DATA();
        // An enrolled entry for the lock the phone will see, so its row starts with the enrolled
        // star.
        table.deviceArrayList.add(table.new device("DOOR", "C0:FF:EE:00:00:01", 4, true, "Bob", "1234"));
        phone.saveTable(table);
        phone.startNear(new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60));
        ListView list = phone.devicesPage(1);
        // Enrolled rows show btn_star_big_on.
        assertEquals(android.R.drawable.btn_star_big_on,
                Phone.image(list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon_enroll_state)));

        phone.click(R.id.imageButton_devices_clear);
        // The stored table is empty right after the click, while the row's redraw is polled for up
        // to 2 s.
        assertTrue(phone.table().deviceArrayList.isEmpty());
        assertTrue(phone.until(() -> Phone.image(list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_icon_enroll_state)) == android.R.drawable.btn_star_big_off, 2000));
    }
}
