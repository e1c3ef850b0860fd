/*
 * Keeps the state of an Android activity built around Bluetooth LE: a scanner with its settings,
 * filters and callback, a service reached through a ServiceConnection and a BroadcastReceiver, and
 * one field per GATT characteristic it can use. Screen content is split across several
 * RelativeLayout panels, each with its own buttons, list views, adapters and backing lists.
 * Outgoing work sits in a queue of NKI_Queue_Item next to a busy flag, the name of the item in
 * progress and a timeout counter. Period-scan flags, a Lock and several selected scan items track
 * what the scanner has found, while a Handler, wake locks and an accelerometer listener tie it to
 * platform events.
 */
package tw.com.telraro.netbox;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ServiceConnection;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.locks.Lock;

/**
 * Android creates and destroys instances of this activity itself, so the instance fields below
 * last only as long as one instance, whereas the static fields are shared by every instance in the
 * process.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Blank finals: each of these is assigned exactly once while the instance is constructed and
     * never changes afterwards, so they can serve as fixed codes compared by value.
     */
    final int notifyID;
    private final int MSG_DEV_BASE;
    private final int MSG_DEV_NO_FOUND;
    private final int MSG_DEV_RANGE_EXCEED;
    private final int MSG_DEV_CONNECT_FAIL;
    private final int MSG_DEV_OK;
    private final int MSG_DEV_READY;
    private final int MSG_DEV_FOUND;

    private final int MSG_SCREEN_ON;
    private final int MSG_SCREEN_OFF;
    private final int MSG_CLEAN_DATA_ALL;
    private final int MSG_CLEAN_SCAN_LIST;

    private final int MSG_PROGRESS_BAR_SETUP_BASE;
    private final int MSG_PROGRESS_BAR_SETUP_VISIBLE;
    private final int MSG_PROGRESS_BAR_SETUP_INVISIBLE;
    private final int MSG_PROGRESS_BAR_SETUP_GONE;

    private final int MSG_PROGRESS_BAR_HISTORY_VISIBLE;
    private final int MSG_PROGRESS_BAR_HISTORY_INVISIBLE;
    private final int MSG_PROGRESS_BAR_HISTORY_GONE;

    private final int MSG_PROGRESS_BAR_USERS_VISIBLE;
    private final int MSG_PROGRESS_BAR_USERS_INVISIBLE;
    private final int MSG_PROGRESS_BAR_USERS_GONE;

    private final int MSG_BACKUP_OK;
    private final int MSG_RESTORE_OK;

    private final int MSG_SYS_DEVICES_TABLE_FILE_SAVE;
    private final int MSG_SYS_DEVICES_TABLE_FILE_DEFAULT;
    private final int MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK;
    private final int MSG_SYS_DEVICES_TABLE_REFRESH;

    /**
     * Blank final state codes, fixed once per instance in the same way as the message codes above.
     */
    private final int STATE_IDLE;
    private final int STATE_CONNECT;
    private final int STATE_DISCONNECT;
    private final int STATE_KEEP_CONNECTION;

    String[] PERMISSIONS;
    /**
     * Activity-result request codes; they can reuse the values 1 to 3 of the permission request
     * codes below because Android returns activity results and permission results through separate
     * callbacks.
     */
    private static final int REQUEST_ENABLE_BT = 1;
    private static final int REQUEST_CSV_FILE_SAVE = 2;
    private static final int REQUEST_WAKEUP_AND_UNLOCK = 3;
    private static final int PERMISSION_REQUEST_FINE_LOCATION = 1;
    private static final int PERMISSION_REQUEST_EXTERNAL_STORAGE = 2;
    private static final int PERMISSION_REQUEST_ALL = 3;
    private static final long SCAN_PERIOD = 2000;

    private static final int NKI_QUEUE_PROCESS_PERIOD = 100;    // NKI queue process period is 0.1 sec.
    /**
     * Computed at compile time: 100 * 10 gives 1000, so the auto-ID queue period is ten times the
     * main NKI queue period, 1000 against 100.
     */
    private static final int NKI_AUTO_ID_QUEUE_PROCESS_PERIOD_MS = (NKI_QUEUE_PROCESS_PERIOD * 10);

    private static final int NKI_MESSAGE_PROCESS_TIMEOUT_LIMIT = 100; // 100*100ms = 10 sec.
    /**
     * Not final, so both command strings can be reassigned at run time; each one holds the text of
     * its own constant name.
     */
    private static String NKI_CMD_DO_DISCONNECT = "NKI_CMD_DO_DISCONNECT";
    private static String NKI_CMD_KEEP_ADMIN = "NKI_CMD_KEEP_ADMIN";

    private static String OWN_APP_UUID = "";

    /**
     * Built from the class object, so the log tag follows the class name, "MainActivity", rather
     * than a typed literal.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static and not private, so it is shared by all instances and readable from other classes in
     * the package; it starts false.
     */
    static boolean isActive;

    /**
     * Static, so the adapter and the service reference outlive any single activity instance and
     * are seen by every instance in the process.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    private static RBLService mBluetoothLeService;

    private GoogleApiClient client;

    private boolean mScanning;

    private Switch mSwitch_setup_IrSensor;
    private Switch mSwitch_setup_DoorSensor;
    private EditText mEditText_setup_DoorDelay;


    /**
     * These three match the parameters of BluetoothLeScanner.startScan(List<ScanFilter>,
     * ScanSettings, ScanCallback), together with mScanCallback further down.
     */
    private ScanSettings mLEScanSettings;
    private BluetoothLeScanner mLEScanner;
    private List<ScanFilter> mLEScanFilters;
    /**
     * Two dialog references declared together; both stay null until a dialog is assigned to them.
     */
    private AlertDialog mAlertDialog, mUsersEnrollDialog;
    private RelativeLayout mRelativeLayout_Main;
    private RelativeLayout mRelativeLayout_Setup;
    private RelativeLayout mRelativeLayout_Users;
    private RelativeLayout mRelativeLayout_History;
    private RelativeLayout mRelativeLayout_Devices;
    private RelativeLayout mRelativeLayout_Users_Edit;
    private LinearLayout mLinearLayout_Setup_Items;
    private ImageButton mImageButton_open;

    private ImageButton mImageButton_enroll;
    private ImageButton mImageButton_setting;
    private TextView mTextView_closest_device_name;
    private TextView mTextView_range_value;
    private SeekBar mRangeSeekBar;

    private ImageButton mImageButton_users_edit_back;
    private Button mButton_Users_Add;

    /**
     * Blank final view codes, fixed once per instance like the message codes.
     */
    private final int VIEW_LAYOUT_MAIN;
    private final int VIEW_LAYOUT_SETUP;
    private final int VIEW_LAYOUT_USERS;
    private final int VIEW_LAYOUT_HISTORY;
    private final int VIEW_LAYOUT_USERS_EDIT;
    private final int VIEW_LAYOUT_DEVICES;
    private final int VIEW_LAYOUT_UNKNOWN;


    private final String ADMIN_USER_NAME;
    private final String ADMIN_USER_NICK;
    private final String ADMIN_USER_PASSWORD;

    private final String EMPTY_MAC_ADDR_STR;

    private final int PROCESS_THREAD_PRIORITY;

    private final int E1K_DEVICE_NAME_MAX_BYTES;

    private NKI_Device_Settings mDevice_Settings;
    private NKI_E1K_DB_DATA mE1K_DB_Data;

    Handler mHandler;
    PowerManager mPowerManager;
    /**
     * Two separate wake locks; a PowerManager.WakeLock holds from acquire until release, so each
     * acquire needs its own matching release.
     */
    PowerManager.WakeLock mWakeLock, mWakeLock_LightOn;

    private ProgressBar mProgressBar_Users_Data;
    private ProgressBar mProgressBar_Setup;
    private ProgressBar mProgressBar_History_Data;


    private ListView mListView_Users_Data;
    private ListView mListView_Setup;
    private ListView mListView_History_Data;
    private ListView mListView_Users_Edit;
    private ListView mListView_Devices_Data;
    private ListView mListView_Devices_ManualSelect_Data;
    private SimpleAdapter mListAdapter_Users_Edit;
    private SimpleAdapter mListAdapter_Setup;

    private List<HashMap<String, String>> mList_HashMap_Users_Edit;
    private List<HashMap<String, String>> mList_HashMap_Setup;

    private DevicesListAdapter mDevicesListAdapter;
    private UsersListAdapter mUsersListAdapter;
    private HistoryListAdapter mHistoryListAdapter;
    private DevicesManual_Select_ListAdapter mDevices_ManualSelect_ListAdapter;

    private ImageButton mImageButton_devices_clear, mImageButton_devices_back,
            mImageButton_users_back, mImageButton_history_back, mImageButton_setup_back, mImageButton_history_save;

    private RadioGroup mRadioGroup_setup_LockType;
    private RadioButton mRadioButton_setup_lock_type_always_open, mRadioButton_setup_lock_type_always_closed,
            mRadioButton_setup_lock_type_by_delay;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private float prev_z;

    private SensorEventListener mAccelerometerListener;

    private Button mButton_setup_DeviceName, mButton_setup_SyncDateTime;
    private Button mButton_setup_History, mButton_setup_Users, mButton_setup_lock_type;
    private Button mButton_setup_confirm;
    private ImageButton mImageButton_Range_Reduce, mImageButton_Range_Increase;

    private EditText mEditText_setup_DeviceName, mEditText_setup_Adm_Enroll_Key;

    /**
     * Two independent lists of the same item type, so each of the two device list views can hold
     * different content.
     */
    private ArrayList<DevicesItem> mDevicesItemsArrayList, mDevices_ManualSelect_ItemsArrayList;

    private final String E1K_AUTO_MODE_DEV_NAME;
    private final String E1K_AUTO_MODE_DEV_ADDR;
    private ArrayList<HistoryItem> mHistoryItemArrayList;


    private final int E1K_ADM_HISTORY_ARRAY_MAX;
    private final int E1K_ADM_HISTORY_TOTAL;
    private final int E1K_ADM_HISTORY_RANGE_MAX;

    private NKI_E1K_HISTORY_DATA mE1K_HISTORY_Data;


    private final byte E1K_MANAGE_TYPE_ADD;
    private final byte E1K_MANAGE_TYPE_EDIT;
    private final byte E1K_MANAGE_TYPE_DELETE;
    private final byte E1K_MANAGE_TYPE_RESET_ALL;


    private final byte E1K_TAG_MANAGE_TYPE_ADD;
    private final byte E1K_TAG_MANAGE_TYPE_ENROLL;
    private final byte E1K_TAG_MANAGE_TYPE_DELETE;
    private final byte E1K_TAG_MANAGE_TYPE_CANCEL;

    private final byte E1K_TAG_MANAGE_STATUS_NA;
    private final byte E1K_TAG_MANAGE_STATUS_OK;
    private final byte E1K_TAG_MANAGE_STATUS_WAITING;
    private final byte E1K_TAG_MANAGE_STATUS_TIMEOUT;
    private final byte E1K_TAG_MANAGE_STATUS_FAIL;
    private final byte E1K_TAG_MANAGE_STATUS_SUCCESS;
    /**
     * The status byte defaults to 0 and the MAC string to null until either is set.
     */
    private byte mTagManage_Status;
    private String mTagManage_MAC_STR;


    private ArrayList<UsersItem> mUsersItems;
    private NKI_E1K_USERS_DATA mE1K_USERS_Data;


    private NKI_Users_Item mUsers_Edit_Curr_Item;
    private int mUsers_Edit_Curr_Item_idx;

    private final int E1K_NICK_NAME_ARRAY_MAX;

    /**
     * Explicitly set false, the same value a boolean field gets by default.
     */
    private boolean isClicked_enroll = false;
    private boolean isClicked_setting = false;
    private  boolean isClicked_open = false;
    private  boolean isLongClicked_open = false;
    private  boolean isClicked_auto = false;

    /**
     * Static, so one Toast reference is shared across all instances of the activity.
     */
    private static Toast toastItem;
    /**
     * These connection flags start false on every new instance, since instance fields are not
     * carried over from a previous one.
     */
    private boolean isBLE_Connected;
    private boolean isNeedConnect;
    private boolean isBLE_Service_Ready;

    private boolean isAdminConfig_Latest = false;



    /**
     * One reference per characteristic; each stays null until assigned, so code that reads or
     * writes one of them must run after it has been set.
     */
    private BluetoothGattCharacteristic
                                        ble_ch_User_Enroll,
                                        ble_ch_User_Identify,
                                        ble_ch_User_Keep_Open,
                                        ble_ch_Admin_DateTime,
                                        ble_ch_Admin_Enroll,
                                        ble_ch_Admin_Identify,
                                        ble_ch_Admin_Users_Manage,
                                        ble_ch_Admin_Users_List_Range,
                                        ble_ch_Admin_Users_List_Data,
                                        ble_ch_Admin_Users_AC_NA,
                                        ble_ch_Admin_Users_AC_Period,
                                        ble_ch_Admin_Users_AC_Times,
                                        ble_ch_Admin_Users_AC_Weekly,
                                        ble_ch_Admin_Users_Keypad_Unlock,
                                        ble_ch_Admin_Users_Nick_Name,
                                        ble_ch_Admin_Users_Tag_Manage,
                                        ble_ch_Admin_History_Range,
                                        ble_ch_Admin_History_Data,
                                        ble_ch_Admin_Config,
                                        ble_ch_Admin_Disconnect,
                                        ble_ch_Admin_Device_Name,
                                        ble_ch_Commun_Status,
                                        ble_ch_FW_Version;

    /**
     * Raw MAC address bytes kept as an array; null until assigned.
     */
    byte[] mSYS_BLE_MAC_Address_RAW;

    private BluetoothDevice mDevice;
    private String mDevice_FW_Version;



    /**
     * Code to manage Service lifecycle.
     */
    public final ServiceConnection mServiceConnection;



    // Handles various events fired by the Service.
// ACTION_GATT_CONNECTED: connected to a GATT server.
// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
// ACTION_DATA_AVAILABLE: received data from the device.  This can be a result of read
//  or notification operations.
    private final BroadcastReceiver mGattUpdateReceiver;

    /**
     * Final, so the reference can't be swapped; this suits BluetoothLeScanner.stopScan, which
     * picks the scan to stop by the same callback object that was passed to startScan.
     */
    private final ScanCallback mScanCallback;


    /**
     * Busy flag for the NKI queue; false at start.
     */
    private boolean isNkiMessageProcessing = false;
    private int NkiMessageProcess_timeout_count;
    private String NkiMessageProcessing_Current;
    /**
     * Declared through the Queue interface, so the concrete implementation and its ordering are
     * decided where the queue is created; null until then.
     */
    private Queue<NKI_Queue_Item> nki_queue;

    private NKI_Auto_ID_Queue nkiAutoIdQueue;

    private boolean mIsBackGround_Mode;

    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;

    private boolean mPeriodScanFlag;
    private boolean mPeriodScanStarted;
    private boolean mPeriodUnLockFlag;
    private boolean mPeriodKeepAdminMode;

    /**
     * Final and package-private, fixed once at construction; mPeriodScanRefreshCnt beside it is a
     * plain counter with no bound of its own.
     */
    final int mPeriodScanRefresh_Max;
    int mPeriodScanRefreshCnt;
    /**
     * Final, so one lock object serves the whole life of the instance; with java.util.concurrent
     * locks every lock() must be paired with unlock(), usually in a finally block, or later
     * callers block forever.
     */
    private final Lock mPeriodScanLock;

    /**
     * Four independent scan-item references, each null until assigned, so a manual choice, an
     * auto-mode choice and the last identified item can all differ at once.
     */
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    private NKI_Scan_Item mNkiScanItem_ManualSelected;
    private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
    private NKI_Scan_Item mNkiScanItem_LastIdentified;

    private final int mNkiScanItem_Closet_Device_Name_Force_Update_Max;
    private int mNkiScanItem_Closet_Device_Name_Force_Update_Cnt;

    /**
     * Both RSSI thresholds are plain ints that start at 0 until set.
     */
    private int AutoMode_DetectRSSI;
    private int FullRange_DetectRSSI;

    private int TryConnectBLE_Retry_Cnt;
    /**
     * The retry limits are final, while the counters beside them can be reset and incremented
     * freely.
     */
    private final int TryConnectBLE_Retry_Max;

    private boolean isUserIdentidfyDone;

    private int ManualMode_Trigger;
    private int ManualMode_Retry_Cnt;
    private final int ManualMode_Retry_Max;

    private int Manual_KeepOpen_Trigger;
    private int Manual_KeepOpen_Retry_Cnt;
    private final int Manual_KeepOpen_Retry_Max;

    /**
     * Both arrays are null until assigned, so any code that indexes them must run after they are
     * created.
     */
    private float[] gravity;
    private float[] linear_acceleration;


    /**
     * Both lists start null; mNkiUser_ArrayList_isCompleted starts false and is tracked separately
     * from the list itself.
     */
    private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;
    private ArrayList<NKI_History_Item> mNkiHistory_ArrayList;

    private boolean mNkiUser_ArrayList_isCompleted;

    /**
     * Device data reference; null until assigned.
     */
    private NKI_E1K_DEVICES_DATA mNkiDevices_data;

}
