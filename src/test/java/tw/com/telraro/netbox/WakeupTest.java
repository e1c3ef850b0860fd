/*
 * Checks unlocking while the screen is off. Tapping open near a lock must start
 * WakeupAndUnlockActivity for a result under request code 3. That screen shows "Unlocking…" and
 * finishes with RESULT_OK, and once the result reaches MainActivity the task must move to the
 * back.
 */
package tw.com.telraro.netbox;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Wake-up screen. */
@RunWith(RobolectricTestRunner.class)
public class WakeupTest {

    @Test
    public void connectingWithTheScreenOffShowsTheWakeupScreenThenMovesToBack() {
        Phone phone = Phone.ready();
        E1kLock lock = new E1kLock("DOOR", "C0:FF:EE:00:00:01", -60);
        phone.startNear(lock);
        // The screen is reported as non-interactive only after startNear, so it is off just at the
        // moment of the tap.
        shadowOf((PowerManager) phone.app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);

        phone.click(R.id.imageButton_open);
        Intent[] wakeup = new Intent[1];
        // Each activity started for a result is drained, and only the one with request code 3 is
        // kept. The wait lasts up to 5 s.
        assertTrue(phone.until(() -> {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(phone.main).getNextStartedActivityForResult()) != null)
                if (started.requestCode == 3)
                    wakeup[0] = started.intent;
            return wakeup[0] != null;
        }, 5000));
        assertEquals(WakeupAndUnlockActivity.class.getName(), wakeup[0].getComponent().getClassName());

        // Robolectric does not launch the started activity itself, so the test builds the wake-up
        // screen from the captured intent.
        WakeupAndUnlockActivity screen = Robolectric.buildActivity(WakeupAndUnlockActivity.class, wakeup[0]).setup().get();
        String message = ((android.widget.TextView) screen.findViewById(R.id.textView_message)).getText().toString();
        assertTrue(message.startsWith("Unlocking"));
        assertTrue(phone.until(screen::isFinishing, 20000));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());

        // The result is not passed back by itself, so the test delivers it to MainActivity by
        // hand.
        shadowOf(phone.main).receiveResult(wakeup[0], Activity.RESULT_OK, null);
        assertTrue(shadowOf(phone.main).isTaskMovedToBack());
    }
}
