/*
 * Checks saving the lock's history to a CSV file and sharing it. With history given to the
 * simulated lock, the save button must lead to 288 history-range writes, exactly one CSV file in
 * the NETBOX folder, and a send chooser whose stream points at that file.
 */
package tw.com.telraro.netbox;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Save history. */
@RunWith(RobolectricTestRunner.class)
public class SaveHistoryTest {

    @Test
    public void saveWaitsForAll288RangesThenWritesTheCsvAndOffersToShareIt() throws Exception {
        Admin admin = new Admin();
        History.give(admin.lock);
        admin.connect();
        Phone phone = admin.phone;
        phone.tapRow(R.id.listView_Setup, 2);
        // The file name is stamped to the minute, so stamps taken before the save and after the
        // chooser appears bound the real name.
        SimpleDateFormat minute = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        String from = "FRONT_" + minute.format(new Date()) + ".csv";

        phone.click(R.id.imageButton_history_save);
        Intent[] chooser = new Intent[1];
        // Each poll drains every started activity and keeps the chooser intent once one appears,
        // for up to 150000 ms.
        assertTrue(phone.until(() -> {
            Intent next;
            while ((next = shadowOf(phone.main).getNextStartedActivity()) != null)
                if (Intent.ACTION_CHOOSER.equals(next.getAction()))
                    chooser[0] = next;
            return chooser[0] != null;
        }, 150000));

        assertEquals(288, admin.lock.writesTo(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE).size());
        Intent send = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/csv", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("tw.com.telraro.netbox.provider", uri.getAuthority());

        String to = "FRONT_" + minute.format(new Date()) + ".csv";
        File[] saved = new File(Environment.getExternalStorageDirectory(), "NETBOX").listFiles();
        assertEquals(1, saved.length);
        String name = saved[0].getName();
        // Fixed-width digits make string order match time order, so the name must fall between the
        // two bounds.
        assertTrue(name, name.compareTo(from) >= 0 && name.compareTo(to) <= 0);
        assertEquals(saved[0].getName(), uri.getLastPathSegment());
        String[] csv = new String(Files.readAllBytes(saved[0].toPath())).split("\n");
        // One header line and six records, newest first; the header line ends with a space.
        assertEquals(7, csv.length);
        assertEquals("\"No\",\"Name\",\"DateTime\",\"Type\" ", csv[0]);
        assertEquals("\"0\",\"Dan\",\"2026/03/06 09:30:00\",\"IOS\"", csv[1]);
        assertEquals("\"3\",\"Door\",\"2026/03/03 12:00:00\",\"Tamper-Rear-Alarm\"", csv[4]);
        assertEquals("\"5\",\"Ann\",\"2026/03/01 10:00:00\",\"Android\"", csv[6]);
    }
}
