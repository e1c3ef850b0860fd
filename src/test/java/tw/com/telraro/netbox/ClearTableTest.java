package tw.com.telraro.netbox;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** J12: clear. */
@RunWith(RobolectricTestRunner.class)
public class ClearTableTest {

    @Test
    public void clearResetsSavesAndRefreshesTheTable() throws Exception {
        Phone phone = new Phone().bluetoothOn().grantPermissions();
        NKI_E1K_DEVICES_DATA table = new NKI_E1K_DEVICES_DATA();
        table.deviceArrayList.add(table.new device("DOOR", "C0:FF:EE:00:00:01", 4, true, "Bob", "1234"));
        phone.saveTable(table);
        new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60).advertise();
        phone.start();
        phone.click(R.id.imageButton_enroll);
        ListView list = phone.view(R.id.listView_Devices_Data);
        assertTrue(phone.until(() -> list.getCount() == 1, 3000));
        assertEquals(android.R.drawable.btn_star_big_on,
                Phone.image(list.getAdapter().getView(0, null, list).findViewById(R.id.item_icon_enroll_state)));

        phone.click(R.id.imageButton_devices_clear);
        assertTrue(phone.table().deviceArrayList.isEmpty());
        assertTrue(phone.until(() -> Phone.image(list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_icon_enroll_state)) == android.R.drawable.btn_star_big_off, 2000));
    }
}
