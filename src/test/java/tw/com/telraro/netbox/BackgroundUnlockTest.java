/*
 * Checks that an open tapped just before the app leaves the foreground is reported as a
 * notification naming the lock, and that coming back to the foreground removes it.
 */
package tw.com.telraro.netbox;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlock while in background. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundUnlockTest {

    @Test
    public void anUnlockDoneInBackgroundIsNotifiedAndResumeClearsIt() {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60);
        phone.startNear(lock);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) phone.app.getSystemService(Context.NOTIFICATION_SERVICE));

        phone.view(R.id.imageButton_open).performClick();
        // Paused and stopped right after the tap, so the unlock outcome arrives while the activity
        // is in the background.
        phone.controller.pause().stop();
        assertTrue(phone.until(() -> notifications.size() == 1, 5000));
        Notification posted = notifications.getAllNotifications().get(0);
        // The lock's advertised name DOOR appears in the text.
        assertEquals("OPEN the DOOR's DOOR!!", posted.extras.getString(Notification.EXTRA_TEXT));

        // Restarting and resuming clears every posted notification.
        phone.controller.restart().resume();
        assertEquals(0, notifications.size());
    }
}
