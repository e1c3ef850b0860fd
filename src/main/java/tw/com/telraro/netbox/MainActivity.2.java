/*
 * Keeps the BLE client state of one Android screen and wires up the three callbacks that feed it.
 * The constructor resets every connection flag, characteristic handle, queue and retry counter. It
 * also builds three callbacks. A ServiceConnection stores the bound RBLService. A
 * BroadcastReceiver turns GATT events into process messages, layout changes and data updates
 * chosen by characteristic UUID. A ScanCallback keeps an RSSI-sorted list of nearby devices and,
 * in unlock mode, picks one enrolled device for auto mode. The receiver and callback share
 * isNkiMessageProcessing, the scan selections and mPeriodScanLock.
 */
package tw.com.telraro.netbox;

import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * All mutable state is instance state except mBluetoothLeService, which is static and so shared by
 * every instance of this activity.
 */
public class MainActivity extends AppCompatActivity {
    private static final String TAG;

    final int notifyID = 1;

    private final int MSG_DEV_BASE = 0x00;
    /**
     * Device message codes are offsets from MSG_DEV_BASE, so MSG_DEV_FOUND is 0 + 5 = 5 and the
     * screen codes jump to 21 and 22.
     */
    private final int MSG_DEV_NO_FOUND = MSG_DEV_BASE + 0;
    private final int MSG_DEV_RANGE_EXCEED = MSG_DEV_BASE + 1;
    private final int MSG_DEV_CONNECT_FAIL = MSG_DEV_BASE + 2;
    private final int MSG_DEV_OK = MSG_DEV_BASE + 3;
    private final int MSG_DEV_READY = MSG_DEV_BASE + 4;
    private final int MSG_DEV_FOUND = MSG_DEV_BASE + 5;
    private final int MSG_SCREEN_ON = MSG_DEV_BASE + 21;
    private final int MSG_SCREEN_OFF = MSG_DEV_BASE + 22;
    private final int MSG_CLEAN_DATA_ALL = MSG_DEV_BASE + 34;
    private final int MSG_CLEAN_SCAN_LIST = MSG_DEV_BASE + 35;
    /**
     * Progress bar codes start at 50: SETUP uses 51 to 53, HISTORY 54 to 56 and USERS 57 to 59, so
     * none overlaps the device codes below 50.
     */
    private final int MSG_PROGRESS_BAR_SETUP_BASE = 50;
    private final int MSG_PROGRESS_BAR_SETUP_VISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 1;
    private final int MSG_PROGRESS_BAR_SETUP_INVISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 2;
    private final int MSG_PROGRESS_BAR_SETUP_GONE = MSG_PROGRESS_BAR_SETUP_BASE + 3;
    private final int MSG_PROGRESS_BAR_HISTORY_VISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 4;
    private final int MSG_PROGRESS_BAR_HISTORY_INVISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 5;
    private final int MSG_PROGRESS_BAR_HISTORY_GONE = MSG_PROGRESS_BAR_SETUP_BASE + 6;
    private final int MSG_PROGRESS_BAR_USERS_VISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 7;
    private final int MSG_PROGRESS_BAR_USERS_INVISIBLE = MSG_PROGRESS_BAR_SETUP_BASE + 8;
    private final int MSG_PROGRESS_BAR_USERS_GONE = MSG_PROGRESS_BAR_SETUP_BASE + 9;

    private final int MSG_BACKUP_OK = 100;
    private final int MSG_RESTORE_OK = 200;
    private final int MSG_SYS_DEVICES_TABLE_FILE_SAVE = 300;
    private final int MSG_SYS_DEVICES_TABLE_FILE_DEFAULT = 301;
    private final int MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK = 302;
    private final int MSG_SYS_DEVICES_TABLE_REFRESH = 310;

    /**
     * Connection state codes run from 0 to 3, separate from the message codes above.
     */
    private final int STATE_IDLE = 0x00;
    private final int STATE_CONNECT = 0x01;
    private final int STATE_DISCONNECT = 0x02;
    private final int STATE_KEEP_CONNECTION = 0x03;

    /**
     * ACCESS_FINE_LOCATION is the permission Android asks for before BLE scans return results; the
     * two storage permissions cover file reads and writes.
     */
    String[] PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

    /**
     * Layout codes are 0 to 5, with 99 kept apart for an unknown view; the receiver returns to
     * VIEW_LAYOUT_MAIN on disconnect.
     */
    private final int VIEW_LAYOUT_MAIN = 0;
    private final int VIEW_LAYOUT_SETUP = 1;
    private final int VIEW_LAYOUT_USERS = 2;
    private final int VIEW_LAYOUT_HISTORY = 3;
    private final int VIEW_LAYOUT_USERS_EDIT = 4;
    private final int VIEW_LAYOUT_DEVICES = 5;
    private final int VIEW_LAYOUT_UNKNOWN = 99;


    private final String ADMIN_USER_NAME = "ADMIN.";
    private final String ADMIN_USER_NICK = "Supervisor";
    private final String ADMIN_USER_PASSWORD = "12345";

    /**
     * mTagManage_MAC_STR starts from this string until a tag manage reply sets it.
     */
    private final String EMPTY_MAC_ADDR_STR = "00:00:00:00:00:00";
    private static RBLService mBluetoothLeService;

    private final int PROCESS_THREAD_PRIORITY = 0;

    // Device Constant.
    private final int E1K_DEVICE_NAME_MAX_BYTES = 16;


    private NKI_Device_Settings mDevice_Settings = new NKI_Device_Settings();
    private NKI_E1K_DB_DATA mE1K_DB_Data = new NKI_E1K_DB_DATA();

    // Devices Data.
    private ArrayList<DevicesItem> mDevicesItemsArrayList = new ArrayList<DevicesItem>();

    private ArrayList<DevicesItem> mDevices_ManualSelect_ItemsArrayList = new ArrayList<DevicesItem>();

    /**
     * AUTO and the all-FF address name the auto mode entry, so it stays apart from real device
     * entries.
     */
    private final String E1K_AUTO_MODE_DEV_NAME = "AUTO";
    private final String E1K_AUTO_MODE_DEV_ADDR = "FF:FF:FF:FF:FF:FF";

    // History Data.
    private ArrayList<HistoryItem> mHistoryItemArrayList = new ArrayList<HistoryItem>();
    /**
     * E1K_ADM_HISTORY_RANGE_MAX times E1K_ADM_HISTORY_ARRAY_MAX gives the E1K_ADM_HISTORY_TOTAL
     * below.
     */
    private final int E1K_ADM_HISTORY_ARRAY_MAX = 7;
    private final int E1K_ADM_HISTORY_TOTAL = 2016;// (288 records * 7 days) = 2016.
    private final int E1K_ADM_HISTORY_RANGE_MAX = 288;

    private NKI_E1K_HISTORY_DATA mE1K_HISTORY_Data = new NKI_E1K_HISTORY_DATA();

    /**
     * User manage operation codes: add, edit and delete are 0 to 2, and reset-all is 0x21.
     */
    private final byte E1K_MANAGE_TYPE_ADD = 0x00;
    private final byte E1K_MANAGE_TYPE_EDIT = 0x01;
    private final byte E1K_MANAGE_TYPE_DELETE = 0x02;
    private final byte E1K_MANAGE_TYPE_RESET_ALL = 0x21;

    /**
     * Tag manage operation codes; the status codes below track the reply, with mTagManage_Status
     * starting at NA.
     */
    private final byte E1K_TAG_MANAGE_TYPE_ADD = 0x00;
    private final byte E1K_TAG_MANAGE_TYPE_ENROLL = 0x01;
    private final byte E1K_TAG_MANAGE_TYPE_DELETE = 0x02;
    private final byte E1K_TAG_MANAGE_TYPE_CANCEL = 0x03;

    private final byte E1K_TAG_MANAGE_STATUS_NA = 0x00;
    private final byte E1K_TAG_MANAGE_STATUS_OK = 0x01;
    private final byte E1K_TAG_MANAGE_STATUS_WAITING = 0x02;
    private final byte E1K_TAG_MANAGE_STATUS_TIMEOUT = 0x03;
    private final byte E1K_TAG_MANAGE_STATUS_FAIL = 0x04;
    private final byte E1K_TAG_MANAGE_STATUS_SUCCESS = 0x05;

    private byte mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;
    private String mTagManage_MAC_STR = EMPTY_MAC_ADDR_STR;

    // Users Items.
    private ArrayList<UsersItem> mUsersItems = new ArrayList<>();

    private NKI_E1K_USERS_DATA mE1K_USERS_Data = new NKI_E1K_USERS_DATA();

    /**
     * -1 means no user row is being edited.
     */
    private int mUsers_Edit_Curr_Item_idx = -1;

    private final int E1K_NICK_NAME_ARRAY_MAX = 12;

    // Global Variables.
    private boolean isClicked_enroll = false;


    /**
     * Runs before onCreate, so it only sets fields and builds callbacks; nothing here touches
     * views or Bluetooth.
     */
    public MainActivity() {
        isClicked_setting = false;
        isClicked_open = false;
        isLongClicked_open = false;
        isClicked_auto = false;
        isBLE_Connected = false;
        isNeedConnect = false;
        isBLE_Service_Ready = false;
        isAdminConfig_Latest = false;

        // ---- BLE Characteristic ---- //
        ble_ch_User_Enroll = null;
        ble_ch_User_Identify = null;
        ble_ch_User_Keep_Open = null;
        ble_ch_Admin_DateTime = null;
        ble_ch_Admin_Enroll = null;
        ble_ch_Admin_Identify = null;
        ble_ch_Admin_Users_Manage = null;
        ble_ch_Admin_Users_List_Range = null;
        ble_ch_Admin_Users_List_Data = null;
        ble_ch_Admin_Users_AC_NA = null;
        ble_ch_Admin_Users_AC_Period = null;
        ble_ch_Admin_Users_AC_Times = null;
        ble_ch_Admin_Users_AC_Weekly = null;
        ble_ch_Admin_Users_Keypad_Unlock = null;
        ble_ch_Admin_Users_Nick_Name = null;
        ble_ch_Admin_Users_Tag_Manage = null;
        ble_ch_Admin_History_Range = null;
        ble_ch_Admin_History_Data = null;
        ble_ch_Admin_Config = null;
        ble_ch_Admin_Disconnect = null;
        ble_ch_Admin_Device_Name = null;
        ble_ch_Commun_Status = null;
        ble_ch_FW_Version = null;

        // Six zero bytes, one per byte of a BLE MAC address, until a real address is stored.
        mSYS_BLE_MAC_Address_RAW = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        mDevice = null;

        isNkiMessageProcessing = false;
        NkiMessageProcess_timeout_count = 0;
        NkiMessageProcessing_Current = "";
        nki_queue = new LinkedList<>();
        nkiAutoIdQueue = new NKI_Auto_ID_Queue();

        // Period Scan Start.
        mIsBackGround_Mode = false;
        mNkiScanItemData_FullRange = new NKI_Scan_Items_Data();
        mPeriodScanFlag = false;
        mPeriodScanStarted = false;
        mPeriodUnLockFlag = false;
        mPeriodKeepAdminMode = false;
        // mPeriodScanRefresh_Max is 4, the same value onScanResult writes into
        // mPeriodScanRefreshCnt on every result.
        mPeriodScanRefresh_Max = 4;
        mPeriodScanRefreshCnt = 0;
        // This lock guards mNkiScanItemData_FullRange between scan callbacks; onScanResult only
        // uses tryLock, so a result that arrives while the lock is held is dropped.
        mPeriodScanLock = new ReentrantLock();

        // Manual Mode.
        mNkiScanItem_CurrentSelected = new NKI_Scan_Item();
        mNkiScanItem_ManualSelected = new NKI_Scan_Item();
        mNkiScanItem_AutoModeSelected = new NKI_Scan_Item();
        mNkiScanItem_LastIdentified = new NKI_Scan_Item();
        mNkiScanItem_Closet_Device_Name_Force_Update_Max = 5;
        // The force-update counter starts equal to its maximum of 5.
        mNkiScanItem_Closet_Device_Name_Force_Update_Cnt = 5;

        AutoMode_DetectRSSI = NKI_E1K_FUNCS.E1K_DEVICES_BLE_RSSI_DETECT_DEFAULT;
        // Devices weaker than -115 dBm are never added to the full-range list, and a listed device
        // is removed once it drops below this level.
        FullRange_DetectRSSI = -115;

        TryConnectBLE_Retry_Cnt = 0;
        // Connection attempts are allowed 3 retries, manual mode 15 and manual keep-open 3; each
        // counter starts at 0.
        TryConnectBLE_Retry_Max = 3;

        isUserIdentidfyDone = false;
        ManualMode_Trigger = 0;
        ManualMode_Retry_Cnt = 0;
        ManualMode_Retry_Max = 15;

        Manual_KeepOpen_Trigger = 0;
        Manual_KeepOpen_Retry_Cnt = 0;
        Manual_KeepOpen_Retry_Max = 3;

        // Step Counter.
        gravity = new float[3];
        linear_acceleration = new float[3];

        // Auto ID Target Nick Name ArrayList.
        mNkiUser_ArrayList = new ArrayList<>();
        mNkiUser_ArrayList_isCompleted = false;

        // Auto ID Target History Mac Addr ArrayList.
        mNkiHistory_ArrayList = new ArrayList<>();

        mNkiDevices_data = null;

        // Binding is asynchronous, so mBluetoothLeService stays null until onServiceConnected
        // runs.
        mServiceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is cast to RBLService.LocalBinder, so this connection only works with
                // a binding to RBLService.
                mBluetoothLeService = ((RBLService.LocalBinder) binder).getService();
                // If initialize() returns false the activity closes itself, because no GATT work
                // can follow.
                if (!mBluetoothLeService.initialize()) {
                    Log.e(TAG, "Unable to initialize Bluetooth");
                    finish();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mBluetoothLeService = null;
            }
        };

        // Every branch keys on intent action strings, and data branches also key on the "UUID"
        // extra compared with RBLService UUID constants.
        mGattUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                String uuid = intent.getStringExtra("UUID");
                // A disconnect disconnects and closes the service if bound, returns the UI to the
                // main layout, sets mPeriodScanFlag and clears the current and auto-mode
                // selections. It also marks the user list incomplete, so the next connection
                // starts fresh.
                if ("ACTION_GATT_DISCONNECTED".equals(action)) {
                    Log.v(TAG, "mGattUpdateReceiver = ACTION_GATT_DISCONNECTED");
                    if (mBluetoothLeService != null) {
                        mBluetoothLeService.disconnect();
                        mBluetoothLeService.close();
                    }
                    sendProcessMessage(MSG_DEV_NO_FOUND);
                    nki_set_open_icon(false);
                    nki_Change_Layout_View(VIEW_LAYOUT_MAIN);
                    // Clearing the flag here stops a request that got no reply from holding the
                    // processing state after the link is lost.
                    isNkiMessageProcessing = false;
                    mPeriodScanFlag = true;
                    mNkiScanItem_CurrentSelected.clear();
                    mNkiScanItem_AutoModeSelected.clear();
                    mNkiUser_ArrayList_isCompleted = false;
                } else if ("ACTION_GATT_CONNECTED".equals(action)) {
                    nki_update_target_dev_name(false);
                    sendProcessMessage(MSG_DEV_OK);
                } else if ("ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
                    // Characteristic handles are taken from the discovered services before
                    // MSG_DEV_READY is posted, so handlers of that message can use them;
                    // mPeriodKeepAdminMode is passed along with them.
                    getGattService(mBluetoothLeService.getSupportedGattService(), mPeriodKeepAdminMode);
                    sendProcessMessage(MSG_DEV_READY);
                } else if ("ACTION_DATA_AVAILABLE".equals(action)) {
                    byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
                    String dataUuid = intent.getStringExtra("UUID");
                    // Any read reply clears the processing flag before routing, even one whose
                    // UUID matches no handler.
                    isNkiMessageProcessing = false;
                    if (RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString().equals(dataUuid)) {
                        update_Admin_Config(data);
                    } else if (RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA.toString().equals(dataUuid)) {
                        update_E1K_Users_Data(data);
                    } else if (RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString().equals(dataUuid)) {
                        update_E1K_Users_Tag_Manage_Data(data);
                    } else if (RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA.toString().equals(dataUuid)) {
                        update_E1K_History_Data(data);
                    } else if (!RBLService.UUID_BLE_E1K_ADMIN_DATETIME.toString().equals(dataUuid)) {
                        if (RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString().equals(dataUuid)) {
                            update_DeviceName(data);
                        } else if (RBLService.UUID_BLE_E1K_COMMUN_STATUS.toString().equals(dataUuid)) {
                            nki_show_toast_msg("Received COMMUN_STATUS Data");
                        } else if (RBLService.UUID_BLE_E1K_FW_VERSION.toString().equals(dataUuid)) {
                            update_FW_Version(data);
                        }
                    }
                } else if ("ACTION_DATA_CHANGED".equals(action)) {
                    byte[] data = intent.getByteArrayExtra("EXTRA_DATA");
                    String dataUuid = intent.getStringExtra("UUID");
                    // Of the notifications, only a TAG_MANAGE change is acted on; USERS_LIST_DATA
                    // and other UUIDs are ignored.
                    if (!RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA.toString().equals(dataUuid)) {
                        if (RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString().equals(dataUuid)) {
                            update_E1K_Users_Tag_Manage_Data(data);
                        } else {
                            RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA.toString().equals(dataUuid);
                        }
                    }
                } else if (!"ACTION_GATT_RSSI".equals(action)) {
                    if ("ACTION_GATT_WRITE_SUCCESS".equals(action)) {
                        // nki_Check_Gatt_Write_Result gets the UUID first, and the processing flag
                        // is cleared after it.
                        nki_Check_Gatt_Write_Result(uuid);
                        isNkiMessageProcessing = false;
                    } else if ("ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS".equals(action)) {
                        Log.v(TAG, "ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS: " + uuid);
                        nki_Check_Gatt_Write_Result(uuid);
                        isNkiMessageProcessing = false;
                    }
                }
            }
        };

        mScanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Set to 4 on every result before the lock is tried, so dropped results still
                // count as activity.
                mPeriodScanRefreshCnt = 4;
                if (mPeriodScanLock.tryLock()) {
                    try {
                        // A fresh item gets an alive count of 5 and the raw RSSI of this result.
                        NKI_Scan_Item scanItem = new NKI_Scan_Item(result.getDevice().getName(),
                                result.getDevice().getAddress(), result.getRssi(), 5);
                        int existIdx = mNkiScanItemData_FullRange.check_device_exist_by_addr(result.getDevice()
                                .getAddress());
                        if (existIdx >= 0) {
                            // A known device above the threshold gets the truncated mean of old
                            // and new RSSI: old -80 and new -71 give -151 / 2 = -75. The new item
                            // replaces the old one, so its alive count goes back to 5.
                            if (scanItem.rssi >= FullRange_DetectRSSI) {
                                // Average the new RSSI with the previous one.
                                scanItem.rssi = (scanItem.rssi
                                        + mNkiScanItemData_FullRange.scanItems.get(existIdx).rssi) / 2;
                                mNkiScanItemData_FullRange.scanItems.set(existIdx, scanItem);
                            } else {
                                // A known device that falls below FullRange_DetectRSSI is removed
                                // at once.
                                mNkiScanItemData_FullRange.scanItems.remove(existIdx);
                            }
                        } else if (scanItem.rssi >= FullRange_DetectRSSI) {
                            mNkiScanItemData_FullRange.scanItems.add(scanItem);
                        }
                        // Strongest signal first.
                        Collections.sort(mNkiScanItemData_FullRange.scanItems,
                                new Comparator<NKI_Scan_Item>() {
                            @Override
                            public int compare(NKI_Scan_Item lhs, NKI_Scan_Item rhs) {
                                // Sorts strongest first: for -60 and -80 the result is -80 - (-60)
                                // = -20, so -60 comes first.
                                return rhs.rssi - lhs.rssi;
                            }
                        });
                        // In unlock mode the auto-mode selection is cleared first; if no candidate
                        // qualifies it stays cleared.
                        if (mPeriodUnLockFlag) {
                            mNkiScanItem_AutoModeSelected.clear();
                            Iterator<NKI_Scan_Item> iterator = mNkiScanItemData_FullRange.scanItems.iterator();
                            // Every listed device loses one alive count per result, including the
                            // one just updated, which drops from 5 to 4. A device not seen in five
                            // results reaches 0 and is skipped below, though it stays in the list.
                            while (iterator.hasNext()) {
                                iterator.next().alive_cnt--;
                            }
                            for (NKI_Scan_Item candidate : mNkiScanItemData_FullRange.scanItems) {
                                if (mNkiDevices_data.check_device_exist_and_enrolled_by_addr(candidate.dev_addr)) {
                                    int expectRssi = mNkiDevices_data.get_device_expect_rssi_by_addr(candidate.dev_addr);
                                    long elapsedMs = System.currentTimeMillis()
                                            - mNkiDevices_data.get_device_last_identify_ticks_ms_by_addr(candidate.dev_addr);
                                    // The list is in RSSI order, so the strongest enrolled device
                                    // wins if it meets its own expected RSSI, was last identified
                                    // at least 6000 ms ago and is still alive. One identified 5000
                                    // ms ago is skipped.
                                    if (candidate.rssi >= expectRssi && elapsedMs >= 6000L
                                            && candidate.alive_cnt > 0) {
                                        // The winner is copied with an alive count of 10, and
                                        // scanning is stopped with nki_BLE_Scanner_Start(false).
                                        mNkiScanItem_AutoModeSelected = new NKI_Scan_Item(candidate.dev_name,
                                                candidate.dev_addr, candidate.rssi, 10);
                                        nki_BLE_Scanner_Start(false);
                                        // Returning from inside try still runs the finally block,
                                        // so the lock is always released.
                                        return;
                                    }
                                }
                            }
                        }
                    } finally {
                        mPeriodScanLock.unlock();
                    }
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                // Batch results are only logged and never reach the full-range list.
                Log.d(TAG, "onBatchScanResults: " + results.size() + " results");
                for (ScanResult result : results) {
                    Log.v(TAG,
                            "onBatchScanResults: NEW Address = [" + result.getDevice().getAddress() + "], RSSI = "
                            + result.getRssi() + ".");
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                Log.v(TAG, "onScanFailed: Error Code = " + errorCode);
                // Codes 1, 2 and 3 (ScanCallback's already-started, registration-failed and
                // internal-error codes) call nki_BLE_Scanner_Start(false). Other codes are only
                // logged before super is called.
                if (errorCode != 1) {
                    if (errorCode == 2 || errorCode == 3) {
                        nki_BLE_Scanner_Start(false);
                    }
                } else {
                    nki_BLE_Scanner_Start(false);
                }
                super.onScanFailed(errorCode);
            }
        };
    }
}
