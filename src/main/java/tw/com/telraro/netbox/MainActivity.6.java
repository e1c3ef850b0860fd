/*
 * Drives a BLE lock device from an activity by feeding a FIFO queue of commands to a GATT service
 * one at a time, and updates the screen and system notifications as the state changes. Callers add
 * NKI_Queue_Item entries to nki_queue and call nki_queue_process repeatedly. Each call either
 * sends the next item as a characteristic write, a characteristic read, an RSSI read or a
 * disconnect, or counts toward a timeout for the item still in flight. The isNkiMessageProcessing
 * flag is the shared state that keeps only one command outstanding. The notification helpers all
 * post under id 1, so each one replaces whatever the previous one showed.
 */
package tw.com.telraro.netbox;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.TextView;
import java.util.Locale;
import java.util.Queue;

public class MainActivity extends AppCompatActivity
{
    /**
     * Log tag for the queue trace and timeout warnings below.
     */
    private static final String TAG;
    /**
     * Receives the ids posted by sendProcessMessage, so it must be assigned before that method is
     * first called.
     */
    Handler mHandler;
    /**
     * Scan results over the full range; nki_update_target_dev_name falls back to the first entry
     * of scanItems when nothing else applies.
     */
    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;
    /**
     * A non-empty dev_name here overrides every automatic choice and is shown in yellow.
     */
    private NKI_Scan_Item mNkiScanItem_ManualSelected;
    /**
     * Shown as the target name only while mPeriodUnLockFlag is true and its dev_name is non-empty.
     */
    private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
    /**
     * When true, lighting the open icon also posts the text, sound and vibration notification.
     */
    private boolean mIsBackGround_Mode;
    private boolean mPeriodUnLockFlag;
    private static RBLService mBluetoothLeService = null;
    /**
     * Pending commands in FIFO order. cmd_str picks the target: a characteristic UUID string,
     * "RSSI", a notification request or NKI_CMD_DO_DISCONNECT. Non-null data means write and null
     * data means read.
     */
    private Queue<NKI_Queue_Item> nki_queue;
    /**
     * True while one command is in flight; nki_queue_process polls no new item until this is false
     * again.
     */
    private boolean isNkiMessageProcessing;
    /**
     * cmd_str of the command in flight, kept only so the timeout warning can name it.
     */
    private String NkiMessageProcessing_Current;
    /**
     * Counts nki_queue_process calls made while a command is in flight; reset to 0 on each
     * dispatch and on each timeout.
     */
    private int NkiMessageProcess_timeout_count;
    /**
     * While false, nki_queue_process returns at once and queued items just wait.
     */
    private boolean isBLE_Service_Ready;
    /**
     * GATT handles for the device's characteristics. Write branches skip a null handle, but read
     * branches pass the handle to the service unchecked.
     */
    private BluetoothGattCharacteristic ble_ch_User_Enroll;
    private BluetoothGattCharacteristic ble_ch_User_Identify;
    private BluetoothGattCharacteristic ble_ch_User_Keep_Open;
    private BluetoothGattCharacteristic ble_ch_Admin_DateTime;
    private BluetoothGattCharacteristic ble_ch_Admin_Enroll;
    private BluetoothGattCharacteristic ble_ch_Admin_Identify;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Manage;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_List_Range;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_List_Data;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_NA;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Period;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Times;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Weekly;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Keypad_Unlock;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Nick_Name;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Tag_Manage;
    private BluetoothGattCharacteristic ble_ch_Admin_History_Range;
    private BluetoothGattCharacteristic ble_ch_Admin_History_Data;
    private BluetoothGattCharacteristic ble_ch_Admin_Config;
    private BluetoothGattCharacteristic ble_ch_Admin_Disconnect;
    private BluetoothGattCharacteristic ble_ch_Admin_Device_Name;
    private BluetoothGattCharacteristic ble_ch_Commun_Status;
    private BluetoothGattCharacteristic ble_ch_FW_Version;
    private ImageButton mImageButton_open;
    private TextView mTextView_closest_device_name;

    /**
     * Queue-only command with no characteristic behind it. It is matched by string value in the
     * read branch, so it must be enqueued with null data.
     */
    private static String NKI_CMD_DO_DISCONNECT = "NKI_CMD_DO_DISCONNECT";

    /**
     * Drops every pending command and releases the busy flag, so the next enqueued item goes out
     * on the next process call even if a reply to the last command never arrived.
     */
    private void nki_queue_clear()
    {
        nki_queue.clear();
        isNkiMessageProcessing = false;
    }

    /**
     * One step of the dispatcher, meant to be called again and again. With no command in flight it
     * polls and sends one item; otherwise it only advances the timeout count.
     */
    private void nki_queue_process()
    {
        if(!isBLE_Service_Ready)
            return;

        if(!isNkiMessageProcessing)
        {
            NKI_Queue_Item item = nki_queue.poll();
            if (item == null)
                return; // -~~~~~~~~~ Empty Queue Exit Point ~~~~~~~~~

            // The item counts as in flight from here on, even when no branch matches or its handle
            // is null and nothing is sent. Such an item holds the queue until the flag is cleared
            // or the timeout fires.
            isNkiMessageProcessing = true;
            NkiMessageProcess_timeout_count = 0;
            NkiMessageProcessing_Current = item.cmd_str;

            // Write path: the item's bytes are copied into the matching characteristic with
            // setValue, then passed to writeCharacteristic.
            if (item.data != null) {
                if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_USER_ENROLL.toString())) {
                    if (ble_ch_User_Enroll != null) {
                        ble_ch_User_Enroll.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_User_Enroll);
                        Log.v(TAG, "QUEUE:UUID_BLE_E1K_USER_ENROLL");
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_USER_IDENTIFY.toString())) {
                    if (ble_ch_User_Identify != null) {
                        ble_ch_User_Identify.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_User_Identify);
                        Log.v(TAG, "QUEUE:UUID_BLE_E1K_USER_IDENTIFY");
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN.toString())) {
                    if (ble_ch_User_Keep_Open != null) {
                        ble_ch_User_Keep_Open.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_User_Keep_Open);
                        Log.v(TAG, "QUEUE:UUID_BLE_E1K_USER_KEEP_OPEN");
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_DATETIME.toString())) {
                    if (ble_ch_Admin_DateTime != null) {
                        ble_ch_Admin_DateTime.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_DateTime);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_ENROLL.toString())) {
                    if (ble_ch_Admin_Enroll != null) {
                        ble_ch_Admin_Enroll.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Enroll);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY.toString())) {
                    if (ble_ch_Admin_Identify != null) {
                        ble_ch_Admin_Identify.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Identify);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE.toString())) {
                    if (ble_ch_Admin_Users_Manage != null) {
                        Log.v(TAG, "QUEUE:UUID_BLE_E1K_ADMIN_USERS_MANAGE");
                        ble_ch_Admin_Users_Manage.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_Manage);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE.toString())) {
                    if (ble_ch_Admin_Users_List_Range != null) {
                        ble_ch_Admin_Users_List_Range.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_List_Range);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA.toString())) {
                    if (ble_ch_Admin_Users_AC_NA != null) {
                        ble_ch_Admin_Users_AC_NA.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_AC_NA);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD.toString())) {
                    if (ble_ch_Admin_Users_AC_Period != null) {
                        ble_ch_Admin_Users_AC_Period.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_AC_Period);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES.toString())) {
                    if (ble_ch_Admin_Users_AC_Times != null) {
                        ble_ch_Admin_Users_AC_Times.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_AC_Times);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY.toString())) {
                    if (ble_ch_Admin_Users_AC_Weekly != null) {
                        ble_ch_Admin_Users_AC_Weekly.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_AC_Weekly);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK.toString())) {
                    if (ble_ch_Admin_Users_Keypad_Unlock != null) {
                        ble_ch_Admin_Users_Keypad_Unlock.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_Keypad_Unlock);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME.toString())) {
                    if (ble_ch_Admin_Users_Nick_Name != null) {
                        ble_ch_Admin_Users_Nick_Name.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_Nick_Name);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString())) {
                    if (ble_ch_Admin_Users_Tag_Manage != null) {
                        ble_ch_Admin_Users_Tag_Manage.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Users_Tag_Manage);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE.toString())) {
                    if (ble_ch_Admin_History_Range != null) {
                        ble_ch_Admin_History_Range.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_History_Range);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString())) {
                    if (ble_ch_Admin_Config != null) {
                        ble_ch_Admin_Config.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Config);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_DISCONNECT.toString())) {
                    if (ble_ch_Admin_Disconnect != null) {
                        ble_ch_Admin_Disconnect.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Disconnect);
                    }
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString())) {
                    if (ble_ch_Admin_Device_Name != null) {
                        ble_ch_Admin_Device_Name.setValue(item.data);
                        mBluetoothLeService.writeCharacteristic(ble_ch_Admin_Device_Name);
                    }
                } else if (item.cmd_str.equals(RBLService.BLE_E1K_ADMIN_USERS_TAG_MANAGE_NOTIFICATION)) {
                    if (ble_ch_Admin_Users_Tag_Manage != null) {
                        mBluetoothLeService.setCharacteristicNotification(ble_ch_Admin_Users_Tag_Manage, true);
                    }
                }
            } else {
                // Read path: the value is requested from the device here, and the result comes
                // back later through the service.
                if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_USER_ENROLL.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_User_Enroll);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_DATETIME.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_DateTime);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_Users_List_Range);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_Users_List_Data);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_Users_Tag_Manage);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_History_Range);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_History_Data);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_Config);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Admin_Device_Name);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_COMMUN_STATUS.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_Commun_Status);
                } else if (item.cmd_str.equals(RBLService.UUID_BLE_E1K_FW_VERSION.toString())) {
                    mBluetoothLeService.readCharacteristic(ble_ch_FW_Version);
                } else if (item.cmd_str.equals("RSSI")) {
                    mBluetoothLeService.readRssi();
                } else if (item.cmd_str.equals(NKI_CMD_DO_DISCONNECT)) {
                    // Disconnect is the only branch that checks the service for null before using
                    // it.
                    if (mBluetoothLeService != null)
                        mBluetoothLeService.disconnect();
                    Log.v(TAG, "QUEUE:NKI_CMD_DO_DISCONNECT");
                }
            }

        }
        else
        {
            // Busy path: nothing is sent, the call only ages the command in flight.
            NkiMessageProcess_timeout_count ++;
            // Example: a command is sent with the count at 0. The next 100 calls raise it to 100
            // and do nothing. The 101st call makes it 101, logs the timeout and clears the flag,
            // and the call after that sends the next queued item.
            if(NkiMessageProcess_timeout_count > 100) {
                Log.w(TAG, "nki_queue_process(): Timeout Occur!!(" + NkiMessageProcessing_Current + ")");
                isNkiMessageProcessing = false; // Clear Message Process Flag if Timeout Occur
                NkiMessageProcess_timeout_count = 0;
            }

        }

    }

    /**
     * Posts a notification whose tap reopens this activity with the intent that started it.
     * FLAG_UPDATE_CURRENT makes the request-code-1 pending intent take the latest extras.
     */
    private void SendNotification(String title, String message)
    {
        {
            Intent notificationIntent = getIntent();
            PendingIntent contentIntent = PendingIntent.getActivity(this.getApplicationContext(), 1, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            NotificationManager notificationMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            Notification mNotification = (new Notification.Builder(this.getApplicationContext()))
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true)
                    .build(); ;
            // Ongoing and no-clear are set after build, so the user cannot swipe this notification
            // away.
            mNotification.flags |= Notification.FLAG_ONGOING_EVENT;
            mNotification.flags |= Notification.FLAG_NO_CLEAR;
            // Id 1 is shared with the other helpers, so a later notify or cancel of id 1 replaces
            // or removes this one.
            notificationMgr.notify(1, mNotification);
        }
    }

    /**
     * Removes all of this app's notifications, not only id 1.
     */
    @SuppressLint("NewApi")
    private void ClearNotification()
    {
        {
            NotificationManager nManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            nManager.cancelAll();
        }
    }

    /**
     * Builds a bare notification that asks only for the LED: opaque green (0xFF00FF00), 1500 ms on
     * and 500 ms off, with ticker text.
     */
    @SuppressLint("NewApi")
    private void SetNotification_Light()
    {
        {
            // The returned intent is discarded; no pending intent is attached to this
            // notification.
            getIntent();

            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification mNotification = new Notification();
            mNotification.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
            mNotification.ledARGB = 0xFF00FF00;
            mNotification.ledOnMS = 1500; //闪光时间，毫秒
            mNotification.ledOffMS = 500;

            mNotification.tickerText = "Open The Door!!";
            // Posting and then cancelling id 1 straight away limits the effect to a brief LED and
            // ticker flash, and it also removes any id-1 notification posted by the other helpers.
            notificationMgr.notify(1, mNotification);
            notificationMgr.cancel(1);
        }
    }

    /**
     * Posts the door-open alert: default notification sound, a vibration that waits 100 ms and
     * then vibrates 200 ms, and a green light flashing 500 ms on and 500 ms off.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("NewApi")
    private void SetNotification_Text()
    {
        {
            // Sound
            Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationManager notificationMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            String title = getResources().getString(R.string.app_name);
            // The name comes from the on-screen label, so it must be updated first. Example: a
            // label of "Gate" gives "OPEN the Gate's DOOR!!". Locale.US keeps the formatting the
            // same on every device locale.
            String message = String.format(Locale.US, "OPEN the %s's DOOR!!", mTextView_closest_device_name.getText().toString() );
            Notification mNotification = (new Notification.Builder(this.getApplicationContext()))
                .setSmallIcon(android.R.drawable.ic_partial_secure)
                .setContentTitle(title)
                .setContentText(message)
                .setSound(soundUri)
                .setVibrate(new long[]{100, 200})
                .setLights(0xFF00FF00, 500, 500) // Green, 閃光時間，毫秒
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .build();
            notificationMgr.notify(1, mNotification);
        }
    }

    /**
     * Hands message_id to mHandler as Message.what, so the handler's own thread does the work
     * instead of the caller's thread.
     */
    private void sendProcessMessage(int message_id)
    {
        {
            android.os.Message message = new android.os.Message();
            message.what = message_id;
            mHandler.sendMessage(message);
        }
    }

    /**
     * Swaps the open button image. Only the open state in background mode raises an alert; the
     * closed state just resets the image.
     */
    private void nki_set_open_icon(boolean IsOpen)
    {
        if(IsOpen)
        {
            mImageButton_open.setImageResource(R.drawable.netbox_02_open_btn_on);
            if (mIsBackGround_Mode)
            {
                // This alert reads mTextView_closest_device_name, so the name label must already
                // be current when the icon is set to open.
                SetNotification_Text();
            }
        }
        else
            mImageButton_open.setImageResource(R.drawable.netbox_02_open_btn_off);
    }

    /**
     * Picks the device name to show and its colour. A manual selection always wins and is shown in
     * yellow. Otherwise, unless isClear is set and a device check passes, the auto-mode name is
     * used while the period unlock flag is set, or else the first full-range scan result. These
     * automatic names are shown in white.
     */
    private void nki_update_target_dev_name(boolean isClear)
    {
        String dev_name_s = "";
        if (mNkiScanItem_ManualSelected.dev_name.isEmpty())
        {
            // The device check runs only when the name is not being cleared
            if (!isClear && nki_Check_BLE_Device_Exist())
            {
                // Example: auto-mode name "Door A" with mPeriodUnLockFlag true shows "Door A". The
                // same name with the flag false falls through to the first full-range scan item.
                if (!mNkiScanItem_AutoModeSelected.dev_name.isEmpty() && mPeriodUnLockFlag )
                {
                    dev_name_s = mNkiScanItem_AutoModeSelected.dev_name;
                }
                else
                {
                    // Takes the first entry of the full-range scan list.
                    dev_name_s = mNkiScanItemData_FullRange.scanItems.get(0).dev_name;
                }
            }

            // White is set even when the name stays empty, so a cleared label never keeps the
            // yellow colour of a manual selection.
            mTextView_closest_device_name.setTextColor(Color.WHITE);
        }
        else
        {
            dev_name_s = mNkiScanItem_ManualSelected.dev_name;
            mTextView_closest_device_name.setTextColor(Color.YELLOW);
        }

        // The text is always overwritten, so an empty dev_name_s blanks the label.
        mTextView_closest_device_name.setText(dev_name_s);
    }

}
