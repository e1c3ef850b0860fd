/*
 * Shows a dimmed alert screen over the lock screen, turns the display on and holds a wake lock,
 * then closes itself after a short countdown. onCreate starts a background timer thread, acquires
 * the wake lock, and builds a main-thread Handler. The thread posts MSG_NEED_UPDATE messages that
 * refresh the message text, then one MSG_TIMEOUT that clears keep-screen-on, releases the wake
 * lock and finishes with RESULT_OK. The countdown and the displayed device name live in static
 * fields, so they are shared by every instance in the process.
 */
package tw.com.telraro.netbox;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.Locale;

public class WakeupAndUnlockActivity extends AppCompatActivity {

    Handler mHandler;
    private KeyguardManager mKeyguardManager;
    private PowerManager mPowerManager;
    private PowerManager.WakeLock mWakeLock;

    private TextView mTextView_Message;

    /**
     * Set true in onStart and false in onStop, so it reports whether an instance is currently
     * visible; being static, it can be read without an instance.
     */
    static boolean isActive = false;

    static String msg_dev_addr = "";
    static String msg_dev_name = "";
    static Long msg_tick = SystemClock.elapsedRealtime();

    private final int MSG_FINISH = 0;
    private final int MSG_TIMEOUT = 1;
    private final int MSG_NEED_UPDATE = 2;

    final int notifyID = 1;

    private int mScreenTimeout = 30000;

    /**
     * Milliseconds left before the timeout; the timer thread subtracts 250 per tick, so 3000 takes
     * 12 ticks (about 3 s) to reach 0, and the next tick sends MSG_TIMEOUT. This class only
     * decrements it and never resets it.
     */
    static int aliveCount = 3000;
    static boolean isNeedUpdate = false;

    private static final String TAG = WakeupAndUnlockActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wakeup_and_unlock);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        WindowManager.LayoutParams params = getWindow().getAttributes();

        // Lets the window show over the keyguard, turn the screen on, and keep it on while this
        // activity is visible.
        params.flags |= WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                |  WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                |  WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                |  WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                |  WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;

        // Overrides the screen brightness for this window only, on the 0 to 1 scale.
        params.screenBrightness = 0.2f;
        getWindow().setAttributes(params);

        mTextView_Message = (TextView) findViewById(R.id.textView_message);

        Intent alarmIntent = getIntent();
        // getExtras returns null when the intent has no extras, and the getString calls below
        // would then throw, so the launching intent must carry these extras.
        Bundle data = alarmIntent.getExtras();

        final String DevName = data.getString("Dev_Name");
        final String DevAddr = data.getString("Dev_Addr");
        // getLong returns 0 when "Tick" is missing; the names and tick are only logged.
        final Long DevTick = data.getLong("Tick");

        start_one_sec_Thread();

        mPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // PARTIAL keeps the CPU running, ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock
        // is acquired, and ON_AFTER_RELEASE keeps the screen on a little longer after release.
        mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MyWakelockTag");

        // Acquired with no timeout; within this class it is released only in the MSG_TIMEOUT
        // branch.
        mWakeLock.acquire();

        Log.v(TAG, "WakeUp And Unlock !! Name: " + DevName + ", Addr: " + DevAddr
                + ", Tick: " + DevTick);

        Update_UnLock_Message_Text();

        // Created in onCreate, so it is bound to the main thread's looper and can touch views that
        // the timer thread cannot.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_FINISH: {
                        Log.d(TAG, "{MSG_FINISH}");
                        break;
                    }
                    case MSG_TIMEOUT: {
                        Log.d(TAG, "{MSG_TIMEOUT}");
                        // Dropping keep-screen-on lets the display time out normally once this
                        // window is gone.
                        WakeupAndUnlockActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                        // Wake locks are reference counted by default, and releasing one that is
                        // not held throws, hence the check.
                        if (mWakeLock.isHeld()) {
                            mWakeLock.release();
                        }

                        setResult(Activity.RESULT_OK);
                        WakeupAndUnlockActivity.this.finish();
                        break;
                    }
                    case MSG_NEED_UPDATE:
                        Log.d(TAG, "{MSG_NEED_UPDATE}");
                        Update_UnLock_Message_Text();
                        WakeupAndUnlockActivity.isNeedUpdate = false;
                        break;
                }
                super.handleMessage(msg);
            }
        };

    }

    @Override
    public void onBackPressed() {
        setResult(Activity.RESULT_OK);
        WakeupAndUnlockActivity.this.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActive = true;
        Log.v(TAG, "onStart()!!");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()!!");
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        Log.v(TAG, "onStop()!!");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG, "onNewIntent()!!");
    }

    private void SetNotification_Text() {
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager nManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        String mTitle = getResources().getString(R.string.app_name);
        String msgText = String.format(Locale.US, "OPEN the %s's DOOR!!",  "TEST");

        Notification n = new Notification.Builder(this.getApplicationContext())
                .setSmallIcon(android.R.drawable.ic_partial_secure)
                .setContentTitle(mTitle)
                .setContentText(msgText)
                .setSound(soundUri)
                .setVibrate(new long[]{100L, 200L})
                .setLights(0xFF00FF00, 500, 500)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();

        nManager.notify(notifyID, n);
    }

    private void Update_UnLock_Message_Text() {

        String mContentMessage = getResources().getString(R.string.text_wakeup_and_unlock_message);
        // The layout string is formatted with the static device name, which starts empty;
        // Locale.US keeps the formatting the same on every device locale.
        String msgText = String.format(Locale.US, mContentMessage,  msg_dev_name);

        mTextView_Message.setText(msgText);
    }

    private void sendProcessMessage(int command){

        Message message = new Message();
        message.what = command;

        // mHandler is null until onCreate assigns it, so messages sent earlier are dropped.
        if (null != mHandler){
            mHandler.sendMessage(message);
        }
    }

    private void start_one_sec_Thread(){

        // Counts aliveCount down every 250 ms, refreshing the message, then signals the timeout
        Thread timeoutThread = new Thread() {
            @Override
            public void run() {
                boolean isTimeout = false;

                while(!isTimeout){
                    if(WakeupAndUnlockActivity.aliveCount > 0) {
                        aliveCount = aliveCount - 250;
                        WakeupAndUnlockActivity.this.sendProcessMessage(MSG_NEED_UPDATE);
                    }
                    else {
                        WakeupAndUnlockActivity.this.sendProcessMessage(MSG_TIMEOUT);
                        isTimeout = true;
                    }

                    try {
                        // An interrupt only prints the stack trace and the loop carries on, so the
                        // thread ends only after sending MSG_TIMEOUT.
                        Thread.sleep(250);
                    } catch (InterruptedException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        };
        timeoutThread.start();
    }
}
