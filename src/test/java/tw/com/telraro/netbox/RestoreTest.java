/*
 * Checks restoring a saved backup onto a connected lock through the ninth setup row. A serialized
 * backup holding a config and two users is written to the NETBOX folder in external storage. The
 * first test checks the exact order and contents of the writes the restore makes. The second
 * checks that an unreadable file leaves only time-sync writes, and that a restore cancelled from
 * its dialog does not stop a later restore from completing.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Restore. */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {

    @Test
    public void restoreResetsUsersThenSendsConfigAndEveryUser() throws Exception {
        backupFile();
        Admin admin = new Admin().connect();
        Phone phone = admin.phone;
        // Writes made while connecting are counted here, so only the writes caused by the restore
        // are checked.
        int before = admin.lock.writes.size();

        phone.tapRow(R.id.listView_Setup, 8);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.until(() -> "Restore completed.".equals(message(phone)), 30000));

        List<E1kLock.Write> sent = new ArrayList<>(admin.lock.writes.subList(before, admin.lock.writes.size()));
        // Time-sync writes can fall anywhere in the sequence, so they are removed before the order
        // is compared.
        sent.removeIf(w -> w.uuid.equals(RBLService.UUID_BLE_E1K_ADMIN_DATETIME));
        // Expected order: a users-manage write, then the config, then the admin's users, nick-name
        // and tag writes, then Ann's. Ann also gets a period write between her users and nick-name
        // writes, because only she has a period limit.
        UUID[] order = {RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE, RBLService.UUID_BLE_E1K_ADMIN_CONFIG,
                RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE, RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME, RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE,
                RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE, RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD,
                RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME, RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE};
        assertEquals(order.length, sent.size());
        for (int i = 0; i < order.length; i++)
            assertEquals("write " + i, order[i], sent.get(i).uuid);
        assertEquals(0x21, sent.get(0).data[0]);
        // The config bytes follow the backup settings: door sensor 1, lock type 1, delay 30 as low
        // byte then high byte, key 0xE as low byte then high byte, and 3 as the IR setting byte.
        assertArrayEquals(new byte[]{1, 1, 30, 0, 0xE, 0, 3}, sent.get(1).data);
        assertEquals(1, sent.get(2).data[0]);
        // The user name sits at bytes 13 to 18, padded with spaces to six characters, as "Ann   "
        // below shows.
        assertEquals("ADMIN.", new String(sent.get(2).data, 13, 6));
        assertEquals(0, sent.get(5).data[0]);
        assertEquals("Ann   ", new String(sent.get(5).data, 13, 6));
        assertEquals(20, sent.get(6).data.length);
        byte[] tag = sent.get(8).data;
        assertEquals(0, tag[0]);
        // The tag text AA:BB:CC:DD:EE:FF is sent as six raw bytes at offsets 7 to 12.
        assertArrayEquals(new byte[]{(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF},
                Arrays.copyOfRange(tag, 7, 13));

        // Closing the completion dialog returns to the main screen.
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.shown(R.id.relativeLayout_Main));
    }

    @Test
    public void unreadableOrCancelledRestoreLeavesTheUsersAndTheNextRestoreCompletes() throws Exception {
        File file = backupFile();
        byte[] whole = Files.readAllBytes(file.toPath());
        // Cutting the file to half its length leaves a stream that cannot be deserialized.
        Files.write(file.toPath(), Arrays.copyOf(whole, whole.length / 2));
        Admin admin = new Admin().connect();
        Phone phone = admin.phone;
        int before = admin.lock.writes.size();

        phone.tapRow(R.id.listView_Setup, 8);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("The backup file could not be read.", message(phone));
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // After the failed read, every write is a time sync, so the users on the lock were not
        // reset.
        for (E1kLock.Write w : admin.lock.writes.subList(before, admin.lock.writes.size()))
            assertEquals(RBLService.UUID_BLE_E1K_ADMIN_DATETIME, w.uuid);

        Files.write(file.toPath(), whole);
        phone.tapRow(R.id.listView_Setup, 8);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        // The negative button on the dialog that follows the confirmation cancels this run; the
        // next full restore must still reach "Restore completed.".
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.run(500);
        phone.tapRow(R.id.listView_Setup, 8);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(phone.until(() -> "Restore completed.".equals(message(phone)), 30000));
    }

    /** Saves a backup of an admin and one user with a period limit where the app keeps it. */
    private static File backupFile() throws Exception {
        // Ann has start and end calendars, which is why her restore adds a period write;
        // GregorianCalendar counts months from 0.
        ArrayList<NKI_Users_Item> users = new ArrayList<>();
        users.add(new NKI_Users_Item("11:22:33:44:55:66", "12345", "ADMIN."));
        users.add(new NKI_Users_Item("11:22:33:44:55:01", "2468", "Ann", (byte) 1, (byte) 1, (byte) 0, (byte) 0,
                new GregorianCalendar(2026, 0, 2, 8, 0, 0), new GregorianCalendar(2026, 11, 31, 18, 30, 0), "Annie", "AA:BB:CC:DD:EE:FF"));
        NKI_E1K_DB_DATA backup = new NKI_E1K_DB_DATA(new NKI_Device_Settings(true, (byte) 1, 30, 0xE, (byte) 3, "FRONT", "V1.03"), users);
        File dir = new File(Environment.getExternalStorageDirectory(), "NETBOX");
        dir.mkdirs();
        File file = new File(dir, "E1198_Setting.e1k");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(backup);
        }
        return file;
    }

    private static String message(Phone phone) {
        // Returns null when phone.dialogView finds no standard message view.
        TextView message = phone.dialogView(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }
}
