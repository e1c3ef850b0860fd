package tw.com.telraro.netbox;

import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules the lock-setup jobs rest on: the config, name and firmware replies, delay bounds, restore. */
@RunWith(RobolectricTestRunner.class)
public class SetupRulesTest {

    private static MainActivity app() {
        new Phone();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void configReplyFillsTheSetupWidgetsAndSettings() {
        MainActivity app = app();
        NKI_E1K_DB_DATA db = Phone.field(app, "mE1K_DB_Data");
        db.data_Need_Received.add(100);

        Phone.call(app, "update_Admin_Config", (Object) new byte[]{1, 2, 0x2C, 0x01, 0x34, 0x12, 0});
        assertTrue(((Switch) app.findViewById(R.id.switch_setup_door_sensor)).isChecked());
        assertTrue(((RadioButton) app.findViewById(R.id.radioButton_setup_lock_type_always_closed)).isChecked());
        assertEquals("300", ((EditText) app.findViewById(R.id.editText_setup_DoorDelay)).getText().toString());
        assertEquals("0x1234", ((EditText) app.findViewById(R.id.editText_setup_Adm_Enroll_Key)).getText().toString());
        assertFalse(((Switch) app.findViewById(R.id.switch_setup_ir_sensor)).isChecked());
        assertEquals(300, db.device_Settings.delay_secs);
        assertEquals(0x1234, db.device_Settings.adm_enroll_key);
        assertTrue(db.isNewest_Config);
        assertTrue(db.data_Need_Received.isEmpty());

        Phone.call(app, "update_Admin_Config", (Object) new byte[]{0, 7, 1, 0, 0, 0, 3});
        assertFalse(((RadioButton) app.findViewById(R.id.radioButton_setup_lock_type_by_delay)).isChecked());
        assertFalse(((RadioButton) app.findViewById(R.id.radioButton_setup_lock_type_always_open)).isChecked());
        assertFalse(((RadioButton) app.findViewById(R.id.radioButton_setup_lock_type_always_closed)).isChecked());
        assertEquals(7, db.device_Settings.lock_type);
        assertTrue(((Switch) app.findViewById(R.id.switch_setup_ir_sensor)).isChecked());
    }

    @Test
    public void nameReplyIsLengthPrefixedAndFirmwareIsMajorDotTwoDigitMinor() {
        MainActivity app = app();
        NKI_E1K_DB_DATA db = Phone.field(app, "mE1K_DB_Data");
        db.data_Need_Received.add(200);
        db.data_Need_Received.add(300);

        Phone.call(app, "update_DeviceName", (Object) "\u0004DOORXXXX        ".getBytes());
        assertEquals("DOOR", ((EditText) app.findViewById(R.id.editText_setup_DeviceName)).getText().toString());
        assertEquals("DOOR", db.device_Settings.dev_name);
        Phone.call(app, "update_FW_Version", (Object) new byte[]{3, 9});
        assertEquals("V3.09", Phone.field(app, "mDevice_FW_Version"));
        assertEquals("V3.09", db.device_Settings.fw_version);
        assertTrue(db.data_Need_Received.isEmpty());
    }

    @Test
    public void confirmKeepsTheDoorDelayBetween1And1800() {
        MainActivity app = app();
        EditText delay = app.findViewById(R.id.editText_setup_DoorDelay);
        Queue<NKI_Queue_Item> queue = Phone.field(app, "nki_queue");
        String[] typed = {"0", "2500", "abc", "1800"};
        int[] sent = {1, 1800, 1, 1800};
        for (int i = 0; i < typed.length; i++) {
            queue.clear();
            delay.setText(typed[i]);
            app.findViewById(R.id.button_setup_confirm).performClick();
            byte[] config = queue.peek().data;
            assertEquals(typed[i], sent[i], (config[2] & 0xff) | (config[3] & 0xff) << 8);
            assertEquals(String.valueOf(sent[i]), delay.getText().toString());
        }
    }

    @Test
    public void restoreWithNoBackupFileSaysSo() {
        MainActivity app = app();
        Phone.call(app, "Setup_Dialog_Restore");
        assertEquals("No backup file found.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }
}
