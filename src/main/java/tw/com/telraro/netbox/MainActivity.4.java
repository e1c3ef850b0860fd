/*
 * Connects an Android activity to BLE lock devices. It scans only for devices advertising one
 * service UUID, talks to them through a bound RBLService, and handles GATT write results by
 * updating stored device data and dropping the link. onResume builds the scan settings or asks the
 * user to turn Bluetooth on, and the two result callbacks use request codes 1 to 3 to finish,
 * relaunch or background the app. nki_Check_Gatt_Write_Result sets flags and counters that a
 * once-per-second background loop also reads. That loop, started by sys_one_sec_Thread, repeats a
 * one-time user identify while periodic unlock is on, and otherwise re-syncs the admin date-time
 * when the command queue is empty.
 */
package tw.com.telraro.netbox;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.ParcelUuid;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;

public class MainActivity extends AppCompatActivity {

    /**
     * Log tag shared by every Log call here, including those made from the one-second thread.
     */
    private final static String TAG;

    /**
     * Set true when a USER_IDENTIFY write completes, or when periodic unlock gives up after more
     * than 15 retries; the one-second loop reads it to reset or grow its retry count.
     */
    private boolean isUserIdentidfyDone;
    /**
     * Reset to 0 each time a USER_IDENTIFY write completes.
     */
    private int ManualMode_Trigger;
    /**
     * Reset to 0 each time a USER_KEEP_OPEN write completes.
     */
    private int Manual_KeepOpen_Trigger;

    /**
     * True from onResume until onStop; static, so it can be read without an activity instance.
     */
    static   boolean               isActive;

    /**
     * False while the activity is resumed, set true in onStop.
     */
    private boolean mIsBackGround_Mode;
    /**
     * While true, the one-second loop re-issues the one-time identify every fifth tick; it takes
     * priority over mPeriodKeepAdminMode.
     */
    private boolean                mPeriodUnLockFlag;
    /**
     * Checked by the one-second loop only when mPeriodUnLockFlag is false.
     */
    private boolean                mPeriodKeepAdminMode;


    /**
     * A single Toast reused for every message, so a new text replaces the one on screen instead of
     * queueing; created lazily by nki_show_toast_msg.
     */
    private  static Toast          toastItem;
    /**
     * Static service handle; onDestroy disconnects and closes it, and its current device address
     * is recorded after a user identify.
     */
    private  static RBLService     mBluetoothLeService;
    private  static BluetoothAdapter mBluetoothAdapter;


    /**
     * Holds per-device data, including the last-identify time keyed by device address.
     */
    private NKI_E1K_DEVICES_DATA mNkiDevices_data;

    /**
     * Supplies the name and address stored when an ADMIN_ENROLL write completes.
     */
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    /**
     * Receives the device address after each completed USER_IDENTIFY.
     */
    private NKI_Scan_Item mNkiScanItem_LastIdentified;

    /**
     * Cleared when periodic unlock gives up after its retry limit.
     */
    private boolean isNeedConnect;

    /**
     * These three scan members are rebuilt in onResume only when the adapter exists and is
     * enabled; otherwise they keep their earlier values.
     */
    private BluetoothLeScanner mLEScanner;
    private ScanSettings mLEScanSettings;
    private List<ScanFilter> mLEScanFilters;

    private SensorManager mSensorManager;
    private SensorEventListener mAccelerometerListener;

    /**
     * Pending commands; the keep-admin date-time sync runs only while this is empty.
     */
    private Queue<NKI_Queue_Item> nki_queue;

    /**
     * Ended and disconnected in onStop.
     */
    private GoogleApiClient client;

    /****************************************************************************
     * Activity Override Methods
     ***************************************************************************/
    @Override
    protected void onResume() {

        super.onResume();
        isActive = true;

        // A missing or disabled adapter triggers the enable prompt with request code 1;
        // onActivityResult finishes the activity if the user cancels it.
        if (null != mBluetoothAdapter && mBluetoothAdapter.isEnabled()) {
            mLEScanner = mBluetoothAdapter.getBluetoothLeScanner();
            // Low-latency mode plus a filter on RBLService.UUID_BLE_E1K_SERVICE, converted through
            // its string form into a ParcelUuid, so the scanner reports only devices advertising
            // that service.
            mLEScanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build();
            mLEScanFilters = new ArrayList<>();
            ScanFilter ns_filter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(RBLService.UUID_BLE_E1K_SERVICE.toString())).build();
            mLEScanFilters.add(ns_filter);
        }
        else {
            // Request code 1: Bluetooth enable request
            Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(intent, 1);
        }

        ClearNotification();
        mIsBackGround_Mode = false;
        // onDestroy unregisters this receiver inside a try/catch, so a failure there does not stop
        // the rest of the teardown.
        registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActive = false;
        // Ends the indexing action on client before client.disconnect is called on the next lines.
        AppIndex.AppIndexApi.end(client, getIndexApiAction());

        mIsBackGround_Mode = true;
        client.disconnect();
    }

    @Override
    protected void onDestroy() {
        ClearNotification();

        // The service is disconnected before it is closed, and both happen before the unbind.
        if (mBluetoothLeService != null) {
            mBluetoothLeService.disconnect();
            mBluetoothLeService.close();
        }

        if (mServiceConnection != null) {
            unbindService(mServiceConnection);
        }

        try {
            unregisterReceiver(mGattUpdateReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        mSensorManager.unregisterListener(mAccelerometerListener);

        // Kills the app's own process, which also ends the endless one-second thread and every
        // static field along with the activity.
        android.os.Process.killProcess(android.os.Process.myPid());
        super.onDestroy();
    }

    /******************************************************************
     * Intent Call Back Overrides
     *****************************************************************/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request codes: 1 = Bluetooth enable, 2 = CSV file save, 3 = wake-up and unlock
        if(requestCode == 1 && resultCode == Activity.RESULT_CANCELED) {
            // Scanning needs Bluetooth, so declining the enable prompt closes the activity; the
            // early return skips the rest, including the super call.
            finish();
            return;
        }

        // Runs for every result except a cancelled code-1 prompt.
        update_system_ble_mac_addrss();

        if(requestCode == 2 && resultCode == Activity.RESULT_OK) {
            nki_show_toast_msg("REQUEST_CSV_FILE_SAVE");
        }

        if ((requestCode == 3) && (resultCode == Activity.RESULT_OK)) {
            Log.v(TAG, "REQUEST_WAKEUP_AND_UNLOCK ==> OK");
            moveTaskToBack(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 3: all permissions requested at once
        if(requestCode == 3) {

            // All three permissions must be granted. For example, grantResults {0, 0, -1}
            // (granted, granted, denied) or fewer than three entries reaches finish(). On success,
            // the app's own launch intent is started with FLAG_ACTIVITY_CLEAR_TOP so it starts
            // over with the permissions in place.
            if((grantResults.length >= 3) &&
                    (grantResults[0] == PackageManager.PERMISSION_GRANTED) &&
                    (grantResults[1] == PackageManager.PERMISSION_GRANTED) &&
                    (grantResults[2] == PackageManager.PERMISSION_GRANTED)) {
                Log.v(TAG, "PERMISSION_REQUEST_ALL ==> OK");

                Intent mStartActivity = getBaseContext().getPackageManager().getLaunchIntentForPackage(getBaseContext().getPackageName());
                mStartActivity.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(mStartActivity);
            }
            else {
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        boolean mBackPress = true;

        // Navigate back through the layout views; unknown views send the task to back
        switch (nki_Get_Current_Layout_View()) {
            case 1:
                mBackPress = false;
                nki_Force_BLE_Disconnect();
                nki_Change_Layout_View(0);
                break;

            case 2:
            case 3:
                mBackPress = false;
                nki_Change_Layout_View(1);
                break;

            case 4:
                mBackPress = false;
                nki_Change_Layout_View(2);
                break;

            case 5:
                mBackPress = false;
                nki_Change_Layout_View(0);
                break;

            default:
                mBackPress = true;
                break;
        }

        if(mBackPress) {
            moveTaskToBack(true);
        }
    }

    /****************************************************************************
     * Gatt Action Methods
     ***************************************************************************/
    public final ServiceConnection mServiceConnection;

    private final BroadcastReceiver mGattUpdateReceiver;

    /**
     * Receives the UUID string of a characteristic whose write finished and compares it with each
     * RBLService constant's string form. Only USER_ENROLL, USER_IDENTIFY, USER_KEEP_OPEN and
     * ADMIN_ENROLL change state; the other matches only set the label that is logged at the end.
     */
    private void nki_Check_Gatt_Write_Result(String mUuid) {
        String mCommandMsg = "";

        if (mUuid.equals(RBLService.UUID_BLE_E1K_USER_ENROLL.toString())) {
            mCommandMsg = "USER_ENROLL";
            nki_Force_BLE_Disconnect();
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_USER_IDENTIFY.toString())) {
            mCommandMsg = "USER_IDENTIFY";
            // Shows the open icon and marks the identify done, which resets the one-second loop's
            // retry count. It then stores the identify time and address of the device the service
            // still reports as connected, and only after both address reads drops the link.
            nki_set_open_icon(true);

            ManualMode_Trigger = 0;
            Log.v(TAG, "<< USER_IDENTIFY >> DONE!!");
            isUserIdentidfyDone = true;
            mNkiDevices_data.set_device_last_identify_ticks_ms_by_addr(mBluetoothLeService.getBluetoothDeviceAddress());
            mNkiScanItem_LastIdentified.dev_addr = mBluetoothLeService.getBluetoothDeviceAddress();
            nki_Force_BLE_Disconnect();
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN.toString())) {
            mCommandMsg = "USER_KEEP_OPEN";
            // Keep-open shows the open icon and resets its trigger before disconnecting, the same
            // way identify does, but records no device data.
            nki_set_open_icon(true);

            Manual_KeepOpen_Trigger = 0;
            Log.v(TAG, "<< USER_KEEP_OPEN >> DONE!!");

            nki_Force_BLE_Disconnect();
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_DATETIME.toString())) {
            mCommandMsg = "ADMIN_DATETIME";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_ENROLL.toString())) {
            mCommandMsg = "ADMIN_ENROLL";
            Log.v(TAG, "<< ADMIN_ENROLL >> DONE!!");
            String dev_name;
            // Enrolls the currently selected device's name and address with fixed user name and
            // password values.
            dev_name = mNkiScanItem_CurrentSelected.dev_name;
            String dev_addr;
            dev_addr = mNkiScanItem_CurrentSelected.dev_addr;
            String dev_username = "ADMIN.";
            String dev_userpwd = "12345";

            nki_Set_DeviceData_Enrolled(dev_name, dev_addr, dev_username, dev_userpwd);
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY.toString())) {
            mCommandMsg = "ADMIN_IDENTIFY";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE.toString())) {
            mCommandMsg = "ADMIN_USERS_MANAGE";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE.toString())) {
            mCommandMsg = "ADMIN_USERS_LIST_RANGE";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA.toString())) {
            mCommandMsg = "ADMIN_USERS_AC_NA";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD.toString())) {
            mCommandMsg = "ADMIN_USERS_AC_PERIOD";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES.toString())) {
            mCommandMsg = "ADMIN_USERS_AC_TIMES";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY.toString())) {
            mCommandMsg = "ADMIN_USERS_AC_WEEKLY";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK.toString())) {
            mCommandMsg = "ADMIN_USERS_KEYPAD_UNLOCK";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME.toString())) {
            mCommandMsg = "ADMIN_USERS_NICK_NAME";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString())) {
            mCommandMsg = "ADMIN_USERS_TAG_MANAGE";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE.toString())) {
            mCommandMsg = "ADMIN_HISTORY_RANGE";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString())) {
            mCommandMsg = "E1K_ADMIN_CONFIG";
        }
        else if (mUuid.equals(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString())) {
            mCommandMsg = "ADMIN_DEVICE_NAME";
        }
        else if (mUuid.equals(RBLService.BLE_E1K_ADMIN_USERS_TAG_MANAGE_NOTIFICATION.toString())) {
            mCommandMsg = "ADMIN_USERS_TAG_MANAGE_NOTIFICATION";
        }
        else {
            // An unmatched UUID is logged with its value and leaves the label empty.
            mCommandMsg = "";
            Log.v(TAG, "nki_Check_Gatt_Write_Result() Unknown : " + mUuid);
        }
        Log.v(TAG, "nki_Check_Gatt_Write_Result(): " + mCommandMsg);
    }

    /****************************************************************************
     * UI Helper Methods
     ****************************************************************************/
    public void nki_Hide_Action_Bar() {
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns null when the theme has no action bar, so this checks before
        // hiding it.
        if(actionBar != null) {
            actionBar.hide();
        }
    }

    public void nki_show_toast_msg(String toast_msg) {
        if(toastItem ==  null) {
            toastItem = Toast.makeText(MainActivity.this, "", Toast.LENGTH_SHORT);
        }
        // An empty message cancels the visible toast; any other text replaces it. toast_msg must
        // not be null, because equals is called on it.
        if(toast_msg.equals("")) {
            toastItem.cancel();
        }
        else {
            toastItem.setText(toast_msg);
            toastItem.show();
        }
    }

    /**
     * Starts an endless daemon-less loop that ticks once per second; each call starts another loop
     * with its own counters.
     */
    private void sys_one_sec_Thread() {

        Thread t1s = new Thread() {
            @Override
            public void run() {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DEFAULT);

                int     mSoaking_tick;
                mSoaking_tick = 0;

                int     mRetry_times;
                mRetry_times = 0;

                int     keep_admin_soaking;
                keep_admin_soaking = 0;

                while(true) {
                    if(mPeriodUnLockFlag) {
                        // Tick trace: at 0 an identify is sent and the counter set to 4, then 3,
                        // 2, 1 and 0 pass, so an identify goes out every five seconds.
                        if(mSoaking_tick == 0) {
                            set_E1k_User_Identify_OneTime();
                            mSoaking_tick = 4;
                            Log.v(TAG, "Do ==> Period Un-Lock !!");
                        }
                        else {
                            mSoaking_tick--;
                            Log.v(TAG, "Soaking ==> Period Un-Lock Tick = " + mSoaking_tick);
                        }
                        // Period Unlock Function ...
                        if(isUserIdentidfyDone) {
                            Log.v(TAG, "Do ==> Period Un-Lock --> isUserIdentidfyDone = " + isUserIdentidfyDone);
                            mRetry_times = 0;
                        }
                        else {
                            // Counts seconds without a finished identify. On the 16th consecutive
                            // one the count exceeds 15, so the loop forces the done flag and
                            // clears isNeedConnect, which stops further retry counting.
                            mRetry_times++;
                            Log.v(TAG, "Do ==> Period Un-Lock --> Retry (" + mRetry_times + ")");
                            if(mRetry_times > 15) {
                                Log.v(TAG, "Do ==> Period Un-Lock --> Retry Timeout!!");
                                isUserIdentidfyDone = true;
                                isNeedConnect = false;
                            }
                        }
                    }
                    else if (mPeriodKeepAdminMode) {
                        Log.v(TAG, "In ==> Keep Admin Mode!!");
                        // The counter climbs from 0 to 15 over fifteen ticks, and the sixteenth
                        // tick resets it. A sync is attempted about every 16 seconds, and it is
                        // skipped entirely, not delayed, when the queue holds commands.
                        if(keep_admin_soaking < 15) {
                            keep_admin_soaking++;
                        }
                        else {
                            keep_admin_soaking = 0;
                            if(nki_queue.isEmpty()) {
                                sync_Admin_DateTime();
                                Log.d(TAG, "Queue Empty, Do ==> Keep Admin Mode!!");
                            }
                        }
                    }
                    // An interrupt only cuts this sleep short; it is logged and the loop keeps
                    // running.
                    try {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        t1s.start();

    }

}
