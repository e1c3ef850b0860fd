/*
 * Drives a user's access control dialog through the UI and checks both the frame written to the
 * lock and the summary line shown on the edit page. Admin loads the users and connects, and settle
 * waits until the command queue is empty before each frame is read.
 */
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** Access control. */
@RunWith(RobolectricTestRunner.class)
public class AccessControlTest {

    @Test
    public void accessControlTypesWriteTheirFramesAndShowTheLimit() {
        Admin admin = new Admin().withUsers().connect();
        Phone phone = admin.phone;
        admin.openUsers();
        // Row 3 is Ann: row 0 is the add row, row 1 the header, row 2 ADMIN.
        phone.tapRow(R.id.listView_Users_Data, 3);

        phone.tapRow(R.id.listView_Users_Edit, 4);
        Spinner type = phone.dialogView(R.id.spinner_Users_Edit_AC_Type);
        assertEquals(4, type.getCount());
        // Position 2 is the times type; the limit-times row shows only after the spinner handler
        // runs, hence run(100).
        type.setSelection(2);
        phone.run(100);
        assertEquals(View.VISIBLE, phone.dialogView(R.id.LinearLayout_Limit_Times).getVisibility());
        EditText times = phone.dialogView(R.id.editText_limit_times);
        phone.type(times, "350");
        // Typing 350 is held to 200 in the field itself.
        assertEquals("200", times.getText().toString());
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // Ann's id padded to six characters, then the count as one byte; 200 reads back as the
        // signed byte -56.
        assertArrayEquals(new byte[]{'A', 'n', 'n', ' ', ' ', ' ', (byte) 200},
                admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES));
        assertEquals("Access Times: 200", admin.cell(R.id.listView_Users_Edit, 4, R.id.item_Line));

        phone.tapRow(R.id.listView_Users_Edit, 4);
        ((Spinner) phone.dialogView(R.id.spinner_Users_Edit_AC_Type)).setSelection(3);
        phone.run(100);
        ((CheckBox) phone.dialogView(R.id.checkBox_MON)).setChecked(true);
        ((CheckBox) phone.dialogView(R.id.checkBox_FRI)).setChecked(true);
        phone.press(DialogInterface.BUTTON_POSITIVE);
        admin.settle();
        // Same padded id, one day byte produced by the two checked days, then start and end as
        // hour, minute and second bytes, 8,0,0 and 18,30,0, matching the line asserted below.
        assertArrayEquals(new byte[]{'A', 'n', 'n', ' ', ' ', ' ', 0x22, 8, 0, 0, 18, 30, 0},
                admin.lock.lastWrite(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY));
        assertEquals("Recurrent \n  [MON] [FRI]  \n  08:00:00 ~ 18:30:00", admin.cell(R.id.listView_Users_Edit, 4, R.id.item_Line));

        phone.tapRow(R.id.listView_Users_Edit, 4);
        ((Spinner) phone.dialogView(R.id.spinner_Users_Edit_AC_Type)).setSelection(1);
        phone.run(100);
        // Cancelling after picking type 1 leaves the stored type alone, so reopening still selects
        // 3.
        phone.press(DialogInterface.BUTTON_NEGATIVE);
        phone.tapRow(R.id.listView_Users_Edit, 4);
        assertEquals(3, ((Spinner) phone.dialogView(R.id.spinner_Users_Edit_AC_Type)).getSelectedItemPosition());
    }
}
