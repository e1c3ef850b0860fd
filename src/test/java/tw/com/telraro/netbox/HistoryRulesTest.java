/*
 * Checks the history rules directly on a set-up MainActivity. A page handed to its private update
 * method is parsed into records and rows up to the first empty name. A CSV export that cannot be
 * made starts no share activity, and each open type maps to a name and an icon.
 */
package tw.com.telraro.netbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The rules the history jobs rest on: the record layout, the end of a range, the open types. */
@RunWith(RobolectricTestRunner.class)
public class HistoryRulesTest {

    @Test
    public void aRangeIsReadUpToItsFirstEmptyName() {
        new Phone();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        NKI_E1K_HISTORY_DATA pending = Phone.field(app, "mE1K_HISTORY_Data");
        // Range 260 is marked pending, so handling its page is expected to clear it.
        pending.data_Need_Received.add(260);

        // The second record has an empty name, so Fay, after it, is never read and only Eve is
        // kept.
        Phone.call(app, "update_E1K_History_Data", (Object) History.page(260,
                History.record(2025, 12, 31, 23, 59, "Eve", 17), History.record(2026, 1, 1, 0, 1, "", 1),
                History.record(2026, 1, 2, 0, 1, "Fay", 1)));

        assertFalse(pending.data_Need_Received.contains(260));
        ArrayList<NKI_History_Item> records = Phone.field(app, "mNkiHistory_ArrayList");
        assertEquals(1, records.size());
        assertEquals("Eve", records.get(0).getNick());
        assertEquals(17, records.get(0).getOS());
        // December is month 11 in GregorianCalendar, and the record builder writes 0 seconds.
        assertEquals(new GregorianCalendar(2025, 11, 31, 23, 59, 0), records.get(0).getCalendar());
        ArrayList<HistoryItem> rows = Phone.field(app, "mHistoryItemArrayList");
        // Type 17 shows as Keep-Android with the plain Bluetooth icon.
        assertEquals(" 2025-12-31 23:59:00, By: Keep-Android", rows.get(0).getLine_2());
        assertEquals(R.drawable.netbox_05_unlock_bt, rows.get(0).getIcon());
    }

    @Test
    public void aCsvThatCannotBeCreatedIsNotShared() {
        Phone.ready();
        MainActivity app = Robolectric.buildActivity(MainActivity.class).setup().get();
        NKI_Scan_Item lock = Phone.field(app, "mNkiScanItem_CurrentSelected");
        // A slash in the lock name is what the test expects to stop the file being created.
        lock.dev_name = "IN/OUT";

        Phone.call(app, "nki_Save_History_To_File");

        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void openTypesHaveTheirNamesAndIcons() {
        // Type 7 has no name and gives ?? with the Bluetooth icon, the same icon as types 0 and 17
        // to 19.
        byte[] types = {0, 1, 2, 3, 4, 17, 18, 19, 48, 49, 7};
        String[] names = {"NA", "Android", "IOS", "Keypad", "TAG", "Keep-Android", "Keep-IOS", "Keep-Keypad",
                "Tamper-Rear-Alarm", "Tamper-Front-Alarm", "??"};
        int[] icons = {R.drawable.netbox_05_unlock_bt, R.drawable.netbox_05_unlock_android, R.drawable.netbox_05_unlock_ios,
                R.drawable.netbox_05_unlock_key, R.drawable.netbox_05_unlock_tag, R.drawable.netbox_05_unlock_bt,
                R.drawable.netbox_05_unlock_bt, R.drawable.netbox_05_unlock_bt, R.drawable.netbox_05_alarm,
                R.drawable.netbox_05_alarm, R.drawable.netbox_05_unlock_bt};
        for (int i = 0; i < types.length; i++) {
            assertEquals(names[i], NKI_History_Item.Convert_OS_Type_To_String(types[i]));
            assertEquals(names[i], icons[i], NKI_History_Item.Get_OS_Type_Icon(types[i]));
        }
    }
}
