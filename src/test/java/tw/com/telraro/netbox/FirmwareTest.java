/*
 * Checks that a long press on the first setup row opens a dialog titled with the firmware label
 * and giving the lock's version.
 */
package tw.com.telraro.netbox;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** Firmware version. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {

    @Test
    public void longPressOnTheNameRowShowsTheFirmwareVersion() {
        Admin admin = new Admin().connect();
        admin.phone.longPressRow(R.id.listView_Setup, 0);

        // The title is found by the support library's alertTitle id.
        TextView title = admin.phone.dialogView(android.support.v7.appcompat.R.id.alertTitle);
        assertEquals("Device Firmware Version:", title.getText().toString());
        assertEquals("V1.03", ((TextView) admin.phone.dialogView(android.R.id.message)).getText().toString());
    }
}
