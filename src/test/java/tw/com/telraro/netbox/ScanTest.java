/*
 * Checks the lock list on the devices page. Locks are sorted by signal strength and re-sorted when
 * a signal changes. A lock that stops advertising is dropped, after which the main screen names
 * the closest lock that remains.
 */
package tw.com.telraro.netbox;

import android.graphics.Color;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Find locks. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    @Test
    public void locksAreListedStrongestFirstAndOneThatStopsAgesOut() {
        Phone phone = Phone.ready();
        E1kLock far = new E1kLock("FAR", "C0:FF:EE:00:00:01", -90);
        E1kLock near = new E1kLock("NEAR", "C0:FF:EE:00:00:02", -55);
        // At -116 this lock is never listed: once NEAR stops, the list holds only one entry.
        E1kLock gone = new E1kLock("GONE", "C0:FF:EE:00:00:03", -116);
        phone.startNear(near, far, gone);

        assertEquals(Color.WHITE, ((TextView) phone.view(R.id.textView_closest_device_name)).getCurrentTextColor());
        ListView devices = phone.devicesPage(2);
        assertEquals("NEAR", ((DevicesItem) devices.getItemAtPosition(0)).getDev_name());
        assertEquals("FAR", ((DevicesItem) devices.getItemAtPosition(1)).getDev_name());

        // Raising FAR to -40 makes it stronger than NEAR at -55, so it must move to the top.
        far.setRssi(-40);
        assertTrue(phone.until(() -> devices.getCount() > 0 && ((DevicesItem) devices.getItemAtPosition(0)).getDev_name().equals("FAR"), 3000));

        // Stopping NEAR leaves FAR, which the main screen must then name as the closest lock after
        // going back.
        near.stop();
        assertTrue(phone.until(() -> devices.getCount() == 1, 5000));
        assertEquals("FAR", ((DevicesItem) devices.getItemAtPosition(0)).getDev_name());
        phone.click(R.id.imageButton_devices_back);
        assertTrue(phone.until(() -> phone.text(R.id.textView_closest_device_name).equals("FAR"), 5000));
    }
}
