/*
 * Checks that losing the lock's link mid-session undoes the session: with a history read queued, a
 * drop must bring back the main screen, empty the request queue and clear the selected lock's
 * address.
 */
package tw.com.telraro.netbox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Queue;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The lock drops the link. */
@RunWith(RobolectricTestRunner.class)
public class DropTest {

    @Test
    public void aDroppedLinkReturnsToMainAndClearsQueueAndSelections() {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60).config(false, 0, 5, 0xE, 0)
                .deviceName("DOOR").firmware(1, 0);
        phone.startNear(lock);
        phone.click(R.id.imageButton_setting);
        phone.pick(0);
        // Picking the first row of the settings dialog connects, and the setup list shows once the
        // link is up.
        assertTrue(phone.until(() -> phone.shown(R.id.listView_Setup), 5000));
        phone.click(R.id.button_setup_History);
        Queue<?> queue = Phone.field(phone.main, "nki_queue");
        // The history page has queued requests, so the empty queue after the drop shows the drop
        // cleared them.
        assertFalse(queue.isEmpty());

        lock.drop();
        phone.run(300);
        assertTrue(phone.shown(R.id.relativeLayout_Main));
        assertFalse(phone.shown(R.id.relativeLayout_History));
        assertTrue(queue.isEmpty());
        NKI_Scan_Item selected = Phone.field(phone.main, "mNkiScanItem_CurrentSelected");
        assertEquals("", selected.dev_addr);
    }
}
