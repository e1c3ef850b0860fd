/*
 * Runs the setup list's backup item, waits for its completion message, then reads back the
 * serialized NKI_E1K_DB_DATA file and checks the saved config, device name, firmware and users.
 */
package tw.com.telraro.netbox;

import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Backup. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    @Test
    public void backupSavesConfigNameFirmwareAndUsersToAFile() throws Exception {
        Admin admin = new Admin();
        // A delay of 42 and one user in range 3 give values that differ from the lock's defaults.
        admin.lock.config(true, 1, 42, 0xE, 3).usersPage(3, Users.page(3, Users.record("Ann", "2468", "Annie")));
        admin.connect();
        // Row 7 of the setup list starts the backup.
        admin.phone.tapRow(R.id.listView_Setup, 7);

        // Polls for up to 30 s until the alert reads "Backup completed.".
        assertTrue(admin.phone.until(() -> "Backup completed.".equals(message(admin.phone)), 30000));
        File file = new File(Environment.getExternalStorageDirectory(), "NETBOX/E1198_Setting.e1k");
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
            NKI_E1K_DB_DATA saved = (NKI_E1K_DB_DATA) in.readObject();
            assertEquals(42, saved.device_Settings.delay_secs);
            assertEquals("FRONT", saved.device_Settings.dev_name);
            // firmware(1, 3) is saved as V1.03.
            assertEquals("V1.03", saved.device_Settings.fw_version);
            assertEquals(1, saved.users_items.size());
            // The id is saved padded to six characters.
            assertEquals("Ann   ", saved.users_items.get(0).info.id);
        }
    }

    /**
     * Null while no dialog is up, so polling before the alert appears keeps waiting.
     */
    private static String message(Phone phone) {
        TextView text = phone.dialog() == null ? null : phone.dialogView(android.R.id.message);
        return text == null ? null : text.getText().toString();
    }
}
