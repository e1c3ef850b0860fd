/*
 * Checks the adjust-range dialog for a lock not yet in the table. The level starts at 0, cannot go
 * below it and rises one per tap, and OK stores it in the table file and shows it on the devices
 * row.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Expected range of a lock. */
@RunWith(RobolectricTestRunner.class)
public class LockRangeTest {

    @Test
    public void adjustRangeStoresTheLevelOfANewLockAndShowsIt() throws Exception {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60);
        phone.startNear(lock);
        ListView list = phone.devicesPage(1);

        phone.tapRow(list, 0);
        phone.dialogView(R.id.dialog_button_devices_select_adjust_range).performClick();
        phone.run(100);
        TextView value = phone.dialogView(R.id.dialog_textView_devices_setting_range_value);
        assertEquals("0", value.getText().toString());
        // Reduce at 0 leaves 0.
        phone.dialogView(R.id.dialog_imageButton_Range_Reduce).performClick();
        assertEquals("0", value.getText().toString());
        for (int i = 0; i < 3; i++)
            phone.dialogView(R.id.dialog_imageButton_Range_Increase).performClick();
        assertEquals("3", value.getText().toString());
        // OK after three increases returns to the devices page with level 3 stored for the lock's
        // address and shown in its row.
        phone.press(DialogInterface.BUTTON_POSITIVE);

        assertTrue(phone.shown(R.id.relativeLayout_Devices));
        assertEquals(3, phone.table().get_device_expect_rssi_level_by_addr(lock.address));
        assertEquals("3", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.item_text_expect_level)).getText().toString());
    }
}
