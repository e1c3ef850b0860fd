/*
 * Checks, under Robolectric, the rules behind the main screen and the devices page through
 * MainActivity's private members. Scan results go straight into its private scan callback, and the
 * list is read back from a private field. The devices table file is written with Java
 * serialization and read back through the private load method. Conversions are called directly,
 * and signal icons are read from rows built by two adapters.
 */
package tw.com.telraro.netbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules the main-screen and devices-page jobs rest on: the scan list, NET_BOX.dev, levels. */
@RunWith(RobolectricTestRunner.class)
public class DevicesRulesTest {

    /**
     * Feeds one advertisement to the callback: the device comes from the default adapter by
     * address, with a fixed three-byte scan record, the given RSSI and timestamp 0.
     */
    private static void result(ScanCallback callback, String address, int rssi) {
        callback.onScanResult(1, new ScanResult(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address),
                ScanRecord.parseFromBytes(new byte[]{2, 1, 6}), rssi, 0));
    }

    @Test
    public void scanListAveragesRssiKeepsStrongestFirstAndDropsBelowMinus115() {
        // Built with new and no lifecycle, so the callback and the list must already exist as
        // field values of a bare instance.
        MainActivity app = new MainActivity();
        ScanCallback callback = Phone.field(app, "mScanCallback");
        NKI_Scan_Items_Data list = Phone.field(app, "mNkiScanItemData_FullRange");

        result(callback, "C0:FF:EE:00:00:01", -80);
        result(callback, "C0:FF:EE:00:00:02", -60);
        // -116 lies below the -115 floor, so only two of the three locks are listed, the -60 one
        // first.
        result(callback, "C0:FF:EE:00:00:03", -116);
        assertEquals(2, list.size());
        assertEquals("C0:FF:EE:00:00:02", list.scanItems.get(0).dev_addr);

        // A second reading averages with the stored one: (-80 + -31) / 2 = -111 / 2, truncated to
        // -55, which beats -60 and moves this lock to the top.
        result(callback, "C0:FF:EE:00:00:01", -31);
        assertEquals("C0:FF:EE:00:00:01", list.scanItems.get(0).dev_addr);
        assertEquals(-55, list.scanItems.get(0).rssi);
        // (-55 + -71) / 2 = -63, so a reading is averaged with the stored value, not with every
        // reading (whose mean would be -60), and the lock falls behind the -60 one.
        result(callback, "C0:FF:EE:00:00:01", -71);
        assertEquals(-63, list.scanItems.get(1).rssi);

        // Averaged, -60 and -120 would give -90, yet the lock is dropped, so a single reading
        // below -115 removes it and the lookup then gives -1.
        result(callback, "C0:FF:EE:00:00:02", -120);
        assertEquals(1, list.size());
        assertEquals(-1, list.check_device_exist_by_addr("C0:FF:EE:00:00:02"));
    }

    /**
     * Writes stored as NET_BOX.dev in the files directory when it is not null, then runs the
     * private load method by reflection and returns the table it gives.
     */
    private static NKI_E1K_DEVICES_DATA load(MainActivity app, Object stored) throws Exception {
        if (stored != null) {
            try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(app.getFilesDir() + "/NET_BOX.dev"))) {
                out.writeObject(stored);
            }
        }
        Method load = MainActivity.class.getDeclaredMethod("nki_Load_DevicesTable_From_File");
        load.setAccessible(true);
        return (NKI_E1K_DEVICES_DATA) load.invoke(app);
    }

    @Test
    public void devicesTableLoadFallsBackToDefaultForMissingOrForeignFiles() throws Exception {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        assertTrue(load(app, null).deviceArrayList.isEmpty());

        // A table from the three-argument constructor holding one device must still load as an
        // empty default, as must a serialized String.
        NKI_E1K_DEVICES_DATA old = new NKI_E1K_DEVICES_DATA("NET_BOX_DEV", 1, 4);
        old.deviceArrayList.add(old.new device("DOOR", "C0:FF:EE:00:00:01", false, "", ""));
        assertTrue(load(app, old).deviceArrayList.isEmpty());
        assertTrue(load(app, "a string, not a table").deviceArrayList.isEmpty());

        // A table from the no-argument constructor survives the round trip, its device keeping
        // level 7 and its enrolled flag.
        NKI_E1K_DEVICES_DATA good = new NKI_E1K_DEVICES_DATA();
        good.deviceArrayList.add(good.new device("DOOR", "C0:FF:EE:00:00:01", 7, true, "Bob", "1234"));
        NKI_E1K_DEVICES_DATA loaded = load(app, good);
        assertEquals(7, loaded.get_device_expect_rssi_level_by_addr("C0:FF:EE:00:00:01"));
        assertTrue(loaded.check_device_exist_and_enrolled_by_addr("C0:FF:EE:00:00:01"));
    }

    @Test
    public void levelsAndRssiConvertBothWays() {
        // Levels 10 and 20 map to -75 and -115, both fitting -35 - 4 × level; the reverse maps -75
        // back to 10 and -113 to 0.
        assertEquals(-75, NKI_E1K_FUNCS.Convert_LEVEL_to_RSSI(10));
        assertEquals(-115, NKI_E1K_FUNCS.Convert_LEVEL_to_RSSI(20));
        assertEquals(10, NKI_E1K_FUNCS.Convert_RSSI_to_LEVEL(-75));
        assertEquals(0, NKI_E1K_FUNCS.Convert_RSSI_to_LEVEL(-113));
        // At -55 the level text is 5 with true and 15 with false, the two adding to 20.
        assertEquals("5", new DevicesItem("", "", -55, 0).getRssi_current_level_text(true));
        assertEquals("15", new DevicesItem("", "", -55, 0).getRssi_current_level_text(false));
        assertEquals(-115, new NKI_E1K_DEVICES_DATA().get_device_expect_rssi_by_addr("C0:FF:EE:00:00:09"));
    }

    @Test
    public void signalIconsGoInBandsOfFourLevels() {
        // Readings sit on either side of each band edge: -112 and -111 split icons 0 and 1, -99
        // and -95 split 1 and 2, -51 and -47 split 4 and 5.
        int[] rssi = {-120, -112, -111, -99, -95, -51, -47, -30};
        int[] icon = {R.drawable.nki_signal_blue_0, R.drawable.nki_signal_blue_0, R.drawable.nki_signal_blue_1,
                R.drawable.nki_signal_blue_1, R.drawable.nki_signal_blue_2, R.drawable.nki_signal_blue_4,
                R.drawable.nki_signal_blue_5, R.drawable.nki_signal_blue_5};
        ArrayList<DevicesItem> items = new ArrayList<>();
        for (int r : rssi)
            items.add(new DevicesItem("DOOR", "C0:FF:EE:00:00:01", r, 5));
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        DevicesListAdapter devices = new DevicesListAdapter(app, items);
        DevicesManual_Select_ListAdapter manual = new DevicesManual_Select_ListAdapter(app, items);
        FrameLayout parent = new FrameLayout(app);
        // Both adapters must pick the same icon for each reading; the message names the RSSI that
        // failed.
        for (int i = 0; i < rssi.length; i++) {
            assertEquals("rssi " + rssi[i], icon[i], Phone.image(devices.getView(i, null, parent).findViewById(R.id.item_icon_rssi_now)));
            assertEquals("rssi " + rssi[i], icon[i], Phone.image(manual.getView(i, null, parent).findViewById(R.id.item_icon_rssi_now)));
        }
    }
}
