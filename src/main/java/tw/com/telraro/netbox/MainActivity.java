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
import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanResult;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.SensorEvent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.IBinder;
import android.os.Message;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.Spinner;
import android.widget.TimePicker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Android creates and destroys instances of this activity itself, so the instance fields below
 * last only as long as one instance, whereas the static fields are shared by every instance in the
 * process.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Finals: each of these is assigned exactly once while the instance is constructed and
     * never changes afterwards, so they can serve as fixed codes compared by value.
     */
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
     * Final state codes, fixed once per instance in the same way as the message codes above.
     *
     * Connection state codes run from 0 to 3, separate from the message codes above.
     */
    private final int STATE_IDLE = 0x00;
    private final int STATE_CONNECT = 0x01;
    private final int STATE_DISCONNECT = 0x02;
    private final int STATE_KEEP_CONNECTION = 0x03;

    /**
     * ACCESS_FINE_LOCATION is the permission Android asks for before BLE scans return results; the
     * two storage permissions cover file reads and writes.
     *
     * Permission set checked and requested at the start of onCreate.
     */
    String[] PERMISSIONS = new String[]{"android.permission.ACCESS_FINE_LOCATION",
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE"};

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
     *
     * Marker used in place of a characteristic UUID in a queue item with null data, telling the
     * queue consumer to disconnect instead of writing.
     *
     * Queue-only command with no characteristic behind it. It is matched by string value in the
     * read branch, so it must be enqueued with null data.
     *
     * Queued after the enroll write in set_E1K_Enroll, so it goes into the same queue as the
     * characteristic UUID strings.
     */
    private static String NKI_CMD_DO_DISCONNECT = "NKI_CMD_DO_DISCONNECT";
    private static String NKI_CMD_KEEP_ADMIN = "NKI_CMD_KEEP_ADMIN";

    /**
     * Filled in onCreate from getDeviceUUID and logged. It is static, so it keeps the last value
     * for every instance of this activity.
     */
    private static String OWN_APP_UUID = "";

    /**
     * Built from the class object, so the log tag follows the class name, "MainActivity", rather
     * than a typed literal.
     *
     * Log tag shared by every Log call here, including those made from the one-second thread.
     *
     * Log tag for the queue trace and timeout warnings below.
     *
     * Log tag used by the enrollment timer and by the buffer parser for their verbose messages.
     *
     * Tag passed to every Log call in this class.
     */
    private static final String TAG = MainActivity.class.getSimpleName();

    /**
     * Static and not private, so it is shared by all instances and readable from other classes in
     * the package; it starts false.
     *
     * Package-visible static flag, readable by other classes without a reference to the activity.
     *
     * True from onResume until onStop; static, so it can be read without an activity instance.
     */
    static boolean isActive = false;

    /**
     * Static, so the adapter and the service reference outlive any single activity instance and
     * are seen by every instance in the process.
     *
     * Static, so the adapter obtained in onCreate is shared by every instance of this activity.
     */
    private static BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static service handle; onDestroy disconnects and closes it, and its current device address
     * is recorded after a user identify.
     *
     * Static, so every instance of this activity shares one service reference; only
     * set_E1k_User_Identify_OneTime_RAW writes through it directly in this class.
     *
     * Static, so the one service reference is shared by every instance of this activity; both
     * connect methods call connect on it.
     *
     * Static, so every instance of this activity shares it; the delayed disconnect checks it for
     * null before use.
     */
    private static RBLService mBluetoothLeService = null;

    /**
     * Ended and disconnected in onStop.
     */
    private GoogleApiClient client;

    private boolean mScanning;

    /**
     * Read as enable/disable when the setup list is built, and updated from the matching dialogs.
     */
    private Switch mSwitch_setup_IrSensor;
    private Switch mSwitch_setup_DoorSensor;
    /**
     * The door delay text must always hold an integer, because update_UI_Page_Setup parses it with
     * Integer.parseInt and has no fallback.
     */
    private EditText mEditText_setup_DoorDelay;

    /**
     * These three match the parameters of BluetoothLeScanner.startScan(List<ScanFilter>,
     * ScanSettings, ScanCallback), together with mScanCallback further down.
     *
     * Settings and filters given to startScan; mScanCallback must be the same object for startScan
     * and stopScan so the right scan is stopped.
     */
    private ScanSettings mLEScanSettings;
    /**
     * These three scan members are rebuilt in onResume only when the adapter exists and is
     * enabled; otherwise they keep their earlier values.
     */
    private BluetoothLeScanner mLEScanner;
    private List<ScanFilter> mLEScanFilters;

    /**
     * Two dialog references declared together; both stay null until a dialog is assigned to them.
     *
     * Holds the most recent delete dialog shown by either delete method.
     *
     * Last dialog shown by the name, nick, keypad and tag dialogs. The tag timer and its delayed
     * runnables dismiss whatever this field holds when they fire.
     */
    private AlertDialog mAlertDialog;
    /**
     * Kept in a field so the text watchers and the code after show() can reach its positive
     * button.
     */
    private AlertDialog mUsersEnrollDialog;
    private RelativeLayout mRelativeLayout_Main;
    /**
     * Passed as the root when admin key dialogs are inflated, with attachToRoot false, so the
     * dialog view gets this layout's parameters without being added to it.
     */
    private RelativeLayout mRelativeLayout_Setup;
    private RelativeLayout mRelativeLayout_Users;
    private RelativeLayout mRelativeLayout_History;
    private RelativeLayout mRelativeLayout_Devices;
    /**
     * Root for inflating every user-edit dialog, again without attaching the inflated view.
     *
     * Passed as the parent when inflating the access-control dialog layout so layout parameters
     * resolve, with attachToRoot false so the view goes into the dialog instead.
     */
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
     * Final view codes, fixed once per instance like the message codes.
     *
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

    private final int PROCESS_THREAD_PRIORITY = 0;

    private final int E1K_DEVICE_NAME_MAX_BYTES = 16;

    private NKI_Device_Settings mDevice_Settings = new NKI_Device_Settings();
    private NKI_E1K_DB_DATA mE1K_DB_Data = new NKI_E1K_DB_DATA();

    /**
     * Receives the ids posted by sendProcessMessage, so it must be assigned before that method is
     * first called.
     */
    Handler mHandler;
    PowerManager mPowerManager;

    /**
     * Two separate wake locks; a PowerManager.WakeLock holds from acquire until release, so each
     * acquire needs its own matching release.
     */
    PowerManager.WakeLock mWakeLock;
    PowerManager.WakeLock mWakeLock_LightOn;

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

    /**
     * Every map holds exactly two keys, "title" and "text"; a map's index in its list is the
     * position that the select handlers act on.
     */
    private List<HashMap<String, String>> mList_HashMap_Users_Edit; // For Setup and User Edit, use Map to adapt ListView.
    private List<HashMap<String, String>> mList_HashMap_Setup;

    /**
     * Adapter over mDevicesItemsArrayList, which update_UI_Page_Devices rebuilds in full from the
     * scan data.
     */
    private DevicesListAdapter mDevicesListAdapter;
    /**
     * Notified after an access-control change is confirmed so list rows that show the edited item
     * redraw.
     */
    private UsersListAdapter mUsersListAdapter;
    private HistoryListAdapter mHistoryListAdapter;
    /**
     * Adapter and backing list for the manual-select dialog; the list is rebuilt each time the
     * dialog opens, with the AUTO entry always at index 0.
     */
    private DevicesManual_Select_ListAdapter mDevices_ManualSelect_ListAdapter;

    private ImageButton mImageButton_devices_clear;
    private ImageButton mImageButton_devices_back;
    /**
     * Clicked programmatically when the user-list loading dialog is cancelled, so cancelling
     * behaves as if the user pressed back on the users page.
     */
    private ImageButton mImageButton_users_back;
    private ImageButton mImageButton_history_back;
    /**
     * MessagePromptDialog performs a click on this button when its disconnect_flag is set, so that
     * button's own listener does the work.
     */
    private ImageButton mImageButton_setup_back;
    private ImageButton mImageButton_history_save;

    private RadioGroup mRadioGroup_setup_LockType;
    /**
     * update_UI_Page_Setup reads these three in order and takes the first checked one; if none is
     * checked, the lock type row shows empty text.
     */
    private RadioButton mRadioButton_setup_lock_type_always_open;
    private RadioButton mRadioButton_setup_lock_type_always_closed;
    private RadioButton mRadioButton_setup_lock_type_by_delay;

    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    /**
     * Holds the latest raw Z reading from the linear acceleration sensor. It is written on every
     * sensor event.
     */
    private float prev_z;

    private SensorEventListener mAccelerometerListener;

    private Button mButton_setup_DeviceName;
    private Button mButton_setup_SyncDateTime;
    private Button mButton_setup_History;
    private Button mButton_setup_Users;
    private Button mButton_setup_lock_type;
    /**
     * Setup confirm button; the admin key dialog triggers its click listener in code after writing
     * the new key.
     */
    private Button mButton_setup_confirm;
    private ImageButton mImageButton_Range_Reduce;
    private ImageButton mImageButton_Range_Increase;

    private EditText mEditText_setup_DeviceName;
    /**
     * Admin enroll key as text. It is parsed with Integer.decode, so it must be decimal, 0x or #
     * hex, or octal with a leading 0; empty or other text throws NumberFormatException when the
     * dialog opens.
     */
    private EditText mEditText_setup_Adm_Enroll_Key;

    /**
     * Two independent lists of the same item type, so each of the two device list views can hold
     * different content.
     */
    private ArrayList<DevicesItem> mDevicesItemsArrayList = new ArrayList<DevicesItem>();
    private ArrayList<DevicesItem> mDevices_ManualSelect_ItemsArrayList = new ArrayList<DevicesItem>();

    /**
     * AUTO and the all-FF address name the auto mode entry, so it stays apart from real device
     * entries.
     */
    private final String E1K_AUTO_MODE_DEV_NAME = "AUTO";
    private final String E1K_AUTO_MODE_DEV_ADDR = "FF:FF:FF:FF:FF:FF";
    /**
     * nki_Initial_History_Data only clears this list.
     */
    private ArrayList<HistoryItem> mHistoryItemArrayList = new ArrayList<HistoryItem>();

    /**
     * E1K_ADM_HISTORY_RANGE_MAX times E1K_ADM_HISTORY_ARRAY_MAX gives the E1K_ADM_HISTORY_TOTAL
     * below.
     */
    private final int E1K_ADM_HISTORY_ARRAY_MAX = 7;
    private final int E1K_ADM_HISTORY_TOTAL = 2016; // (288 records * 7 days) = 2016.
    private final int E1K_ADM_HISTORY_RANGE_MAX = 288;

    /**
     * Tracks the history download; History_Dialog_Save reads its data_Need_Received count and its
     * isCancel flag.
     */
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

    /**
     * The status byte defaults to 0 and the MAC string to null until either is set.
     *
     * Status byte from the latest device buffer. The parser writes it; the enrollment timer and
     * the Enroll and Delete buttons read it and reset it to 0. The timer treats 3, 4 and 5 as
     * ending states and keeps polling on every other value.
     */
    private byte mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;
    /**
     * MAC parsed from the latest device buffer, as six uppercase hex pairs joined by colons. The
     * enrollment timer copies it into the current user when it sees status 5.
     */
    private String mTagManage_MAC_STR = EMPTY_MAC_ADDR_STR;

    private ArrayList<UsersItem> mUsersItems = new ArrayList<>();
    /**
     * Tracks the user-list download; Users_List_Dialog_Loading polls its data_Need_Received count
     * and resets isCancel before starting.
     */
    private NKI_E1K_USERS_DATA mE1K_USERS_Data = new NKI_E1K_USERS_DATA();

    /**
     * The user being edited; UsersDeleteDialog reads its info.id and nick.name, so it must be set
     * before that dialog opens.
     *
     * Must be set before update_UI_Page_User_Edit or process_UI_Page_User_Edit_Select runs,
     * because both dereference it without a null check.
     *
     * User being edited. Every Users_Edit_Dialog_ method reads its start values from this object
     * and writes confirmed values back into it in place, so it must be set before any of them
     * runs.
     */
    private NKI_Users_Item mUsers_Edit_Curr_Item;
    /**
     * -1 means no user row is being edited.
     *
     * Position of mUsers_Edit_Curr_Item in mNkiUser_ArrayList; UsersDeleteDialog removes by this
     * index, so it must still match the list when Delete is pressed.
     */
    private int mUsers_Edit_Curr_Item_idx = -1;

    private final int E1K_NICK_NAME_ARRAY_MAX = 12;

    /**
     * Explicitly set false, the same value a boolean field gets by default.
     *
     * Each isClicked_ flag is toggled by its own button handler. isClicked_auto blocks the enroll
     * and setting buttons while it is true.
     */
    private boolean isClicked_enroll = false;
    private boolean isClicked_setting = false;
    private  boolean isClicked_open = false;
    private  boolean isLongClicked_open = false;
    private  boolean isClicked_auto = false;

    /**
     * Static, so one Toast reference is shared across all instances of the activity.
     *
     * A single Toast reused for every message, so a new text replaces the one on screen instead of
     * queueing; created lazily by nki_show_toast_msg.
     */
    private static Toast toastItem;

    /**
     * These connection flags start false on every new instance, since instance fields are not
     * carried over from a previous one.
     */
    private boolean isBLE_Connected;
    /**
     * Cleared when periodic unlock gives up after its retry limit.
     *
     * Set to true by every identify method right before work is queued or written, marking that a
     * connection is wanted for it.
     *
     * Set by commands that need a link, such as the date-time sync. The scan loop then stops
     * scanning and keeps trying to connect until isBLE_Connected becomes true, which clears it.
     *
     * Set to true by both enroll senders just before their payloads are queued.
     */
    private boolean isNeedConnect;
    /**
     * While false, nki_queue_process returns at once and queued items just wait.
     */
    private boolean isBLE_Service_Ready;

    /**
     * Cleared on every admin entry, so the config from an earlier device is never treated as the
     * latest.
     */
    private boolean isAdminConfig_Latest = false;

    /**
     * One reference per characteristic; each stays null until assigned, so code that reads or
     * writes one of them must run after it has been set.
     *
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

    /**
     * Raw MAC address bytes kept as an array; null until assigned.
     *
     * Six raw address bytes parsed from getBluetoothMacAddress by update_system_ble_mac_addrss; it
     * stays null until that method has run.
     *
     * Raw BLE MAC bytes of this phone, passed to admin enrollment and admin identification.
     *
     * Sent as the first six bytes of the user enroll payload, so it must hold at least six bytes.
     */
    byte[] mSYS_BLE_MAC_Address_RAW;

    private BluetoothDevice mDevice;
    /**
     * Reset to "" on admin entry before get_FW_Version is called.
     */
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
     *
     * True while one command is in flight; nki_queue_process polls no new item until this is false
     * again.
     */
    private boolean isNkiMessageProcessing = false;
    /**
     * Counts nki_queue_process calls made while a command is in flight; reset to 0 on each
     * dispatch and on each timeout.
     */
    private int NkiMessageProcess_timeout_count;
    /**
     * cmd_str of the command in flight, kept only so the timeout warning can name it.
     */
    private String NkiMessageProcessing_Current;

    /**
     * Declared through the Queue interface, so the concrete implementation and its ordering are
     * decided where the queue is created; null until then.
     *
     * Pending commands; the keep-admin date-time sync runs only while this is empty.
     *
     * FIFO of pending writes and commands; each item pairs a UUID string with a payload, or with
     * null for a bare command.
     *
     * Pending commands in FIFO order. cmd_str picks the target: a characteristic UUID string,
     * "RSSI", a notification request or NKI_CMD_DO_DISCONNECT. Non-null data means write and null
     * data means read.
     */
    private Queue<NKI_Queue_Item> nki_queue;

    private NKI_Auto_ID_Queue nkiAutoIdQueue;

    /**
     * False while the activity is resumed, set true in onStop.
     *
     * When true, lighting the open icon also posts the text, sound and vibration notification.
     */
    private boolean mIsBackGround_Mode;

    /**
     * Scan results over the full range; nki_update_target_dev_name falls back to the first entry
     * of scanItems when nothing else applies.
     *
     * Read through size() and scanItems; its entry count is what nki_Check_BLE_Device_Exist
     * reports on.
     *
     * Source of the devices offered in the manual-select dialog; each item supplies name, address,
     * rssi and alive_cnt.
     */
    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;

    /**
     * Set true once the background threads are started. The setting button sets it back to false
     * before opening the admin device dialog.
     *
     * Holds the last argument given to nki_BLE_Scanner_Start: false when a connect follows, true
     * when nothing was found and a rescan is started.
     *
     * Set to true only after the forced disconnect has run on a non-null service.
     */
    private boolean mPeriodScanFlag; // for period BLE Scanning.
    private boolean mPeriodScanStarted;
    /**
     * While true, the one-second loop re-issues the one-time identify every fifth tick; it takes
     * priority over mPeriodKeepAdminMode.
     *
     * Polled every second by the queue thread: while true, a scan is started if no auto device is
     * chosen; while false, nkiAutoIdQueue is emptied on each pass.
     */
    private boolean mPeriodUnLockFlag; // for period UnLock.
    /**
     * Checked by the one-second loop only when mPeriodUnLockFlag is false.
     *
     * Set to true only at the end of a successful Admin_Control pass.
     */
    private boolean mPeriodKeepAdminMode;

    /**
     * Final and package-private, fixed once at construction; mPeriodScanRefreshCnt beside it is a
     * plain counter with no bound of its own.
     */
    final int mPeriodScanRefresh_Max;
    /**
     * While above zero, the loop counts this down once per started-scan cycle. At zero or below,
     * the full-range scan list is cleared on every cycle.
     */
    int mPeriodScanRefreshCnt; // refresh BLE UUID List

    /**
     * Final, so one lock object serves the whole life of the instance; with java.util.concurrent
     * locks every lock() must be paired with unlock(), usually in a finally block, or later
     * callers block forever.
     *
     * Shared with the scanning procedure that fills mNkiScanItemData_FullRange. The loop only uses
     * tryLock, so a busy scanner makes it skip that cycle's aging pass instead of blocking.
     */
    private final Lock mPeriodScanLock;

    /**
     * Four independent scan-item references, each null until assigned, so a manual choice, an
     * auto-mode choice and the last identified item can all differ at once.
     *
     * Supplies the name and address stored when an ADMIN_ENROLL write completes.
     *
     * Admin_Control does nothing while this item's dev_addr equals "".
     */
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    /**
     * A non-empty dev_name here overrides every automatic choice and is shown in yellow.
     */
    private NKI_Scan_Item mNkiScanItem_ManualSelected;
    /**
     * Shown as the target name only while mPeriodUnLockFlag is true and its dev_name is non-empty.
     *
     * An empty dev_addr means no auto device is chosen yet; nki_auto_id_queue_process replaces
     * this object with the dequeued device.
     */
    private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
    /**
     * Receives the device address after each completed USER_IDENTIFY.
     */
    private NKI_Scan_Item mNkiScanItem_LastIdentified;

    private final int mNkiScanItem_Closet_Device_Name_Force_Update_Max;
    /**
     * Countdown that delays the forced closest-device-name refresh. Code 5 in mHandler loads it
     * with 5, and each device-closed message (code 0) either decrements it or, once it is
     * negative, forces the refresh.
     */
    private int mNkiScanItem_Closet_Device_Name_Force_Update_Cnt;

    /**
     * Both RSSI thresholds are plain ints that start at 0 until set.
     *
     * RSSI threshold derived from the current range SeekBar position by
     * nki_Cal_AutoMode_Detect_RSSI. It is recomputed on every progress change.
     */
    private int AutoMode_DetectRSSI;
    /**
     * Threshold for the widest range, computed once from the SeekBar maximum of 20. It does not
     * follow later SeekBar moves.
     */
    private int FullRange_DetectRSSI;

    /**
     * Reset to 0 on a successful connection (code 3), on device close (code 0) and when the open
     * button cancels a pending manual retry.
     *
     * In nki_TryConnectBLE_Normal a connect is only attempted while this is zero; each attempt
     * adds one, so later calls skip connecting until the counter is set back to zero.
     */
    private int TryConnectBLE_Retry_Cnt;

    /**
     * The retry limits are final, while the counters beside them can be reset and incremented
     * freely.
     */
    private final int TryConnectBLE_Retry_Max;

    /**
     * Set true when a USER_IDENTIFY write completes, or when periodic unlock gives up after more
     * than 15 retries; the one-second loop reads it to reset or grow its retry count.
     *
     * Cleared by the user identify methods when a new identify starts; the admin identify leaves
     * it unchanged.
     */
    private boolean isUserIdentidfyDone;

    /**
     * Incremented by every accepted press of the open button.
     *
     * Reset to 0 each time a USER_IDENTIFY write completes.
     */
    private int ManualMode_Trigger;
    private int ManualMode_Retry_Cnt;
    private final int ManualMode_Retry_Max;

    /**
     * Reset to 0 each time a USER_KEEP_OPEN write completes.
     */
    private int Manual_KeepOpen_Trigger;
    private int Manual_KeepOpen_Retry_Cnt;
    private final int Manual_KeepOpen_Retry_Max;

    /**
     * Both arrays are null until assigned, so any code that indexes them must run after they are
     * created.
     *
     * Low-pass state and high-pass result for the three accelerometer axes, updated by
     * mAccelerometerListener.
     */
    private float[] gravity;
    private float[] linear_acceleration;

    /**
     * Both lists start null; mNkiUser_ArrayList_isCompleted starts false and is tracked separately
     * from the list itself.
     *
     * Users shown on the list page; parsed device records and locally added users are both
     * appended here.
     */
    private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;
    private ArrayList<NKI_History_Item> mNkiHistory_ArrayList;

    /**
     * Set to true by the user-list polling thread once the progress bar reaches its maximum;
     * nothing in this class clears it.
     */
    private boolean mNkiUser_ArrayList_isCompleted;

    /**
     * Device data reference; null until assigned.
     *
     * Holds per-device data, including the last-identify time keyed by device address.
     *
     * Looked up by address with check_device_exist_by_addr; a negative index means no stored
     * record.
     *
     * Per-device table (enrolled flag, expected RSSI level, CRC, bundle id) that the dialogs edit
     * and that is written to NET_BOX.dev as one serialized object.
     */
    private NKI_E1K_DEVICES_DATA mNkiDevices_data;

    /*
     * Keeps the BLE client state of one Android screen and wires up the three callbacks that feed it.
     * The constructor resets every connection flag, characteristic handle, queue and retry counter. It
     * also builds three callbacks. A ServiceConnection stores the bound RBLService. A
     * BroadcastReceiver turns GATT events into process messages, layout changes and data updates
     * chosen by characteristic UUID. A ScanCallback keeps an RSSI-sorted list of nearby devices and,
     * in unlock mode, picks one enrolled device for auto mode. The receiver and callback share
     * isNkiMessageProcessing, the scan selections and mPeriodScanLock.
     */
    /*
     * All mutable state is instance state except mBluetoothLeService, which is static and so shared by
     * every instance of this activity.
     */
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
                if (errorCode != SCAN_FAILED_ALREADY_STARTED) {
                    if (errorCode == SCAN_FAILED_APPLICATION_REGISTRATION_FAILED || errorCode == SCAN_FAILED_INTERNAL_ERROR) {
                        nki_BLE_Scanner_Start(false);
                    }
                } else {
                    nki_BLE_Scanner_Start(false);
                }
                super.onScanFailed(errorCode);
            }
        };
    }

    /*
     * Runs the main screen of a Bluetooth LE door controller app. onCreate checks BLE support, binds
     * RBLService, starts the queue, one-second timer, periodic scan and auto-ID threads, and then
     * wires six stacked layouts, of which only one is meant to be visible at a time. Button and list
     * handlers switch pages through nki_Change_Layout_View and issue device commands such as
     * set_E1K_Config or get_E1K_History_All. Integer message codes are handled by mHandler on the UI
     * thread, which flips the connection flags, clears the command queue, shows or hides progress bars
     * and persists the devices table. Many boolean and counter fields are shared by these handlers, so
     * any connection reset or page change must leave them consistent.
     */
    /*
     * One activity hosts every page by toggling layout visibility instead of starting separate
     * activities, so all page state lives in the fields below.
     */
	//=====================================================================

	@Override
	@SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {

		// Setup order matters: the BLE checks run before binding RBLService, and the threads start
		// before any views or mHandler are created.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);

		nki_Hide_Action_Bar();

		// ****************
		// Get Device UUID
		// ****************
		OWN_APP_UUID = this.getDeviceUUID(this);
		// Requested with request code 3 only when at least one permission in PERMISSIONS is not
		// yet granted.
		Log.v(TAG, "Current DEVICE-UUID = " + OWN_APP_UUID);

		// *********************
		// Permission Request !!
		// *********************
		if (!hasPermissions(this, PERMISSIONS)) {
			ActivityCompat.requestPermissions(this, PERMISSIONS, PERMISSION_REQUEST_ALL);
		}

		// =========================
		// for BLE Service(s)
		// =========================

		// Use this check to determine whether BLE is supported on the device.
		if (!this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			// Without the BLE system feature the activity is finished.
			nki_show_toast_msg("BLE not supported");
			finish();
		}

		// init BLE service.
        final BluetoothManager mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        // A null adapter means Bluetooth is unavailable, so the activity finishes and returns
        // before any service binding or thread start.
        mBluetoothAdapter = mBluetoothManager.getAdapter();
		if (mBluetoothAdapter == null) {
			nki_show_toast_msg("BLE Service not supported");
			finish();
			return;
		}
		else if(!mBluetoothAdapter.isOffloadedScanBatchingSupported()){
			// Missing offloaded scan batching is only logged and does not stop setup.
			Log.v(TAG, "Not support ScanBatching!!");
		}

		// Get system ble mac address
        update_system_ble_mac_addrss();

		// BIND_AUTO_CREATE creates RBLService if it is not already running. The binding callbacks
		// arrive through mServiceConnection.
		Intent intent = new Intent(this, RBLService.class);
		bindService(intent, mServiceConnection, BIND_AUTO_CREATE);

		// ******************************
		// 取得 PowerManager 做螢幕的控制
		// ******************************
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
		// The window flags keep the screen on and let the activity show over the lock screen while
		// it is in front.
		mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A plain partial wake lock.
		mWakeLock = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,  "NEXBOX:MyWakelockTag");
		// Adds ACQUIRE_CAUSES_WAKEUP and ON_AFTER_RELEASE to a partial lock. mHandler releases it
		// on code 22.
		mWakeLock_LightOn = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "NEXBOX:AutoWakeLockTag");

		// ******************
		// Start Queue, Timer, Auto Open Thread
		// ******************
		startNkiQueueThread();
		sys_one_sec_Thread();
		sys_period_ble_scan_thread();
		startNkiAutoIdQueueThread();
		// Set after the threads are started, so periodic scanning is enabled from startup.
		mPeriodScanFlag = true;

		// Both dialogs are created once here and reused by later dialog helpers.
		mAlertDialog = new AlertDialog.Builder(this).create();
		mUsersEnrollDialog = new AlertDialog.Builder(this).create();

		// Initial Screens
		{
			mRelativeLayout_Main = (RelativeLayout)findViewById(R.id.relativeLayout_Main);
			mRelativeLayout_Setup = (RelativeLayout)findViewById(R.id.relativeLayout_Setup);
			mRelativeLayout_History = (RelativeLayout)findViewById(R.id.relativeLayout_History);
			mRelativeLayout_Users = (RelativeLayout)findViewById(R.id.relativeLayout_Users);
			mRelativeLayout_Users_Edit = (RelativeLayout)findViewById(R.id.relativeLayout_Users_Edit);
			mRelativeLayout_Devices = (RelativeLayout)findViewById(R.id.relativeLayout_Devices);
			mLinearLayout_Setup_Items  = (LinearLayout)findViewById(R.id.linearLayout_Setup_Items);

			// Only the main page starts visible, and every other page starts GONE, so hidden pages
			// take no layout space.
			mRelativeLayout_Main.setVisibility(View.VISIBLE);
			mRelativeLayout_Setup.setVisibility(View.GONE);
			mLinearLayout_Setup_Items.setVisibility(View.GONE);
			mRelativeLayout_History.setVisibility(View.GONE);
			mRelativeLayout_Users.setVisibility(View.GONE);
			mRelativeLayout_Users_Edit.setVisibility(View.GONE);
			mRelativeLayout_Devices.setVisibility(View.GONE);
		}

		// Update range_value & closet_ble_device_name
		{
			mTextView_range_value = (TextView) findViewById(R.id.textView_range_value);
			mTextView_closest_device_name = (TextView) findViewById(R.id.textView_closest_device_name);

			// Starts empty until a scan reports a closest device.
			mTextView_closest_device_name.setText("");

			// Devices Manual Selected Open Dialog.
			mTextView_closest_device_name.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					DevicesManualSelectDialog();
				}
			});
		}

		// enroll button initial
		{
			mImageButton_enroll = (ImageButton) findViewById(R.id.imageButton_enroll);
			mImageButton_enroll.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// Enrolling is refused while auto mode is on, because auto mode picks devices
					// itself.
					if(!isClicked_auto){

						// Dropping any manual selection makes the devices page start without a
						// preselected device.
						mNkiScanItem_ManualSelected.clear();

						if (isClicked_enroll)
							isClicked_enroll = false;
						else
							isClicked_enroll = true;

						// The devices list is refreshed before switching to page 5, so the page
						// never shows a stale list.
						update_UI_Page_Devices();

						nki_Change_Layout_View(VIEW_LAYOUT_DEVICES);
					}
					else {
						nki_show_toast_msg("Please disable 'AUTO-MODE' first!!");
					}
				}
			});
		}

		// setting button initial
		{
			mImageButton_setting = (ImageButton) findViewById(R.id.imageButton_setting);
			mImageButton_setting.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// The same auto-mode guard as the enroll button.
					if(!isClicked_auto){

						mNkiScanItem_ManualSelected.clear();

						// Periodic scanning is paused while the admin device dialog is in use.
						mPeriodScanFlag = false;

						if (isClicked_setting)
							isClicked_setting = false;
						else
							isClicked_setting = true;

						SelectDeviceDialog_Admin_Control();

					}
					else {
						nki_show_toast_msg("Please disable 'AUTO-MODE' first!!");
					}
				}
			});
		}

		// open button initial
		{
			mImageButton_open = (ImageButton) findViewById(R.id.imageButton_open);
			mImageButton_open.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {

					// The press is ignored, apart from a toast, when nki_Check_BLE_Device_Exist
					// reports no device in range.
					if( nki_Check_BLE_Device_Exist()) {

						if (isClicked_open)
							isClicked_open = false;
						else
							isClicked_open = true;

						// Each accepted press counts as a new manual trigger.
						ManualMode_Trigger++;

						// A retry already in progress is cancelled first: clearing isNeedConnect
						// and TryConnectBLE_Retry_Cnt stops the old attempt from competing with
						// this press.
						if(ManualMode_Retry_Cnt > 0){
							ManualMode_Retry_Cnt = 0;
							Log.w(TAG, "ManualMode_Retry: Cancel First!!");
							isNeedConnect=false;
							TryConnectBLE_Retry_Cnt = 0;
						}

						// Visual press feedback. The on image is shown for 500 ms, and then the
						// off image returns and isClicked_open is forced back to false, whatever
						// the toggle above set it to.
						mImageButton_open.setImageResource(R.drawable.netbox_02_open_btn_on);

						new Handler().postDelayed(new Runnable() {
							public void run() {
								mImageButton_open.setImageResource(R.drawable.netbox_02_open_btn_off);
								isClicked_open = false;
							}
						}, 500);

					}
					else {

						Log.v(TAG, "No BLE Device in Range!!");

						MainActivity.this.nki_show_toast_msg("No BLE Device in Range!!");
					}

				}
			});

		}

		// Setup button initial
		{
			mImageButton_setup_back = (ImageButton)findViewById(R.id.imageButton_setup_back);
			mImageButton_setup_back.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// Leaving setup returns to page 0 and drops the BLE link, so the next device
					// action starts with a new connection.
					nki_Change_Layout_View(VIEW_LAYOUT_MAIN);

					nki_Force_BLE_Disconnect();
				}
			});
		}

		// Range SeekBar initial
		{
			mRangeSeekBar  = (SeekBar) findViewById(R.id.seekBar_range);
			// The maximum is set before the progress, so the starting value of 10 always sits
			// inside the 0..20 range.
			mRangeSeekBar.setMax(20);
			mRangeSeekBar.setProgress(10);

			// The listener is attached only after this, so both thresholds are computed directly
			// here instead of through onProgressChanged.
			AutoMode_DetectRSSI = nki_Cal_AutoMode_Detect_RSSI(mRangeSeekBar.getProgress());
			FullRange_DetectRSSI = nki_Cal_AutoMode_Detect_RSSI(mRangeSeekBar.getMax());
			update_UI_SearchRange();

			mRangeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {}

				public void onStartTrackingTouch(SeekBar seekBar) {}

				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// Also runs for programmatic setProgress calls from the increase and reduce
					// buttons, so those buttons update the threshold too.
					AutoMode_DetectRSSI = nki_Cal_AutoMode_Detect_RSSI(progress);
					update_UI_SearchRange();

				}
			});

		}

		// Range Increase initial
		{
			mImageButton_Range_Increase = (ImageButton) findViewById(R.id.imageButton_Range_Increase);
			mImageButton_Range_Increase.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// Bounded by getMax, so at 20 the same value is set again and nothing changes.
					int npos = mRangeSeekBar.getProgress();
					if (npos < mRangeSeekBar.getMax())
						npos++;
					mRangeSeekBar.setProgress(npos);
				}
			});
		}

		// Range Reduce initial
		{
			mImageButton_Range_Reduce = (ImageButton) findViewById(R.id.imageButton_Range_Reduce);
			mImageButton_Range_Reduce.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					// Bounded at 0: for example, progress 0 stays 0, and progress 5 becomes 4.
					int npos = mRangeSeekBar.getProgress();
					if (npos > 0)
						npos--;
					mRangeSeekBar.setProgress(npos);
				}
			});
		}

		// ListView for Devices
		{
			mListView_Devices_Data = (ListView) findViewById(R.id.listView_Devices_Data);
			// The adapter wraps mDevicesItemsArrayList directly, so update_UI_Page_Devices can
			// refresh the list from that same list.
			mDevicesListAdapter = new DevicesListAdapter(MainActivity.this,
					mDevicesItemsArrayList);
			mListView_Devices_Data.setAdapter(mDevicesListAdapter);

			// OnItemClick
			mListView_Devices_Data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

					DevicesItem mDevicesItem = (DevicesItem) adapterView.getItemAtPosition(position);
					String displayinfor_name = mDevicesItem.getDev_name();
					String displayinfor_addr = mDevicesItem.getDev_addr(); ;

					nki_show_toast_msg(String.format("Name: %s \nADDR: %s", displayinfor_name, displayinfor_addr));

					// A new NKI_Scan_Item is built from the tapped row's name and address. This
					// becomes the current selection used by DevicesSettingSelectDialog.
					mNkiScanItem_CurrentSelected = new NKI_Scan_Item(displayinfor_name, displayinfor_addr);

					DevicesSettingSelectDialog();
						}
			});

		}

		// Devices button initial
		{
			mImageButton_devices_back = (ImageButton)findViewById(R.id.imageButton_devices_back);
			mImageButton_devices_back.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {
					nki_Change_Layout_View(VIEW_LAYOUT_MAIN);
				}
			});
		}

		// Devices clear button initial
		{
			mImageButton_devices_clear = (ImageButton)findViewById(R.id.imageButton_devices_clear);
			mImageButton_devices_clear.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {

					// Reset the devices table to default
					sendProcessMessage(MSG_SYS_DEVICES_TABLE_FILE_DEFAULT);

					// Update UI List View
					update_UI_Page_Devices();

				}
			});
		}

		// ListView for Setup
		{
			mListView_Setup = (ListView)findViewById(R.id.listView_Setup);
			mList_HashMap_Setup = new ArrayList<HashMap<String, String>>();
			// Rows are maps whose "title" and "text" keys are bound to item_Title and item_Line in
			// setup_listview_item.
			mListAdapter_Setup = new SimpleAdapter(MainActivity.this, mList_HashMap_Setup,
					R.layout.setup_listview_item, new String[] { "title", "text" },
					new int[] { R.id.item_Title, R.id.item_Line });
			mListView_Setup.setAdapter(mListAdapter_Setup);

			// OnItemClick
			{
				mListView_Setup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						process_UI_Page_Setup_Select(position, id);
					}
				});
			}

			// OnItemLongClick
			{
				mListView_Setup.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

						// Only a long press on row 0 with a non-empty firmware version opens the
						// version dialog. Returning true consumes the long press, and false leaves
						// every other row to normal click handling.
						if (position == 0 && !mDevice_FW_Version.isEmpty()){
							Setup_Dialog_DeviceFirmwareVersion();
							return true;
						}
						else
							return false;

					}
				});
			}
		}
		// ProgressBar initial
		{
			mProgressBar_Setup = (ProgressBar) findViewById(R.id.progressBar_Setup);
			mProgressBar_Setup.setVisibility(View.GONE);
		}

		// Device Setup initial
		{
			// Door Delay Seconds
			{
				mEditText_setup_DoorDelay = (EditText) findViewById(R.id.editText_setup_DoorDelay);
			}

			// Action for comfirm button
			{
				mButton_setup_confirm = (Button)findViewById(R.id.button_setup_confirm);
				mButton_setup_confirm.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {

						// Non-numeric text becomes 0. The clamp below then keeps the delay between
						// 1 and 1800: "abc" gives 1, "0" gives 1, and "2500" gives 1800.
						int in_delay = (isNumeric(mEditText_setup_DoorDelay.getText().toString()))?Integer.parseInt(mEditText_setup_DoorDelay.getText().toString()):0;
						boolean in_use = mSwitch_setup_DoorSensor.isChecked();
						// lock type: 0 = close by delay, 1 = always open, 2 = always closed
						byte in_type = 0;
						// Starts at 0, so an unchecked IR switch sends 0 and a checked one sends
						// 3.
						byte in_irsensor = 0;

						if(in_delay > 1800)
							in_delay = 1800;
						else if(in_delay < 1)
							in_delay = 1;

						// The clamped value is written back, so the field always shows what was
						// actually sent.
						mEditText_setup_DoorDelay.setText(String.format(Locale.US, "%d", in_delay));

						// If none of the three radio buttons is checked, in_type keeps its default
						// of 0.
						if(mRadioButton_setup_lock_type_by_delay.isChecked()){
							in_type = NKI_Device_Settings.E1K_LOCK_TYPE_DELAY_TIME;
						}
						else{
							if(mRadioButton_setup_lock_type_always_open.isChecked()){
								in_type = NKI_Device_Settings.E1K_LOCK_TYPE_ALWAYS_OPEN;
							}
							else if(mRadioButton_setup_lock_type_always_closed.isChecked()){
								in_type = NKI_Device_Settings.E1K_LOCK_TYPE_ALWAYS_CLOSED;
							}
						}

						in_irsensor = mSwitch_setup_IrSensor.isChecked()?NKI_Device_Settings.E1K_TAMPER_SENSOR_ALL:NKI_Device_Settings.E1K_TAMPER_SENSOR_NONE;

						// Integer.decode accepts decimal, hex with a 0x or # prefix, and octal
						// with a leading 0. For example, "26" and "0x1A" both give 26, while "010"
						// gives 8.
						int in_key = Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString());

						// Door sensor use, lock type, delay, admin key and IR setting are always
						// sent together in one config call.
						set_E1K_Config(in_use, in_type, in_delay, in_key, in_irsensor);

						Log.v(TAG, "mButton_setup_confirm onClick()!!");
					}
				});
			}

			// mSwitch_setup_DoorSensor
			{
				// The door sensor switch only logs changes. Its state is read when the confirm
				// button is pressed.
				mSwitch_setup_DoorSensor  = (Switch) findViewById(R.id.switch_setup_door_sensor);
				mSwitch_setup_DoorSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

						Log.v(TAG, "mSwitch_setup_DoorSensor Changed!!");
					}
				});
			}

			// Action for mButton_setup_SyncDataTime
			{
				mButton_setup_SyncDateTime = (Button)findViewById(R.id.button_setup_SyncDateTime);
				mButton_setup_SyncDateTime.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Date and time sync is a separate command and does not go through the
						// confirm path.
						sync_Admin_DateTime();
					}
				});
			}

			// Door Lock Type
			{
				// mRadioGroup
				mRadioGroup_setup_LockType = (RadioGroup)findViewById(R.id.radioGroup_setup_lock_type);

				// mRadioButton_setup_lock_type_by_delay
				mRadioButton_setup_lock_type_by_delay = (RadioButton)findViewById(R.id.radioButton_setup_lock_type_by_delay);

				// mRadioButton_setup_lock_type_always_open
				mRadioButton_setup_lock_type_always_open = (RadioButton)findViewById(R.id.radioButton_setup_lock_type_always_open);

				// mRadioButton_setup_lock_type_always_closed
				mRadioButton_setup_lock_type_always_closed = (RadioButton)findViewById(R.id.radioButton_setup_lock_type_always_closed);

				// Create the button, using OnClickListener to set the function to be executed when the button is pressed.
				mButton_setup_lock_type = (Button)findViewById(R.id.button_setup_lock_type);
				// The lock type button reuses the confirm handler, so changing the lock type also
				// resends the delay, key, door sensor and IR settings.
				mButton_setup_lock_type.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						mButton_setup_confirm.callOnClick();
					}
				});
			}

			// IR Sensor for detecting People sensor
			{
				// Like the door sensor switch, changes are only logged. The value is read by the
				// confirm button.
				mSwitch_setup_IrSensor  = (Switch) findViewById(R.id.switch_setup_ir_sensor);
				mSwitch_setup_IrSensor.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton arg0, boolean arg1) {

						Log.v(TAG, "mSwitch_setup_IrSensor Changed!!");
					}
				});
			}

			// Administrator Enroll Key
			{
				mEditText_setup_Adm_Enroll_Key 		= (EditText)findViewById(R.id.editText_setup_Adm_Enroll_Key);
			}

			// Device Name
			{
				mEditText_setup_DeviceName 	= (EditText) findViewById(R.id.editText_setup_DeviceName);
			}

			// mButton for Set Device Name
			{
				mButton_setup_DeviceName = (Button)findViewById(R.id.button_setup_device_name);
				mButton_setup_DeviceName.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// The name text is passed as entered, with no trimming or length check
						// here.
						set_E1K_DeviceName_By_String(mEditText_setup_DeviceName.getText().toString());
					}
				});
			}

			// Button Users
			{
				mButton_setup_Users = (Button)findViewById(R.id.button_setup_Users);
				mButton_setup_Users.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Page 2 opens at once. The full user fetch and loading dialog run only
						// while mNkiUser_ArrayList_isCompleted is false, so a completed list is
						// reused.
						nki_Change_Layout_View(VIEW_LAYOUT_USERS);

						// Check Data.
						if(!mNkiUser_ArrayList_isCompleted){
							// Starts fetching all user records from the device.
							get_E1K_Users_All();
							// Show Message Dialog
							Users_List_Dialog_Loading();
						}
					}
				});
			}

			// Button History
			{
				mButton_setup_History = (Button)findViewById(R.id.button_setup_History);
				mButton_setup_History.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// Unlike users, history is reinitialised and fetched again on every visit.
						nki_Change_Layout_View(VIEW_LAYOUT_HISTORY);

						nki_Initial_History_Data();

						// get History Data
						get_E1K_History_All();
					}
				});
			}
		}

		// User History initial
		{
			// history back button
			{
				mImageButton_history_back = (ImageButton)findViewById(R.id.imageButton_history_back);
				mImageButton_history_back.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						// The pending command queue is cleared before isCancel is set, so queued
						// history requests are dropped and the running fetch is told to stop
						// before the page goes back to 1.
						nki_queue_clear();

						mE1K_HISTORY_Data.isCancel = true;

						nki_Change_Layout_View(VIEW_LAYOUT_SETUP);
					}
				});
			}

			// history save button
			{
				mImageButton_history_save = (ImageButton)findViewById(R.id.imageButton_history_save);
				mImageButton_history_save.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						History_Dialog_Save();
					}
				});
			}

			// ListView for HISTORY
			{
				mListView_History_Data = (ListView) findViewById(R.id.listView_History_Data);
				// Bound to mHistoryItemArrayList, the list that receives the loaded history rows.
				mHistoryListAdapter = new HistoryListAdapter(MainActivity.this, mHistoryItemArrayList);
				mListView_History_Data.setAdapter(mHistoryListAdapter);
			}

			// ProgressBar initial
			{
				mProgressBar_History_Data = (ProgressBar) findViewById(R.id.progressBar_History_Data);
				mProgressBar_History_Data.setVisibility(View.GONE);
			}
		}

		// User Manage initial
		{
			// back button
			{
				mImageButton_users_back = (ImageButton)findViewById(R.id.imageButton_users_back);
				mImageButton_users_back.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						// Same cancel order as the history back button, applied to the user fetch.
						nki_queue_clear();

						mE1K_USERS_Data.isCancel = true;

						nki_Change_Layout_View(VIEW_LAYOUT_SETUP);
					}
				});
			}

			// ListView for Users
			{
				mListView_Users_Data = (ListView) findViewById(R.id.listView_Users_Data);
				// Bound to mUsersItems. Rows 0 and 1 come before the user entries, as the click
				// handler below assumes.
				mUsersListAdapter = new UsersListAdapter(MainActivity.this,
						mUsersItems);
				mListView_Users_Data.setAdapter(mUsersListAdapter);

				// OnItemClick
				mListView_Users_Data.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
						UsersItem mUsersItem  = (UsersItem) adapterView.getItemAtPosition(position);
						String displayinfor = mUsersItem.getName();

						byte[] user_name = displayinfor.getBytes();
						boolean is_Admin_Name = displayinfor.equals("ADMIN.");

						// Row 0 opens the add dialog, and row 1 does nothing.
						if(position==0)
						{
							UsersAddDialog();
						}
						else if(position==1){
						}
						else
						{
							// Any row from index 2 maps to a user record: row 2 is
							// mNkiUser_ArrayList index 0, and row 5 is index 3.
							nki_Change_Layout_View(VIEW_LAYOUT_USERS_EDIT);

							// the first two rows are not user entries
							mUsers_Edit_Curr_Item_idx = position-2;

							// Both the index and the item are stored, so the edit page and its
							// item actions work on the same user.
							mUsers_Edit_Curr_Item = mNkiUser_ArrayList.get(mUsers_Edit_Curr_Item_idx);

							// Show on edit panel_page
							update_UI_Page_User_Edit();

						}
					}
				});

			}

			// ProgressBar
			{
				mProgressBar_Users_Data = (ProgressBar) findViewById(R.id.progressBar_Users_Data);
				mProgressBar_Users_Data.setVisibility(View.GONE);
			}

			// Button add_btn
			{
				mButton_Users_Add = (Button)findViewById(R.id.button_Users_Add);
				mButton_Users_Add.setOnClickListener(new Button.OnClickListener() {
					public void onClick(View v) {
						// The Add button opens the same dialog as row 0 of the list.
						UsersAddDialog();
					}
				});
			}

		}

		// User Edit initial
		{
			// back button
			{
				mImageButton_users_edit_back = (ImageButton)findViewById(R.id.imageButton_users_edit_back);
				mImageButton_users_edit_back.setOnClickListener(new ImageButton.OnClickListener() {
					public void onClick(View v) {
						// Returning from edit refreshes the users list, so changes made on the
						// edit page show up.
						nki_Change_Layout_View(VIEW_LAYOUT_USERS);

						// Update UI for users list
						update_UI_Page_User_List();
					}
				});
			}

			// ListView for Edit
			{
				mListView_Users_Edit = (ListView)findViewById(R.id.listView_Users_Edit);
				mList_HashMap_Users_Edit = new ArrayList<HashMap<String, String>>();
				// Same title and text key binding as the setup list, using the
				// users_edit_listview_item layout.
				mListAdapter_Users_Edit = new SimpleAdapter(MainActivity.this, mList_HashMap_Users_Edit,
						R.layout.users_edit_listview_item, new String[] { "title", "text" },
						new int[] { R.id.item_Title, R.id.item_Line });
				mListView_Users_Edit.setAdapter(mListAdapter_Users_Edit);

				// OnItemClick
				mListView_Users_Edit.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {

						process_UI_Page_User_Edit_Select(position, id);
					}
				});

			}

		}

		// Sensor for Accelerometer
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		// TYPE_LINEAR_ACCELERATION already excludes gravity at the sensor level. The listener
		// still runs its own filter on these values.
		mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);

		mAccelerometerListener = new SensorEventListener() {

			public void onSensorChanged(SensorEvent sensorEvent) {

				String value = String.format(Locale.US, "%d, X: %.3f, Y: %.3f, Z: %.3f .", System.currentTimeMillis(), sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);
				String value_elapsedRealtime = String.format(Locale.US, "%d, X: %.3f, Y: %.3f, Z: %.3f .", SystemClock.elapsedRealtime(), sensorEvent.values[0], sensorEvent.values[1], sensorEvent.values[2]);

				// low-pass filter for gravity, the rest is linear acceleration
				{
					// Exponential low-pass with factor 0.8, where each step keeps 80% of the old
					// estimate. For example, starting from gravity 0, a reading of 10 gives
					// gravity 2 and linear acceleration 8, and a second reading of 10 gives
					// gravity 3.6 and linear acceleration 6.4.
					gravity[0] = ((float)0.8) * gravity[0] + (1 - (float)0.8) * (sensorEvent.values[0]);
					gravity[1] = ((float)0.8) * gravity[1] + (1 - (float)0.8) * (sensorEvent.values[1]);
					gravity[2] = ((float)0.8) * gravity[2] + (1 - (float)0.8) * (sensorEvent.values[2]);

					linear_acceleration[0] = (sensorEvent.values[0]) - gravity[0];
					linear_acceleration[1] = (sensorEvent.values[1]) - gravity[1];
					linear_acceleration[2] = (sensorEvent.values[2]) - gravity[2];
				}

				{
					// Keeps the raw Z value, not the filtered one.
					prev_z = sensorEvent.values[2];
				}

			}

			public void onAccuracyChanged(Sensor sensor, int i) {
			}
		};

		// SENSOR_DELAY_NORMAL keeps the update rate low, because the handler only keeps filter
		// state.
		mSensorManager.registerListener(mAccelerometerListener, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);

		// Set Handler for msg
		mHandler = new Handler() {
			// A Handler built with no Looper binds to the thread creating it, which is the UI
			// thread here, so every case below may touch views directly.
			int value = 0;
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
					case MSG_DEV_READY:
						Log.d(TAG, "{MSG_DEV_READY}");
						// MSG_DEV_READY marks the BLE service as ready.
						isBLE_Service_Ready = true;
						break;
					case MSG_DEV_OK:
						Log.d(TAG, "{MSG_DEV_OK}");
						// MSG_DEV_OK is a successful connection. The retry counter resets so a later
						// failure starts counting again from zero.
						isBLE_Connected = true;
						TryConnectBLE_Retry_Cnt = 0;

						break;
					case MSG_DEV_CONNECT_FAIL:
						Log.d(TAG, "{MSG_DEV_CONNECT_FAIL}");
						// MSG_DEV_CONNECT_FAIL only shows a toast. The connection flags stay untouched until a
						// close (MSG_DEV_NO_FOUND) arrives.
						nki_show_toast_msg("Device connection failed!!");
						break;
					case MSG_DEV_NO_FOUND:
						// device closed
						isBLE_Connected = false;

						// forece update refresh closest_device_name
						if(mNkiScanItem_Closet_Device_Name_Force_Update_Cnt < 0)
							nki_update_target_dev_name(true);
						else
							mNkiScanItem_Closet_Device_Name_Force_Update_Cnt--;

						// On close, every per-connection flag is reset and the command queue is
						// emptied, so no command meant for the old link is sent on the next one.
						isBLE_Service_Ready = false;
						isAdminConfig_Latest = false;

						nki_queue_clear();

						TryConnectBLE_Retry_Cnt = 0;

						break;
					case MSG_DEV_RANGE_EXCEED:
						Log.d(TAG, "{MSG_DEV_RANGE_EXCEED}");
						break;

					case MSG_DEV_FOUND:
						// update closest_device_name and hold it for the next closes
						nki_update_target_dev_name(false);
						// Traced from 5, the first six closes only decrement the counter to -1,
						// and the seventh forces the name refresh. The counter stays negative, so
						// every later close also forces a refresh until MSG_DEV_FOUND sets it again.
						mNkiScanItem_Closet_Device_Name_Force_Update_Cnt = 5;
						break;

					case MSG_CLEAN_DATA_ALL:
						Log.d(TAG, "{MSG_CLEAN_DATA_ALL}");
						// MSG_CLEAN_DATA_ALL forces the name refresh and clears the full-range scan list.
						// MSG_CLEAN_SCAN_LIST clears only the list.
						nki_update_target_dev_name(true);
						mNkiScanItemData_FullRange.clear();
						break;

					case MSG_CLEAN_SCAN_LIST:
						Log.d(TAG, "{MSG_CLEAN_SCAN_LIST}");
						mNkiScanItemData_FullRange.clear();
						break;

					case MSG_SCREEN_OFF:
						Log.d(TAG, "{MSG_SCREEN_OFF}");

						// release wakelock_max_light_on
						mWakeLock_LightOn.release();
						// Releases the light-on wake lock when the screen-off message arrives.
						break;

					case MSG_SCREEN_ON:
					{
						Log.d(TAG, "{MSG_SCREEN_ON}");

						// Open system-key-lock
						if(!mPowerManager.isInteractive()){

							// When the screen is not interactive, the static fields of
							// WakeupAndUnlockActivity are filled with the auto-mode device before
							// starting it, so that activity can read them as well as the bundle
							// extras.
							Log.v(TAG, "WakeupAndUnlockActivity isActive = "+ WakeupAndUnlockActivity.isActive);
							Log.v(TAG, "WakeupAndUnlockActivity aliveCount = "+ WakeupAndUnlockActivity.aliveCount);

							{
								WakeupAndUnlockActivity.aliveCount = 15000;
								WakeupAndUnlockActivity.isNeedUpdate = true;

								WakeupAndUnlockActivity.msg_dev_name = mNkiScanItem_AutoModeSelected.dev_name;
								WakeupAndUnlockActivity.msg_dev_addr = mNkiScanItem_AutoModeSelected.dev_addr;
								WakeupAndUnlockActivity.msg_tick = SystemClock.elapsedRealtime();

								Log.v(TAG, "WakeupAndUnlockActivity after aliveCount = "+ WakeupAndUnlockActivity.aliveCount);

								Intent intent = new Intent(MainActivity.this, WakeupAndUnlockActivity.class);
								// SINGLE_TOP delivers the intent to an existing top instance
								// instead of stacking a new one, and NO_ANIMATION suppresses the
								// transition.
								intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);

								Bundle bundle = new Bundle();
								bundle.putString("Dev_Name", mNkiScanItem_AutoModeSelected.dev_name);
								bundle.putString("Dev_Addr", mNkiScanItem_AutoModeSelected.dev_addr);
								bundle.putLong("Tick", SystemClock.elapsedRealtime());
								intent.putExtras(bundle);

								startActivityForResult(intent, REQUEST_WAKEUP_AND_UNLOCK); //数据回传 WakeupAndUnlockActivity resultCode
							}

						}
						else
						{
							// With the screen already on, a running WakeupAndUnlockActivity gets
							// only its static fields refreshed, and aliveCount is reset to the
							// same value used at launch, without starting it again.
							if(WakeupAndUnlockActivity.isActive)
							{
								WakeupAndUnlockActivity.aliveCount = 15000;
								WakeupAndUnlockActivity.isNeedUpdate = true;

								WakeupAndUnlockActivity.msg_dev_name = mNkiScanItem_AutoModeSelected.dev_name;
								WakeupAndUnlockActivity.msg_dev_addr = mNkiScanItem_AutoModeSelected.dev_addr;
								WakeupAndUnlockActivity.msg_tick = SystemClock.elapsedRealtime();
							}
						}

						break;
					}
					// progress bars: setup, history
					case MSG_PROGRESS_BAR_SETUP_VISIBLE:
						// VISIBLE shows the bar. INVISIBLE hides it but keeps its layout space,
						// and GONE also removes the space. These cases apply these
						// three states to the setup and history bars.
						mProgressBar_Setup.setVisibility(View.VISIBLE);
						break;
					case MSG_PROGRESS_BAR_SETUP_INVISIBLE:
						mProgressBar_Setup.setVisibility(View.INVISIBLE);
						break;
					case MSG_PROGRESS_BAR_SETUP_GONE:
						mProgressBar_Setup.setVisibility(View.GONE);
						break;
					case MSG_PROGRESS_BAR_HISTORY_VISIBLE:
						mProgressBar_History_Data.setVisibility(View.VISIBLE);
						break;
					case MSG_PROGRESS_BAR_HISTORY_INVISIBLE:
						mProgressBar_History_Data.setVisibility(View.INVISIBLE);
						break;
					case MSG_PROGRESS_BAR_HISTORY_GONE:
						mProgressBar_History_Data.setVisibility(View.GONE);
						break;
					// The users bar messages are accepted and ignored.
					case MSG_PROGRESS_BAR_USERS_VISIBLE:
					case MSG_PROGRESS_BAR_USERS_INVISIBLE:
					case MSG_PROGRESS_BAR_USERS_GONE:
						break;

					case MSG_SYS_DEVICES_TABLE_REFRESH:
						// devices list update
						update_UI_Page_Devices();
						break;

					case MSG_BACKUP_OK:
					{
						Log.d(TAG, "{MSG_BACKUP_OK}");

						String dialog_msg = MainActivity.this.getResources().getString(R.string.text_settings_backup_completed);
						String dialog_title = MainActivity.this.getResources().getString(R.string.text_settings_backup_status);

						MessagePromptDialog(dialog_title, dialog_msg, false);
						break;
					}

					case MSG_RESTORE_OK:
					{
						Log.d(TAG, "{MSG_RESTORE_OK}");

						String dialog_msg = MainActivity.this.getResources().getString(R.string.text_settings_restore_completed);
						String dialog_title = MainActivity.this.getResources().getString(R.string.text_settings_restore_status);

						MessagePromptDialog(dialog_title, dialog_msg, true);
						break;
					}

					case MSG_SYS_DEVICES_TABLE_FILE_DEFAULT:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_DEFAULT}");
						// MSG_SYS_DEVICES_TABLE_FILE_DEFAULT replaces the in-memory table with a new default one before
						// saving it, so the file is overwritten with that default table.
						mNkiDevices_data = new NKI_E1K_DEVICES_DATA();

						try {
							// Save errors are only printed, and the in-memory table is kept either
							// way.
							nki_Save_DevicesTable_To_File();
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;

					case MSG_SYS_DEVICES_TABLE_FILE_SAVE:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_SAVE}");

						try {
							nki_Save_DevicesTable_To_File();
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;

					case MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK}");
						// MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK asks for a save and a list refresh and then
						// shows the devices page.
						sendProcessMessage(MSG_SYS_DEVICES_TABLE_FILE_SAVE);
						sendProcessMessage(MSG_SYS_DEVICES_TABLE_REFRESH);
						nki_Change_Layout_View(VIEW_LAYOUT_DEVICES);
						break;

					default:
						break;
				}
				// Passes every message to the base Handler after the switch.
				super.handleMessage(msg);
			}
		};

		// Load device_data from file
		try {
			// If loading throws, mNkiDevices_data keeps its previous value.
			mNkiDevices_data  = nki_Load_DevicesTable_From_File();
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally
		{
			// Runs in finally, so MSG_SYS_DEVICES_TABLE_FILE_SAVE saves the table to file whether or not loading
			// succeeded.
			sendProcessMessage(MSG_SYS_DEVICES_TABLE_FILE_SAVE);
		}

		// The App Indexing client is only built here. No connect call is made in this method.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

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
            startActivityForResult(intent, REQUEST_ENABLE_BT);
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
        if(requestCode == REQUEST_ENABLE_BT && resultCode == Activity.RESULT_CANCELED) {
            // Scanning needs Bluetooth, so declining the enable prompt closes the activity; the
            // early return skips the rest, including the super call.
            finish();
            return;
        }

        // Runs for every result except a cancelled code-1 prompt.
        update_system_ble_mac_addrss();

        if(requestCode == REQUEST_CSV_FILE_SAVE && resultCode == Activity.RESULT_OK) {
            nki_show_toast_msg("REQUEST_CSV_FILE_SAVE");
        }

        if ((requestCode == REQUEST_WAKEUP_AND_UNLOCK) && (resultCode == Activity.RESULT_OK)) {
            Log.v(TAG, "REQUEST_WAKEUP_AND_UNLOCK ==> OK");
            moveTaskToBack(true);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request code 3: all permissions requested at once
        if(requestCode == PERMISSION_REQUEST_ALL) {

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
            case VIEW_LAYOUT_SETUP:
                mBackPress = false;
                nki_Force_BLE_Disconnect();
                nki_Change_Layout_View(VIEW_LAYOUT_MAIN);
                break;

            case VIEW_LAYOUT_USERS:
            case VIEW_LAYOUT_HISTORY:
                mBackPress = false;
                nki_Change_Layout_View(VIEW_LAYOUT_SETUP);
                break;

            case VIEW_LAYOUT_USERS_EDIT:
                mBackPress = false;
                nki_Change_Layout_View(VIEW_LAYOUT_USERS);
                break;

            case VIEW_LAYOUT_DEVICES:
                mBackPress = false;
                nki_Change_Layout_View(VIEW_LAYOUT_MAIN);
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

    /*
     * Drives a Bluetooth LE device from an activity. getGattService looks up the device's
     * characteristics once its service is found, and the identify methods build a 14-byte payload from
     * the current local time, the phone's Bluetooth address and a mode flag. Most writes are not sent
     * at once: they are offered to nki_queue as NKI_Queue_Item entries, often followed by the
     * NKI_CMD_DO_DISCONNECT marker, and isNeedConnect is raised at the same time. The wrappers without
     * arguments read mSYS_BLE_MAC_Address_RAW, so update_system_ble_mac_addrss must run before them.
     * Small helpers convert between byte arrays, hex text, UUID text and MAC text.
     */
    /**
     * Caches characteristics from the given service into the ble_ch_ fields. Each one the device
     * lacks stays null and shows one toast naming it, so a device with several missing features
     * shows several toasts. Admin fields are looked up only when is_admin is true; otherwise they
     * keep whatever an earlier call stored. The three user fields are refreshed on every call. A
     * null service only logs a warning and changes no field.
     */
    public void getGattService(BluetoothGattService gattService, boolean is_admin) {
        if (gattService == null) {
            Log.w(TAG, "gattService is null !!");
        } else {
            if (is_admin) {
                /* Admin */
                ble_ch_Admin_DateTime = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DATETIME);
                ble_ch_Admin_Enroll = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_ENROLL);
                ble_ch_Admin_Identify = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY);
                ble_ch_Admin_Users_Manage = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE);
                ble_ch_Admin_Users_List_Range = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE);
                ble_ch_Admin_Users_List_Data = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA);
                ble_ch_Admin_Users_AC_NA = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA);
                ble_ch_Admin_Users_AC_Period = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD);
                ble_ch_Admin_Users_AC_Times = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES);
                ble_ch_Admin_Users_AC_Weekly = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY);
                ble_ch_Admin_Users_Keypad_Unlock = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK);
                ble_ch_Admin_Users_Nick_Name = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME);
                ble_ch_Admin_Users_Tag_Manage = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE);
                ble_ch_Admin_History_Range = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE);
                ble_ch_Admin_History_Data = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA);
                ble_ch_Admin_Config = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_CONFIG);
                ble_ch_Admin_Disconnect = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DISCONNECT);
                ble_ch_Admin_Device_Name = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME);
                ble_ch_Commun_Status = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_COMMUN_STATUS);
                ble_ch_FW_Version = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_FW_VERSION);

                /* Admin */
                if (ble_ch_Admin_DateTime == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-DateTime]功能");
                }
                if (ble_ch_Admin_Enroll == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Enroll]功能");
                }
                if (ble_ch_Admin_Identify == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Identify]功能");
                }
                if (ble_ch_Admin_Users_Manage == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Manage]功能");
                }
                if (ble_ch_Admin_Users_List_Range == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-List-Range]功能");
                }
                if (ble_ch_Admin_Users_List_Data == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-List-Data]功能");
                }
                if (ble_ch_Admin_Users_AC_NA == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-NA]功能");
                }
                if (ble_ch_Admin_Users_AC_Period == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Period]功能");
                }
                if (ble_ch_Admin_Users_AC_Times == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Times]功能");
                }
                if (ble_ch_Admin_Users_AC_Weekly == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Weekly]功能");
                }
                if (ble_ch_Admin_Users_Keypad_Unlock == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Keypad-Unlock]功能");
                }
                if (ble_ch_Admin_Users_Nick_Name == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Nick-Name]功能");
                }
                if (ble_ch_Admin_Users_Tag_Manage == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Tag-Manage]功能");
                }
                if (ble_ch_Admin_History_Range == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-History-Range]功能");
                }
                if (ble_ch_Admin_History_Data == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-History-Data]功能");
                }
                if (ble_ch_Admin_Config == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Config]功能");
                }
                if (ble_ch_Admin_Disconnect == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Disconnect]功能");
                }
                if (ble_ch_Admin_Device_Name == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Device-Name]功能");
                }
                if (ble_ch_Commun_Status == null) {
                    nki_show_toast_msg("此裝置不支援[Commun-Status]功能");
                }
                if (ble_ch_FW_Version == null) {
                    nki_show_toast_msg("此裝置不支援[FW-Version]功能");
                }
            }

            /* User */
            ble_ch_User_Enroll = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_ENROLL);
            ble_ch_User_Identify = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_IDENTIFY);
            ble_ch_User_Keep_Open = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN);

            /* User */
            if (ble_ch_User_Enroll == null) {
                nki_show_toast_msg("此裝置不支援[User-Enroll]功能");
            }
            if (ble_ch_User_Identify == null) {
                nki_show_toast_msg("此裝置不支援[User-Identify]功能");
            }
            if (ble_ch_User_Keep_Open == null) {
                nki_show_toast_msg("此裝置不支援[User-Keep-Open]功能");
            }
        }
    }
    /**
     * A receiver registered with this filter gets only these eight action names; a broadcast under
     * any other name is not delivered to it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_DATA_CHANGED");
        intentFilter.addAction("ACTION_GATT_RSSI");
        intentFilter.addAction("ACTION_GATT_WRITE_SUCCESS");
        intentFilter.addAction("ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS");
        return intentFilter;
    }

    /**
     * Returns a new array in reverse order, leaving the input untouched; for example {1,2,3} gives
     * {3,2,1}, and an empty array gives an empty array.
     */
    private byte[] bytesToReverse(byte[] bytes) {
        byte[] reverse_bytes = new byte[bytes.length];

        for (int i = 0 ; i < bytes.length ; i++) {
            reverse_bytes[i] = bytes[(bytes.length - 1) - i];
        }

        return reverse_bytes;
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The & 0xFF keeps negative
     * bytes from sign-extending, so (byte)0xFF gives "ff" rather than an index error;
     * {0x0A,(byte)0xFF} gives "0aff".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2+1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Upper-cases a 32-digit hex string and splits it 8-4-4-4-12 with dashes. A shorter input
     * throws StringIndexOutOfBoundsException, and characters past index 32 are dropped.
     */
    private String stringToUuidString(String uuid) {
        String UUID_STRING = "";

        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(0,8);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(8,12);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(12,16);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(16,20);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(20,32);

        return UUID_STRING;
    }
    /**
     * Takes the first 12 characters as six upper-case pairs joined by colons, so "a1b2c3d4e5f6"
     * gives "A1:B2:C3:D4:E5:F6". An input shorter than 12 throws StringIndexOutOfBoundsException.
     */
    private String hexStringToMacString(String hexString) {
        String mac_addr = "";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(0,2);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(2,4);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(4,6);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(6,8);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(8,10);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(10,12);

        return mac_addr;

    }
    /**
     * Reverses stringToUuidString's dashes, though any upper-casing stays.
     */
    private String UuidStringToRawString(String uuidString) {
        return uuidString.replace("-","");
    }
    /**
     * Reads the string two characters at a time into one byte, high digit first: "0aff" gives
     * {0x0A,(byte)0xFF}. An odd length throws at charAt(i+1) on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Builds the 14-byte identify payload and queues it rather than writing it. Bytes 0-1 hold the
     * year little-endian (low byte first), bytes 2-6 hold month, day, hour, minute and second,
     * bytes 7-12 hold the first six bytes of mac_address, and byte 13 holds the flag. is_keep
     * picks both the flag and the target characteristic, and a disconnect marker always follows in
     * the queue.
     */
    private void set_E1k_User_Identify_Direct(byte[] mac_address, boolean is_keep) {

        // 2 + 5 + 6 + 1 = 14 bytes, so the buffer is exactly full after the last put and
        // bb.array() has no unused tail.
        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0;
        if (is_keep) {
            // 0x11 goes with the keep-open characteristic, 0x01 with the one-time identify
            // characteristic.
            KEEPOPEN = 0x11;
        } else {
            KEEPOPEN = 0x01;
        }
        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);
        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);
        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);

        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], OPEN = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Identify = " + printMAC);

        // Both flags change before anything is queued, so a consumer that checks them sees the new
        // state along with the new items.
        isNeedConnect = true;
        isUserIdentidfyDone = false;
        if (!is_keep) {
            nki_queue_add(RBLService.UUID_BLE_E1K_USER_IDENTIFY.toString(), bb.array());
        } else {
            nki_queue_add(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN.toString(), bb.array());
        }
        // Queued after the identify write, so with FIFO order the disconnect runs only once that
        // write has been dequeued.
        nki_queue_add(MainActivity.NKI_CMD_DO_DISCONNECT);
    }
    /**
     * Both wrappers use mSYS_BLE_MAC_Address_RAW, so a null field there throws when the payload is
     * built.
     */
    private void set_E1k_User_Identify_OneTime() { set_E1k_User_Identify_Direct(mSYS_BLE_MAC_Address_RAW, false); }
    private void set_E1k_User_Identify_KeepOpen() { set_E1k_User_Identify_Direct(mSYS_BLE_MAC_Address_RAW, true); }
    /**
     * Builds the same 14-byte payload as set_E1k_User_Identify_Direct but writes it straight away
     * through mBluetoothLeService, skipping the queue. Only the disconnect marker is queued.
     * getGattService must already have stored the matching characteristic, since setValue is
     * called on the field directly.
     */
    private void set_E1k_User_Identify_OneTime_RAW(byte[] mac_address, boolean is_keep) {

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0;
        if (is_keep) {
            KEEPOPEN = 0x11;
        } else {
            KEEPOPEN = 0x01;
        }

        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);

        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);

        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);
        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], OPEN = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Identify = " + printMAC);

        isNeedConnect = true;
        isUserIdentidfyDone = false;

        if (!is_keep) {
            ble_ch_User_Identify.setValue(bb.array());
            mBluetoothLeService.writeCharacteristic(ble_ch_User_Identify);
        } else {
            ble_ch_User_Keep_Open.setValue(bb.array());
            mBluetoothLeService.writeCharacteristic(ble_ch_User_Keep_Open);
        }
        // The direct write is already under way, so only the disconnect goes through the queue,
        // behind any items queued earlier.
        nki_queue_add(MainActivity.NKI_CMD_DO_DISCONNECT);
    }
    /**
     * Same layout as the user payload, but the last byte is always 0x11 and it goes to the admin
     * identify characteristic. No disconnect marker is queued and isUserIdentidfyDone is not
     * touched, so the connection stays open for later admin items.
     */
    private void set_E1k_Admin_Identify(byte[] mac_address) {

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0x11;

        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);
        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);
        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);

        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], TYPE = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Admin Identify = " + printMAC);

        isNeedConnect = true;
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY.toString(), bb.array());

    }

    /**
     * Turns "AA:BB:CC:DD:EE:FF" into "AABBCCDDEEFF" and then into six raw bytes for the identify
     * payloads. Anything other than colons in the address text must already be hex.
     */
    private void update_system_ble_mac_addrss() {
        String blu_mac_addr = getBluetoothMacAddress();
        mSYS_BLE_MAC_Address_RAW = hexStringToByteArray(blu_mac_addr.replaceAll(":",""));
        Log.v(TAG, "update_system_ble_mac_addrss(): " + blu_mac_addr);
    }

    // Defaults to an address derived from the app UUID; on API 23+ it is read
    // through the adapter's hidden service when that is reachable.
    private String getBluetoothMacAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The default takes characters from index 24 onward, so at least 12 must remain there for
        // hexStringToMacString to succeed.
        String bluetoothMacAddress = hexStringToMacString(OWN_APP_UUID.substring(24));

        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Reads the adapter's private mService field and calls getAddress on that object.
                // If the field is null, or any of the caught reflection errors occurs, the
                // UUID-derived default is returned unchanged.
                Field mServiceField = bluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);

                Object btManagerService = mServiceField.get(bluetoothAdapter);

                if (btManagerService != null) {
                    bluetoothMacAddress = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                }
            } catch (NoSuchFieldException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        } else {
            // Below API 23 the public adapter getter is used, and the UUID-derived default is
            // always replaced.
            bluetoothMacAddress = bluetoothAdapter.getAddress();
        }

        return bluetoothMacAddress;
    }

    /**
     * Accepts an optional sign, optional digits and an optional dot, ending in at least one digit:
     * "-1.5", "+3" and ".5" match, while "5." and "" do not.
     */
    public boolean isNumeric(String str){
        return str.matches("[-+]?\\d*\\.?\\d+");
    }

    /*
        Utility - Create New NKI QUEUE Item
     */
    private void nki_queue_add(String uuid, byte[] data) {
        // offer on the queue appends at the tail, so items are handled in the order the identify
        // methods add them.
        NKI_Queue_Item item = new NKI_Queue_Item(uuid, data);
        nki_queue.offer(item);
    }
    private void nki_queue_add(String uuid) {
        // A null payload marks a command item such as NKI_CMD_DO_DISCONNECT rather than a
        // characteristic write.
        NKI_Queue_Item item = new NKI_Queue_Item(uuid, null);
        nki_queue.offer(item);
    }
    private void nki_queue_add(NKI_Queue_Item item) {
        // Lets a caller re-queue a prepared item as it is, with no copy made here.
        nki_queue.offer(item);
    }

    /*
     * Drives a BLE lock device from an activity by feeding a FIFO queue of commands to a GATT service
     * one at a time, and updates the screen and system notifications as the state changes. Callers add
     * NKI_Queue_Item entries to nki_queue and call nki_queue_process repeatedly. Each call either
     * sends the next item as a characteristic write, a characteristic read, an RSSI read or a
     * disconnect, or counts toward a timeout for the item still in flight. The isNkiMessageProcessing
     * flag is the shared state that keeps only one command outstanding. The notification helpers all
     * post under id 1, so each one replaces whatever the previous one showed.
     */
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
            notificationMgr.notify(notifyID, mNotification);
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
            notificationMgr.notify(notifyID, mNotification);
            notificationMgr.cancel(notifyID);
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
            notificationMgr.notify(notifyID, mNotification);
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

    /*
     * Runs the phone side of a BLE door-lock controller. A background loop wakes every 300 ms and
     * decides from shared flags whether to scan, connect, or repeat one-time and keep-open unlock
     * requests. Admin commands are encoded as little-endian byte buffers and added with nki_queue_add,
     * and a second thread drains that queue every 100 ms. Replies are parsed into the setup page, the
     * history list and the settings holders. Outstanding reads are tracked as integer keys in
     * data_Need_Received sets until their reply arrives. The loops and UI code share plain fields, and
     * only the scan item list is guarded, by mPeriodScanLock.
     */
	private void sys_period_ble_scan_thread()   // Periodic BLE scan / connect / unlock retry loop
	{
		// Runs forever. One pass reads the flags, acts on them, and sleeps 300 ms, so every retry
		// counter below counts these ticks.
		new Thread() {
			@Override
			public void run() {
				int time_stamp_cnt = 0;
				int x = 0;
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT );
				while (true) {
					if (mBluetoothAdapter != null && mLEScanner != null) {

						if( isBLE_Connected) {
							// Stop period BLE Scanning.
							mPeriodScanFlag = false;

							// Clear Auto Connect trigger.
							isNeedConnect=false;
							TryConnectBLE_Retry_Cnt=0;
						} else {

							if (isNeedConnect) {
								// Stop period BLE Scanning.
								mPeriodScanFlag = false;

								// Connects normally, passing the period-unlock flag, when neither
								// the current nor the manual selection holds an address. Otherwise
								// it connects directly to the chosen device.
								if( mNkiScanItem_CurrentSelected.dev_addr.isEmpty() && mNkiScanItem_ManualSelected.dev_addr.isEmpty() ) {
									nki_TryConnectBLE_Normal(mPeriodUnLockFlag);
								}else {
									nki_TryConnectBLE_Direct();
								}
							}
						}

						/////////////////////////////////////////////////////////////////
						// Foreground: start a Bluetooth scan
						/////////////////////////////////////////
						if (mPeriodScanFlag == true) {
							// In background mode, scanning stops only when period unlock is off,
							// because period unlock still needs scan results there.
							if( mIsBackGround_Mode==true && mPeriodUnLockFlag==false ){
								//	+++ Background Mode: stop period BLE Scanning. +++

								Log.v(TAG, " -- Period Scanning -- [Background] && No Period-UnLock ");

								if (mPeriodScanStarted == true) {
									// Stop period BLE Scanning.
									nki_BLE_Scanner_Start(false);
									Log.v(TAG, " -- Period Scanning -- Scan: [Background - STOP] ");
								}

							}else {
								//	+++ Foreground Mode: start period BLE Scanning. +++

								if (mPeriodScanStarted == false) {

									Log.v(TAG, " -- Period Scanning -- Scan: [START] ");
									// Set Scan
									mNkiScanItem_CurrentSelected.clear();
									mNkiScanItem_AutoModeSelected.clear();

									// Start period BLE Scanning.
									nki_BLE_Scanner_Start(true);

								} else {

									if (mPeriodScanRefreshCnt <= 0) {
										mPeriodScanLock.lock();
										mNkiScanItemData_FullRange.clear();
										mPeriodScanLock.unlock();

									} else {
										mPeriodScanRefreshCnt--;
									}
								}

								///////////////////////////////////////////////////////////////////////////////////////////////////////
								// Remove dead BLE devices from the found BLE devices.
								//    The Lock guards the scan item list against the scanning procedure.
								//   1. Count down the alive counter of found BLE devices.
								//   2. Remove a dead BLE device from the found BLE devices.
								//   3. Refresh device list on page for user.
								if (mPeriodScanLock.tryLock() == true) {
									NKI_Scan_Item del_item = null;
									try {
										// Each pass lowers every device's alive counter. Only one
										// expired item is removed per pass, the last one met, and
										// other expired items go on later passes as their counters
										// keep falling. Removal happens after the loop, so the
										// for-each iteration never sees a structural change.
										for (final NKI_Scan_Item item : mNkiScanItemData_FullRange.scanItems)
										{
											item.alive_cnt--;
											if( item.alive_cnt <= 0 ){
												del_item = item;
											}
										}
										if( del_item != null ){
											mNkiScanItemData_FullRange.scanItems.remove(del_item);
										}

										sendProcessMessage(MSG_SYS_DEVICES_TABLE_REFRESH);   // scan items updated
									} finally {
										mPeriodScanLock.unlock();
									}
								}

								if ( nki_Check_BLE_Device_Exist() == true) {
									sendProcessMessage(MSG_DEV_FOUND);   // BLE device found
								}else{
									sendProcessMessage(MSG_DEV_NO_FOUND);   // BLE device not found
								}
							}

						} else {
							if (mPeriodScanStarted == true) {

								// Stop period BLE Scanning.
								nki_BLE_Scanner_Start(false);
								Log.v(TAG, " -- Period Scanning -- Scan: [STOP] ");
							}
						}

						// Scan permission is decided here, after this tick's scan handling, so it
						// takes effect on the next tick. Scanning is allowed only with no dialog
						// showing, no connect pending, no link, no ready service, and no admin
						// keep mode, and only on page 0 or 5.
						if (!mUsersEnrollDialog.isShowing() && !mAlertDialog.isShowing() && !isNeedConnect
								&& !isBLE_Connected && !isBLE_Service_Ready && !mPeriodKeepAdminMode) {
							// Scan only on the main and devices pages.
							if (nki_Get_Current_Layout_View() == VIEW_LAYOUT_MAIN || nki_Get_Current_Layout_View() == VIEW_LAYOUT_DEVICES) {
								mPeriodScanFlag = true;
							}
						} else {
							mPeriodScanFlag = false;
						}

						/////////////////////////////////////////////////////////////////////
						// Period unlock: hold off scanning for four of every five cycles
						/////////////////////////////////////////
						if(mPeriodUnLockFlag == true){
							// For x = 0..3 scanning is forced off, and at x = 4 the counter resets
							// and the flag is left alone. So with period unlock on, scanning runs
							// at most one tick in five, about once every 1.5 s.
							if( x < 4) {
								if( mPeriodScanFlag == true) {
									mPeriodScanFlag = false;
								}
								x++;
							} else {
								x = 0;
							}
						}

						/////////////////////////////////////////////////////////////////////
						// Manual one-time unlock retry
						/////////////////////////////////////////
						if (ManualMode_Trigger > 0) {
							// The one-time identify is issued only on the first tick of a trigger.
							// The count then climbs to 16, and on the next tick, the 17th, about
							// 5.1 s, the trigger is cancelled along with any pending connect.
							if (ManualMode_Retry_Cnt == 0) {
								set_E1k_User_Identify_OneTime();
							}
							if (ManualMode_Retry_Cnt > 15) {
								ManualMode_Trigger = 0;
								ManualMode_Retry_Cnt = 0;
								Log.w(TAG, "ManualMode_Retry: Cancel!!");
								isNeedConnect = false;
								TryConnectBLE_Retry_Cnt = 0;
							} else {
								ManualMode_Retry_Cnt++;
								Log.w(TAG, "ManualMode_Retry: " + ManualMode_Retry_Cnt);
							}
						} else {
							ManualMode_Retry_Cnt = 0;
						}

						/////////////////////////////////////////////////////////////////////
						// Manual keep-open retry
						/////////////////////////////////////////
						if (Manual_KeepOpen_Trigger > 0) {
							// Unlike the one-time path, keep-open is resent on every tick. The
							// counter runs 0 to 4, so five requests go out before the trigger is
							// cleared.
							set_E1k_User_Identify_KeepOpen();
							if (Manual_KeepOpen_Retry_Cnt > 3) {
								Manual_KeepOpen_Trigger = 0;
								Manual_KeepOpen_Retry_Cnt = 0;
								Log.w(TAG, "Manual_KeepOpen_Retry: Cancel!!");
							} else {
								Manual_KeepOpen_Retry_Cnt++;
								Log.w(TAG, "Manual_KeepOpen_Retry: " + Manual_KeepOpen_Retry_Cnt);
							}
						}

					}

					// Wraps to 0 once the count would pass 10000.
					time_stamp_cnt = (time_stamp_cnt + 1 > 10000) ? 0: time_stamp_cnt+1;

					int nSleepTime = 300;
					try {
						Thread.sleep(nSleepTime);

					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	private void sync_Admin_DateTime() {
		Calendar c = Calendar.getInstance();
		// One is added to the month because Calendar.MONTH is zero-based, so the device receives a
		// month in 1..12.
		set_Admin_DateTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH)+1, c.get(Calendar.DAY_OF_MONTH),
				c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND) );
	}
	private void set_Admin_DateTime(int year, int month,int day , int hour, int minute, int second) {
		// Seven bytes: the year as a little-endian short (low byte first), then one byte each for
		// month, day, hour, minute and second. Values above 255 in the byte fields keep only their
		// low eight bits.
		ByteBuffer data = ByteBuffer.allocate(7);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.putShort((short) year);
		data.put( (byte) month );
		data.put( (byte) day );
		data.put( (byte) hour );
		data.put( (byte) minute );
		data.put( (byte) second );

		String dataString = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d",
				year, month, day, hour, minute, second);
		Log.v(TAG, "Sync DateDime = " + dataString);

		// Flags that a link is needed, so the scan loop connects and the queued write can be
		// delivered.
		isNeedConnect = true;
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_DATETIME.toString(), data.array() );
	}

	private void set_Admin_Enroll() {
		String admin_pin_s = "12345";
		// Both strings are converted into fixed 6-byte buffers before being sent with this phone's
		// MAC.
		byte[] admin_pin = nki_Convert_String_To_Byte_Buffer(admin_pin_s, 6);
		String admin_phone_name_s = "ADMIN.";
		byte[] admin_phone_name = nki_Convert_String_To_Byte_Buffer(admin_phone_name_s, 6);
		set_E1K_Enroll_Admin(mSYS_BLE_MAC_Address_RAW, admin_pin, admin_phone_name);
	}

	private void set_Admin_Identify() {
		set_E1k_Admin_Identify(mSYS_BLE_MAC_Address_RAW);
	}

	private void get_Admin_Config() {
		// Key 100 marks the config read as outstanding. update_Admin_Config removes it when the
		// reply is parsed.
		mE1K_DB_Data.data_Need_Received.add(Integer.valueOf(100));   // config
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString());
	}

	private void update_Admin_Config(byte[] buff) {
		boolean sensor = false;
		byte lock_type = 0;
		int delay = 0;
		int enroll_admin_key = 0;
		byte ir_sensor = 0;

		isAdminConfig_Latest = true;
		sendProcessMessage(MSG_PROGRESS_BAR_SETUP_INVISIBLE);   // admin config renewed

		mListView_Setup.setVisibility(View.VISIBLE);

		// Expects at least 7 bytes: [0] door sensor, [1] lock type, [2..3] delay low byte first,
		// [4..5] enroll key low byte first, [6] IR sensor. The & 0xff masks stop sign extension.
		// For example, buff[2] = 0x2C and buff[3] = 0x01 give 0x012C = 300.
		sensor = (buff[0] != 0) ? true : false;
		lock_type = buff[1];
		delay = ((buff[3] << 8) & 0xff00)
				| (buff[2] & 0xff);
		enroll_admin_key = ((buff[5] << 8) & 0xff00)
				| (buff[4] & 0xff);

		ir_sensor = buff[6];

		// Update UI
		mEditText_setup_DoorDelay.setText(String.format(Locale.US, "%d", delay));
		mSwitch_setup_DoorSensor.setChecked(sensor);
		// Lock types 0, 1 and 2 select one radio button each. Any other value leaves all three
		// unchecked, while the raw value is still stored below.
		mRadioButton_setup_lock_type_by_delay.setChecked(
				lock_type == NKI_Device_Settings.E1K_LOCK_TYPE_DELAY_TIME ? true : false);
		mRadioButton_setup_lock_type_always_open.setChecked(
				lock_type == NKI_Device_Settings.E1K_LOCK_TYPE_ALWAYS_OPEN ? true : false);
		mRadioButton_setup_lock_type_always_closed.setChecked(
				lock_type == NKI_Device_Settings.E1K_LOCK_TYPE_ALWAYS_CLOSED ? true : false);
		// Shown in hex, so a key of 4660 appears as 0x1234.
		mEditText_setup_Adm_Enroll_Key.setText(String.format(Locale.US, "0x%X", enroll_admin_key));
		mSwitch_setup_IrSensor.setChecked(ir_sensor != 0 ? true : false);

		mDevice_Settings.set_config(sensor, lock_type, delay, enroll_admin_key, ir_sensor);

		// Storing the settings and marking them newest before clearing key 100 means the pending
		// set empties only after the data is in place.
		mE1K_DB_Data.device_Settings = mDevice_Settings;
		mE1K_DB_Data.isNewest_Config = true;

		mE1K_DB_Data.data_Need_Received.remove(Integer.valueOf(100));
		update_UI_Page_Setup();
	}

	private void get_Admin_Device_Name() {
		mE1K_DB_Data.data_Need_Received.add(Integer.valueOf(200));   // device name
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString());
	}

	private void get_FW_Version() {
		mE1K_DB_Data.data_Need_Received.add(Integer.valueOf(300));   // firmware version
		nki_queue_add(RBLService.UUID_BLE_E1K_FW_VERSION.toString());
	}

	private void startNkiQueueThread() {
		new Thread() {
			@Override
			public void run() {
				Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT );
				while (true) {
					// While the BLE service is absent, queued commands are dropped rather than
					// kept, so nothing stale is sent once a service appears.
					if( mBluetoothLeService != null ) {
						nki_queue_process();
					}else{
						nki_queue_clear();
					}

					try {
						Thread.sleep(100);  //time duration in millisecond to wait for next command to send.
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * This method is used to set the configuration for E1000.
	 *
	 */

	private void set_E1K_Config(boolean sensor, byte lock_type, int delay, int enroll_admin_key, byte ir_sensor) {

		// Uses the same 7-byte layout that update_Admin_Config parses. The delay and key are cast
		// to short, so values above 65535 keep only their low 16 bits.
		ByteBuffer data = ByteBuffer.allocate(7);
		data.order(ByteOrder.LITTLE_ENDIAN);
		if (sensor) {
			data.put((byte) 1);
		} else {
			data.put((byte) 0);
		}
		data.put(lock_type);
		data.putShort((short) delay);

		data.putShort((short) enroll_admin_key);
		data.put(ir_sensor);

		String dataString = String.format(Locale.US, "Sensor = %d, Lock Type = %d, Delay = %d s",
				data.get(0), lock_type, delay);
		Log.v(TAG, "Set Config = " + dataString);

		// The write is followed by a read of the same characteristic, so the device's stored
		// config is fetched again right after it is changed.
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString(), data.array());
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_CONFIG.toString());
	}

	private void set_E1K_Admin_Disconnect(byte delay) {
		ByteBuffer data = ByteBuffer.allocate(1);
		data.order(ByteOrder.LITTLE_ENDIAN);
		data.put(delay);

		String dataString = String.format(Locale.US, "delay = %d",
				delay);
		Log.v(TAG, "Admin-Disconnect = " + dataString);

		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_DISCONNECT.toString(), data.array());
	}

	/*
	  **	Screen Layout
	 */

	private void nki_Change_Layout_View(int page_index) {

		// Every page is hidden first, so exactly one page is visible afterwards.
		// nki_Get_Current_Layout_View relies on this. Indexes outside 0..5 fall back to the main
		// page.
		mRelativeLayout_Main.setVisibility(View.GONE);
		mRelativeLayout_Setup.setVisibility(View.GONE);
		mRelativeLayout_History.setVisibility(View.GONE);
		mRelativeLayout_Users.setVisibility(View.GONE);
		mRelativeLayout_Users_Edit.setVisibility(View.GONE);
		mRelativeLayout_Devices.setVisibility(View.GONE);

		switch (page_index) {
			case VIEW_LAYOUT_MAIN:     // main
				mRelativeLayout_Main.setVisibility(View.VISIBLE);
				// Returning to the main page ends admin keep mode, which lets the scan loop enable
				// scanning again.
				mPeriodKeepAdminMode = false;
				break;

			case VIEW_LAYOUT_SETUP:     // setup
				mRelativeLayout_Setup.setVisibility(View.VISIBLE);
				// The setup list stays hidden until a config reply has set isAdminConfig_Latest,
				// so old values are not shown while a fetch is running.
				if( isAdminConfig_Latest == true ) {
					sendProcessMessage(MSG_PROGRESS_BAR_SETUP_GONE);   // setup ready
					mListView_Setup.setVisibility(View.VISIBLE);
				}else{
					sendProcessMessage(MSG_PROGRESS_BAR_SETUP_VISIBLE);   // setup getting
					mListView_Setup.setVisibility(View.GONE);   // Hidden list view when getting
				}
				break;

			case VIEW_LAYOUT_USERS:     // users
				mRelativeLayout_Users.setVisibility(View.VISIBLE);
				break;

			case VIEW_LAYOUT_HISTORY:     // history
				mRelativeLayout_History.setVisibility(View.VISIBLE);
				break;

			case VIEW_LAYOUT_USERS_EDIT:     // user edit
				mRelativeLayout_Users_Edit.setVisibility(View.VISIBLE);
				break;

			case VIEW_LAYOUT_DEVICES:     // devices
				mRelativeLayout_Devices.setVisibility(View.VISIBLE);
				break;

			default:
				mRelativeLayout_Main.setVisibility(View.VISIBLE);
				break;
		}
	}

	private int nki_Get_Current_Layout_View() {
		// The page numbers match those of nki_Change_Layout_View, tested in the same order. 99
		// means no page is visible.
		if (mRelativeLayout_Main.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_MAIN;

		} else if (mRelativeLayout_Setup.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_SETUP;

		} else if (mRelativeLayout_Users.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_USERS;

		} else if (mRelativeLayout_History.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_HISTORY;

		} else if (mRelativeLayout_Users_Edit.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_USERS_EDIT;

		} else if (mRelativeLayout_Devices.getVisibility() == View.VISIBLE) {
			return VIEW_LAYOUT_DEVICES;

		} else {
			return VIEW_LAYOUT_UNKNOWN;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  History List Codes - START
	///////////////////////////////

	private void get_E1K_History_All() {
		sendProcessMessage(MSG_PROGRESS_BAR_HISTORY_VISIBLE);   // history updating
		mNkiHistory_ArrayList.clear();

		mE1K_HISTORY_Data.clear_all_flags();

		// Requests 288 ranges of 7 records each, 2016 record slots in all. Each range is marked
		// pending before its request is queued.
		for( int i=0; i < E1K_ADM_HISTORY_RANGE_MAX; i++) {
			mE1K_HISTORY_Data.data_Need_Received.add( Integer.valueOf(i) );
			get_E1K_History_By_Range(i);
		}
	}

	private void get_E1K_History_By_Range(int range) {

		ByteBuffer data = ByteBuffer.allocate(2);
		data.order(ByteOrder.LITTLE_ENDIAN);
		// The range index goes as a 2-byte little-endian short and is written before the data read
		// is queued. The device echoes the index in the first two bytes of its reply.
		data.putShort((short) range);

		String dataString = String.format(Locale.US, "Range = %d",
				range);
		Log.v(TAG, "Set History Range & Get = " + dataString);

		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE.toString(), data.array());
		nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA.toString());
	}

	private void update_E1K_History_Data(byte[] buff) {

		int i;
		int year;
		int month;
		int day;
		int hour;
		int minute;
		int second;
		int ptr=0;
		int range=0;

		// The echoed range selects which pending key to clear, so replies may arrive in any order.
		range = ((buff[1] << 8) & 0xff00) | (buff[0] & 0xff);    // Get update range value.

		Log.v(TAG, "update_E1K_History_Data: Range = " + range);
		mE1K_HISTORY_Data.data_Need_Received.remove(Integer.valueOf(range));
		sendProcessMessage(MSG_PROGRESS_BAR_HISTORY_GONE);   // history updated

		ptr=2;
		// Each record is 20 bytes: year (2, low byte first), month, day, hour, minute, second (1
		// each), phone name (12), OS type (1). Seven records plus the 2-byte header need 142
		// bytes.
		for( i=0; i < E1K_ADM_HISTORY_ARRAY_MAX; i++) {
			// Phone name, ASCII 12 Bytes.
			byte[] phone_name = new byte[12];
			Arrays.fill(phone_name, (byte) 0);

			// For example, range 3 with i = 2 gives record number 23.
			int h_no = E1K_ADM_HISTORY_ARRAY_MAX * range + i;   // 7 records per range

			year = (((buff[ptr+1] << 8) & 0xff00) | (buff[ptr] & 0xff));

			ptr = ptr + 2;
			// Date fields are read as signed bytes with no mask, which is enough for calendar
			// values up to 127.
			month = buff[ptr];

			ptr++;
			day = buff[ptr];

			ptr++;
			hour = buff[ptr];

			ptr++;
			minute = buff[ptr];

			ptr++;
			second = buff[ptr];

			String unix_time_s = String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d",
					year, month, day, hour, minute, second );

			ptr = ptr + 1;
			for(int x=0; x < phone_name.length; x++){
				phone_name[x] = buff[ptr];
				ptr++;
			}
			String text = new String(phone_name, Charset.forName("UTF-8"));
			// trim removes the NUL padding of short names, because it strips every character at or
			// below U+0020.
			text = text.trim();
			String text_check = text.replace("\uFFFD", ""); // Drop invalid UTF-8 characters

			// OS type
			byte os_type = buff[ptr];
			ptr++;
			String os_type_s = NKI_History_Item.Convert_OS_Type_To_String( os_type );

			// An empty name ends parsing of this reply. Later records in the same range are not
			// read.
			if ( !text_check.isEmpty() ) {

				String counter_s = String.format(Locale.US, "%2d. %s  Phone-ID: %s", h_no, unix_time_s, text);

				String list_time_s ;
				String list_subject_s;

				if( os_type == 0x30){          // rear tamper alarm
					list_time_s = String.format(Locale.US,"Rear Tamper Alarm");
					list_subject_s = String.format(Locale.US," %s, By: %s", unix_time_s, "Alarm");

				}else if( os_type == 0x31){    // front tamper alarm
					list_time_s = String.format(Locale.US,"Front Tamper Alarm");
					list_subject_s = String.format(Locale.US," %s, By: %s", unix_time_s, "Alarm");

				}else{
					list_time_s = String.format(Locale.US," Unlocked By %s", text);
					list_subject_s = String.format(Locale.US," %s, By: %s", unix_time_s, os_type_s);
				}

				int icon_source_id=NKI_History_Item.Get_OS_Type_Icon( os_type );

				if ( text.trim().equals( "Supervisor" ) ) {
					icon_source_id = R.drawable.netbox_05_unlock_admin;
				}

				// One is subtracted from the month because GregorianCalendar months are
				// zero-based, while the device sends 1..12.
				GregorianCalendar list_cal_time = new GregorianCalendar(year, month-1, day, hour, minute, second);

				HistoryItem item_x;
				item_x = new HistoryItem(icon_source_id, list_time_s, list_subject_s, list_cal_time);

				mHistoryItemArrayList.add(item_x);
				// Newest first
				Collections.sort(mHistoryItemArrayList, new Comparator<HistoryItem>() {
					public int compare(HistoryItem m1, HistoryItem m2) {
						return m2.getCalendar().compareTo(m1.getCalendar());
					}
				});
				mHistoryListAdapter.notifyDataSetChanged();

				NKI_History_Item nki_item = new NKI_History_Item(os_type, text, list_cal_time);
				mNkiHistory_ArrayList.add( nki_item );
				// This list is kept in the same newest-first order, for code that reads the
				// history without the UI adapter.
				Collections.sort(mNkiHistory_ArrayList, new Comparator<NKI_History_Item>() {
					public int compare(NKI_History_Item m1, NKI_History_Item m2) {
						return m2.getCalendar().compareTo(m1.getCalendar());
					}
				});

			} else {
				break;
			}

		}

	}
	//  History List Codes - END
	///////////////////////////////

	////////////////////////////////////////////////////////////////////////////////
	//  User List Codes - START
	///////////////////////////////

	private void get_E1K_Users_All() {
		sendProcessMessage(MSG_PROGRESS_BAR_USERS_VISIBLE);   // getting user list

		mNkiUser_ArrayList.clear();

		mE1K_USERS_Data.clear_all_flags();
		int i = 0;
		// Requests 25 user ranges. Each range is queued and then recorded as pending in both the
		// users data and the DB data sets.
		for(i=0; i < NKI_Users_Item.E1K_ADM_USERS_RANGE_MAX; i++) {
			get_E1K_Users_By_Range(i);

			mE1K_USERS_Data.data_Need_Received.add( Integer.valueOf(i) );
			mE1K_DB_Data.data_Need_Received.add( Integer.valueOf(i) );
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  User List Codes - END
	///////////////////////////////

    /*
     * Manages the user list of a device reached through queued BLE reads and writes, from the admin
     * settings screens of this activity. get_E1K_Users_By_Range queues a one-byte range write followed
     * by a data request. update_E1K_Users_Data parses a reply of a two-byte header and up to four
     * fixed 54-byte user records into the shared list mNkiUser_ArrayList and mE1K_DB_Data.users_items.
     * The add, delete and update paths all build one 19-byte frame (type, MAC, password, name) through
     * set_E1K_Users_Manage and also edit the local list, so the screen changes before any device
     * reply. The access-control helpers write a 6-byte name, optionally followed by two 7-byte
     * timestamps.
     */
    /**
     * Asks for one page of users: the range byte is queued to the RANGE characteristic before the
     * DATA entry, so the queue writes the page number first and then fetches that page.
     */
    private void get_E1K_Users_By_Range(int nRange) {

        ByteBuffer byteBuffer = ByteBuffer.allocate(1);
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);

        // The int is narrowed to one byte, so only the low 8 bits of nRange are sent; 300 would go
        // out as 44.
        byteBuffer.put((byte)(nRange));

        String byteBufferString = String.format(Locale.US, "Range = " + "%d", nRange);
        Log.v(TAG, "Set Histroy Range & Get = " + byteBufferString);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE.toString(), byteBuffer.array());
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA.toString());
    }

    /**
     * Parses one users page: byte 0 is the range, byte 1 the max, then up to four records of 54
     * bytes each, parsed in the same order the page wire format uses. Each valid record is
     * appended to both lists and the list page is redrawn; when no ranges are left pending in
     * mE1K_USERS_Data, process message 59 is sent.
     */
    private void update_E1K_Users_Data(byte[] buffer) {

        byte Range, Max;
        int idx = 0;
        String strMAC = "";
        String strPassword = "";
        String strName = "";
        String strNick = "";
        String strTAG_MAC = "";
        byte[] name_tmp;

        byte limit_code_unlock;
        byte limit_type;
        byte limit_times;
        byte limit_weekly;

        // One record is 54 bytes: MAC 6, password 6, name 6, unlock limit 1, limit type 1, start
        // time 7, end time 7, times 1, weekly 1, nick 12, tag MAC 6.
        final int recordSize = 6 + 6 + 6 + 1 + 1 + 7 + 7 + 1 + 1 + 12 + 6;

        // Less than two bytes cannot hold the header, so nothing is parsed and no pending range is
        // cleared.
        if (buffer == null || buffer.length < 2) {
            Log.v(TAG, "update_E1K_Users_Data: buffer too short");
            return;
        }

        idx = 0;
        Range = buffer[idx++];
        Max = buffer[idx++];
        Log.v(TAG, "update_E1K_Users_Data: Range = " + Range + ", Max = " + Max);
        Log.v(TAG, "update_E1K_Users_Data: ");

        // Integer.valueOf boxes the byte so List.remove(Object) drops the matching range value
        // instead of removing by index; Range is a signed byte, so a range above 127 arrives as a
        // negative value.
        mE1K_USERS_Data.data_Need_Received.remove(Integer.valueOf(Range));
        mE1K_DB_Data.data_Need_Received.remove(Integer.valueOf(Range));

        // The range/max header is followed by 4 user records
        for (int k = 0; k < 4; k++) {
            // Stops at the first record that does not fit in full; for example a 120-byte buffer
            // gives 2 + 54 + 54 = 110 bytes for two records, and the 10 remaining bytes are
            // dropped.
            if (buffer.length - idx < recordSize) {
                Log.v(TAG, "update_E1K_Users_Data: incomplete record [" + k + "]");
                break;
            }
            name_tmp = new byte[6];

            Log.v(TAG, "[" + k + "] => ");
            // Java evaluates the six buffer[idx++] arguments left to right, so the MAC keeps its
            // wire byte order.
            strMAC = String.format(Locale.US,
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++]);
            Log.v(TAG, "strMAC = " + strMAC);

            try {
                // A byte at or above 0x80 is negative in Java and is not a valid code point for
                // %c, so Formatter throws and the password becomes empty, which later skips this
                // record.
                strPassword = String.format(Locale.US, "%c%c%c%c%c%c", buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++]);
            } catch (Exception e) {
                strPassword = "";
            }
            Log.v(TAG, "Password = [******]");

            // The raw name bytes are kept in name_tmp so the first byte can be checked for space
            // or zero after formatting.
            name_tmp[0] = buffer[idx++];
            name_tmp[1] = buffer[idx++];
            name_tmp[2] = buffer[idx++];
            name_tmp[3] = buffer[idx++];
            name_tmp[4] = buffer[idx++];
            name_tmp[5] = buffer[idx++];
            try {
                strName = String.format(Locale.US, "%c%c%c%c%c%c", name_tmp[0], name_tmp[1], name_tmp[2], name_tmp[3], name_tmp[4], name_tmp[5]);
            } catch (Exception e) {
                // "????" is not blank, so a name that fails to format is not skipped by the trim
                // test; only the first-byte checks below can still skip it.
                strName = "????";
            }
            Log.v(TAG, "strName = [" + strName + "]");

            limit_code_unlock = buffer[idx++];
            Log.v(TAG, "limit_code_unlock = " + limit_code_unlock);

            limit_type = buffer[idx++];
            Log.v(TAG, "limit_type = " + limit_type);

            // Year is two bytes low-first; bytes 0x34 then 0x12 decode to 0x1234. Masking with
            // 0xff stops sign extension of bytes above 0x7F.
            int year = (((0xff & buffer[idx + 1]) << 8) & 0xff00) | (0xff & buffer[idx]);
            idx += 2;
            byte month = buffer[idx++];
            byte day = buffer[idx++];
            byte hour = buffer[idx++];
            byte minute = buffer[idx++];
            byte second = buffer[idx++];
            // The wire month is 1-based while GregorianCalendar months are 0-based, hence month -
            // 1; set_E1K_Users_AC_Period adds the 1 back when encoding.
            GregorianCalendar gc_limit_start = new GregorianCalendar(year, month - 1, day, hour, minute, second);
            Log.v(TAG, "limit_start = " + String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second));

            // The end time uses the same 7-byte layout as the start time: little-endian year, then
            // month, day, hour, minute and second.
            year = ((((0xff & buffer[idx + 1]) << 8) & 0xff00) | (0xff & buffer[idx]));
            idx += 2;
            month = buffer[idx++];
            day = buffer[idx++];
            hour = buffer[idx++];
            minute = buffer[idx++];
            second = buffer[idx++];
            GregorianCalendar gc_limit_end = new GregorianCalendar(year, month - 1, day, hour, minute, second);
            Log.v(TAG, "limit_end = " + String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", year, month, day, hour, minute, second));

            limit_times = buffer[idx++];
            Log.v(TAG, "limit_times = " + limit_times);

            limit_weekly = buffer[idx++];
            Log.v(TAG, "limit_weekly = " + limit_weekly);

            // The nick is a fixed 12-byte field decoded as UTF-8 without trimming, so padding
            // bytes stay in strNick.
            byte[] bytes = Arrays.copyOfRange(buffer, idx, idx + E1K_NICK_NAME_ARRAY_MAX);
            strNick = new String(bytes, Charset.forName("UTF-8"));

            idx += E1K_NICK_NAME_ARRAY_MAX;
            Log.v(TAG, "strNick = [" + strNick + "]");

            // The tag MAC ends the record, which leaves idx at the start of the next record even
            // when this one is skipped below.
            strTAG_MAC = String.format(Locale.US,
                    "%02X:%02X:%02X:%02X:%02X:%02X",
                    buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++], buffer[idx++]);
            Log.v(TAG, "strTAG_MAC = " + strTAG_MAC);

            // Records with an empty name or password, or whose name starts with a space or zero
            // byte, are treated as empty slots; idx has already moved past them, so the next
            // record still lines up.
            if (strName.trim().equals("")) continue;
            if (strPassword.trim().equals("")) continue;
            if (name_tmp[0] == (byte) 0x20) continue;
            if (name_tmp[0] == (byte) 0x00) continue;

            NKI_Users_Item item = new NKI_Users_Item(strMAC, strPassword, strName,
                    limit_code_unlock, limit_type, limit_times, limit_weekly, gc_limit_start, gc_limit_end,
                    strNick, strTAG_MAC);

            mNkiUser_ArrayList.add(item);
            mE1K_DB_Data.users_items.add(item);
            // The list page is redrawn after each added record, not once per page.
            update_UI_Page_User_List();
        }

        // Fires only if this page removed the last pending range; an empty list before the call
        // also reaches this branch.
        if (mE1K_USERS_Data.data_Need_Received.size() == 0) {
            sendProcessMessage(MSG_PROGRESS_BAR_USERS_GONE);
        }
    }

    /**
     * Shows the add-user dialog. Add stays disabled until the name is non-empty and the password
     * has at least 4 characters; on Add, a name match is reported before a password match, and
     * only a new user is sent and appended.
     */
    private void UsersAddDialog() {

        View view =  LayoutInflater.from(MainActivity.this).inflate(R.layout.users_name_password_dialog, mRelativeLayout_Setup, false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getResources().getString(R.string.text_settings_users_manage_add_dialog_title));
        builder.setView(view);

        final EditText addUserName = (EditText)view.findViewById(R.id.editText_Users_Add_Dialog_Name);
        final EditText addUserPassword = (EditText)view.findViewById(R.id.editText_Users_Add_Dialog_Password);

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_add), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Both texts are converted to 6-byte buffers because set_E1K_Users_Manage copies
                // exactly six bytes of each.
                byte[] password = nki_Convert_String_To_Byte_Buffer(addUserPassword.getText().toString(), 6);
                byte[] name = nki_Convert_String_To_Byte_Buffer(addUserName.getText().toString(), 6);

                boolean bCheck_Duplicate_User_Name = nki_Check_User_Duplicate_By_Name(addUserName.getText().toString());
                boolean bCheck_Duplicate_User_Password = nki_Check_User_Duplicate_By_Password(addUserPassword.getText().toString());

                if (bCheck_Duplicate_User_Name == true) {
                    MessagePromptDialog(getResources().getString(R.string.text_settings_users_manage_edit_status_title),
                            getResources().getString(R.string.text_settings_users_manage_edit_status_duplication_name), false);
                } else if (bCheck_Duplicate_User_Password == true) {
                    MessagePromptDialog(getResources().getString(R.string.text_settings_users_manage_edit_status_title),
                            getResources().getString(R.string.text_settings_users_manage_edit_status_duplication_password), false);
                } else {
                    // A new user has no MAC yet, so six zero bytes are sent with type 0.
                    byte[] mac = new byte[]{0, 0, 0, 0, 0, 0};
                    set_E1K_Users_Manage(E1K_MANAGE_TYPE_ADD, mac, password, name);

                    // The local item stores the trimmed texts with the zero MAC that was sent, while
                    // the frame sent to the device was built from the untrimmed texts.
                    NKI_Users_Item item = new NKI_Users_Item(EMPTY_MAC_ADDR_STR,
                            addUserPassword.getText().toString().trim(), addUserName.getText().toString().trim());

                    mNkiUser_ArrayList.add(item);
                    update_UI_Page_User_List();
                }
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        final AlertDialog dialog = builder.create();

        addUserName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Each watcher checks both fields, so the button state follows whichever field
                // changed last and always reflects both.
                if (!editable.toString().isEmpty() && addUserPassword.length() >= 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        addUserPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                if (editable.toString().length() >= 4 && !addUserName.getText().toString().isEmpty()) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // AlertDialog creates its buttons on show(), so the positive button can only be disabled
        // after this call; until the user types, Add stays off.
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Asks to confirm deletion of mUsers_Edit_Curr_Item. On Delete it queues a delete frame keyed
     * by the 6-byte user name, removes the list entry at mUsers_Edit_Curr_Item_idx, and triggers
     * the edit page's back button.
     */
    private void UsersDeleteDialog() {

        View view =  LayoutInflater.from(MainActivity.this).inflate(R.layout.users_edit_delete_dialog, mRelativeLayout_Users_Edit, false);

        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getResources().getString(R.string.text_settings_users_manage_delete_dialog_title));
        builder.setView(view);

        final TextView dialog_textView_users_edit_delete_name_value = (TextView) view.findViewById(R.id.dialog_textView_users_edit_delete_name_value);
        dialog_textView_users_edit_delete_name_value.setText(mUsers_Edit_Curr_Item.info.id);

        final TextView dialog_textView_users_edit_delete_nick_value = (TextView) view.findViewById(R.id.dialog_textView_users_edit_delete_nick_value);
        dialog_textView_users_edit_delete_nick_value.setText(mUsers_Edit_Curr_Item.nick.name);

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // The device identifies the user by the name field; the frame carries a zero MAC
                // and a space-filled password.
                set_E1K_Users_Manage_Delete(nki_Convert_String_To_Byte_Buffer(mUsers_Edit_Curr_Item.info.id, 6));
                mNkiUser_ArrayList.remove(mUsers_Edit_Curr_Item_idx);
                // callOnClick runs the back button's click listener without a touch, reusing its
                // exit path from the edit page.
                mImageButton_users_edit_back.callOnClick();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        mAlertDialog = builder.show();
    }

    /**
     * Same confirmation as UsersDeleteDialog, but the user is given by name and every list entry
     * whose info.id equals strName is targeted, so no current index is needed.
     */
    void UsersDeleteDialog_ByName(String strName, String strNick) {

        View view =  LayoutInflater.from(MainActivity.this).inflate(R.layout.users_edit_delete_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setTitle(getResources().getString(R.string.text_settings_users_manage_delete_dialog_title));
        builder.setView(view);

        final TextView dialog_textView_users_edit_delete_name_value = (TextView) view.findViewById(R.id.dialog_textView_users_edit_delete_name_value);
        dialog_textView_users_edit_delete_name_value.setText(strName);

        final TextView dialog_textView_users_edit_delete_nick_value = (TextView) view.findViewById(R.id.dialog_textView_users_edit_delete_nick_value);
        dialog_textView_users_edit_delete_nick_value.setText(strNick);

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                set_E1K_Users_Manage_Delete(nki_Convert_String_To_Byte_Buffer(strName, 6));
                for(int i = 0; i < mNkiUser_ArrayList.size(); i++) {
                    String strItemName = mNkiUser_ArrayList.get(i).info.id;
                    if (strItemName.equals(strName)) {
                        mNkiUser_ArrayList.remove(i--);
                    }
                }
                mImageButton_users_edit_back.callOnClick();
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        mAlertDialog = builder.show();
    }

    /**
     * Builds the 19-byte manage frame: one type byte, then exactly six bytes each of MAC, password
     * and name. Every array needs at least six elements or an ArrayIndexOutOfBoundsException is
     * thrown. Types used here: 0 add, 1 update, 2 delete, 33 reset all.
     */
    private void set_E1K_Users_Manage(byte type, byte[] mac, byte[] password, byte[] name) {

        ByteBuffer byteBuffer = ByteBuffer.allocate(         (1) + (6) + (6) + (6) );
        // Only single bytes are written, so the byte order set here does not change the frame.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(type);
        byteBuffer.put(mac[0]); byteBuffer.put(mac[1]); byteBuffer.put(mac[2]); byteBuffer.put(mac[3]); byteBuffer.put(mac[4]); byteBuffer.put(mac[5]);
        byteBuffer.put(password[0]); byteBuffer.put(password[1]); byteBuffer.put(password[2]); byteBuffer.put(password[3]); byteBuffer.put(password[4]); byteBuffer.put(password[5]);
        byteBuffer.put(name[0]); byteBuffer.put(name[1]); byteBuffer.put(name[2]); byteBuffer.put(name[3]); byteBuffer.put(name[4]); byteBuffer.put(name[5]);

        // The password is masked in the log and never formatted.
        String byteBufferString = String.format(Locale.US,
                "type = %d, mac = [%x:%x:%x:%x:%x:%x], password: [******], name = [%c%c%c%c%c%c]",
                type,
                mac[0], mac[1], mac[2], mac[3], mac[4], mac[5],
                name[0], name[1], name[2], name[3], name[4], name[5]
        );
        Log.v(TAG, "Users_Manage = " + byteBufferString);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE.toString(), byteBuffer.array());
    }

    /**
     * Byte 32 is the ASCII space, so the password field is six spaces; only the name matters for
     * this frame.
     */
    private void set_E1K_Users_Manage_Delete(byte[] name) {

        byte[] mac = new byte[]{0, 0, 0, 0, 0, 0};
        byte[] password = new byte[]{32, 32, 32, 32, 32, 32};
        set_E1K_Users_Manage(E1K_MANAGE_TYPE_DELETE, mac, password, name);
    }

    /**
     * Re-sends an existing user as type 1. Its colon-separated MAC, in the form produced by
     * update_E1K_Users_Data, is stripped to 12 hex digits before conversion to six bytes.
     */
    private void set_E1K_Users_Manage_Update(NKI_Users_Item item) {

        byte[] mac = hexStringToByteArray(item.info.mac.replaceAll(":", ""));
        byte[] password = nki_Convert_String_To_Byte_Buffer(item.info.password, 6);
        byte[] name = nki_Convert_String_To_Byte_Buffer(item.info.id, 6);
        Log.v(TAG, "item.info.name = [" + item.info.id + "]");
        Log.v(TAG, "name_tmp.length = [" + name.length + "]");
        set_E1K_Users_Manage(E1K_MANAGE_TYPE_EDIT, mac, password, name);
    }

    /**
     * Type 33 with a zero MAC and space-filled password and name; no user is selected, unlike the
     * other types.
     */
    private void set_E1K_Users_Manage_ResetAll() {

        byte[] mac = new byte[]{0, 0, 0, 0, 0, 0};
        byte[] password = new byte[]{32, 32, 32, 32, 32, 32};
        byte[] name = new byte[]{32, 32, 32, 32, 32, 32};
        set_E1K_Users_Manage(E1K_MANAGE_TYPE_RESET_ALL, mac, password, name);
    }

    /**
     * Queues just the 6-byte name to the AC_NA characteristic; the array must hold at least six
     * bytes.
     */
    private void set_E1K_Users_AC_NA(byte[] name) {

        ByteBuffer byteBuffer = ByteBuffer.allocate(         (6) );
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(name[0]); byteBuffer.put(name[1]); byteBuffer.put(name[2]); byteBuffer.put(name[3]); byteBuffer.put(name[4]); byteBuffer.put(name[5]);

        String byteBufferString = String.format(Locale.US, "name = [%c%c%c%c%c%c]", name[0], name[1], name[2], name[3], name[4], name[5]);
        Log.v(TAG, "Admin-Users-AC-NA = " + byteBufferString);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA.toString(), byteBuffer.array());
    }

    /**
     * Builds a 20-byte access period frame: the 6-byte name, then start and end times of 7 bytes
     * each, in the same layout update_E1K_Users_Data decodes.
     */
    private void set_E1K_Users_AC_Period(byte[] name, Calendar gc_start, Calendar gc_end) {

        ByteBuffer byteBuffer = ByteBuffer.allocate(         (6 + 2 + 1 + 1 + 1 + 1 + 1 + 2 + 1 + 1 + 1 + 1 + 1));
        // Little-endian order makes putShort write the low year byte first, matching the decode in
        // update_E1K_Users_Data.
        byteBuffer.order(ByteOrder.LITTLE_ENDIAN);
        byteBuffer.put(name[0]);
        byteBuffer.put(name[1]);
        byteBuffer.put(name[2]);
        byteBuffer.put(name[3]);
        byteBuffer.put(name[4]);
        byteBuffer.put(name[5]);

        // The year is cast to short and the other fields to byte; the values a Calendar returns
        // for these fields fit without loss.
        byteBuffer.putShort((short) gc_start.get(Calendar.YEAR));
        // Calendar.MONTH is 0-based and the wire month is 1-based, so January goes out as 1.
        byteBuffer.put((byte) (gc_start.get(Calendar.MONTH) + 1));
        byteBuffer.put((byte) gc_start.get(Calendar.DAY_OF_MONTH));
        byteBuffer.put((byte) gc_start.get(Calendar.HOUR_OF_DAY));
        byteBuffer.put((byte) gc_start.get(Calendar.MINUTE));
        byteBuffer.put((byte) gc_start.get(Calendar.SECOND));

        // The end timestamp follows immediately with the same seven-byte layout, so the frame is
        // always exactly 20 bytes long.
        byteBuffer.putShort((short) gc_end.get(Calendar.YEAR));
        byteBuffer.put((byte) (gc_end.get(Calendar.MONTH) + 1));
        byteBuffer.put((byte) gc_end.get(Calendar.DAY_OF_MONTH));
        byteBuffer.put((byte) gc_end.get(Calendar.HOUR_OF_DAY));
        byteBuffer.put((byte) gc_end.get(Calendar.MINUTE));
        byteBuffer.put((byte) gc_end.get(Calendar.SECOND));

        // The logged month also adds 1, so the log shows the same values as the frame bytes.
        String byteBufferString = String.format(Locale.US,
                "name = [%c%c%c%c%c%c], start = %04d-%02d-%02d %02d:%02d:%02d, end = %04d-%02d-%02d %02d:%02d:%02d",
                name[0], name[1], name[2], name[3], name[4], name[5],

                gc_start.get(Calendar.YEAR),
                gc_start.get(Calendar.MONTH) + 1,
                gc_start.get(Calendar.DAY_OF_MONTH),
                gc_start.get(Calendar.HOUR_OF_DAY),
                gc_start.get(Calendar.MINUTE),
                gc_start.get(Calendar.SECOND),

                gc_end.get(Calendar.YEAR),
                gc_end.get(Calendar.MONTH) + 1,
                gc_end.get(Calendar.DAY_OF_MONTH),
                gc_end.get(Calendar.HOUR_OF_DAY),
                gc_end.get(Calendar.MINUTE),
                gc_end.get(Calendar.SECOND)
        );

        Log.v(TAG, "Admin-Users-AC-Period = " + byteBufferString);

        // Only the queue entry is created here; when it is sent depends on nki_queue_add.
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD.toString(), byteBuffer.array());
    }

    /*
     * Builds fixed-length little-endian byte payloads for user enrollment, access schedules, keypad
     * unlock, nicknames and tag management, and hands each one to nki_queue_add under an RBLService
     * characteristic UUID. Dialog code picks a device from mNkiScanItemData_FullRange into
     * mNkiScanItem_CurrentSelected, and the enroll dialog sends its payload and records the device.
     * The two nki_TryConnectBLE methods share isBLE_Connected, the selection fields, mPeriodScanFlag
     * and TryConnectBLE_Retry_Cnt to decide whether to connect or to rescan. Every payload builder
     * indexes its byte arrays directly, so callers must pass arrays of at least the lengths written.
     */
    /**
     * Builds a 7-byte payload: bytes 0-5 are the first six bytes of name and byte 6 is times; name
     * shorter than six bytes throws ArrayIndexOutOfBoundsException.
     */
    private void set_E1K_Users_AC_Time(byte[] name, byte times) {

        ByteBuffer bb = ByteBuffer.allocate(7);
        // Only single bytes are written, so the byte order setting does not change the output.
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        bb.put(times);

        // times is masked with 0xff so the log shows it unsigned, e.g. (byte)200 is stored as -56
        // but logged as 200.
        String strLog = String.format(Locale.US, "name = [%c%c%c%c%c%c], times = %d", name[0], name[1], name[2], name[3], name[4], name[5], times & 0xff);
        Log.v(TAG, "Admin-Users-AC-Times = " + strLog);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES.toString(), bb.array());
    }

    /**
     * Builds a 13-byte payload: six name bytes, the weekly byte, then start hour, minute, second
     * and end hour, minute, second.
     */
    private void set_E1K_Users_AC_Weekly(byte[] name, byte weekly, Calendar start, Calendar end) {

        ByteBuffer bb = ByteBuffer.allocate(13);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        bb.put(weekly);

        // Only the time of day goes into the payload; the date fields are read for the log line
        // alone. For example, a start of 08:30:00 becomes the bytes 8, 30, 0.
        bb.put((byte)start.get(Calendar.HOUR_OF_DAY));
        bb.put((byte)start.get(Calendar.MINUTE));
        bb.put((byte)start.get(Calendar.SECOND));

        bb.put((byte)end.get(Calendar.HOUR_OF_DAY));
        bb.put((byte)end.get(Calendar.MINUTE));
        bb.put((byte)end.get(Calendar.SECOND));

        // Calendar.MONTH starts at zero, hence the +1 so January prints as 01.
        String strLog = String.format(Locale.US, "name = [%c%c%c%c%c%c], weekly = 0x%x, start = %04d-%02d-%02d %02d:%02d:%02d, end = %04d-%02d-%02d %02d:%02d:%02d",
                                                 name[0], name[1], name[2], name[3], name[4], name[5], weekly,
                                                 start.get(Calendar.YEAR)       , start.get(Calendar.MONTH) + 1 , start.get(Calendar.DAY_OF_MONTH),
                                                 start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE)    , start.get(Calendar.SECOND),
                                                 end.get(Calendar.YEAR)         , end.get(Calendar.MONTH) + 1   , end.get(Calendar.DAY_OF_MONTH),
                                                 end.get(Calendar.HOUR_OF_DAY)  , end.get(Calendar.MINUTE)      , end.get(Calendar.SECOND));

        Log.v(TAG, "Admin-Users-AC-Weekly = " + strLog);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY.toString(), bb.array());

    }

    /**
     * Same 7-byte layout as set_E1K_Users_AC_Time, with code_unlock as byte 6, sent under the
     * keypad unlock UUID.
     */
    private void set_E1K_Users_Keypad_Unlock(byte[] name, byte code_unlock) {

        ByteBuffer bb = ByteBuffer.allocate(7);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        bb.put(code_unlock);

        String strLog = String.format(Locale.US, "name = [%c%c%c%c%c%c], code_unlock = %d", name[0], name[1], name[2], name[3], name[4], name[5], code_unlock);
        Log.v(TAG, "Admin-Users-Keypad-Unlock = " + strLog);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK.toString(), bb.array());
    }

    /**
     * Builds an 18-byte payload: six name bytes then exactly twelve nickname bytes, so nickname
     * must be at least twelve bytes long.
     */
    private void set_E1K_Users_Nick_Name(byte[] name, byte[] nickname) {

        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        for (int i = 0; i < E1K_NICK_NAME_ARRAY_MAX; i++) {
            bb.put(nickname[i]);
        }

        // decoding UTF-8
        String str_nickname = new String(nickname, Charset.forName("UTF8"));

        // str_nickname decodes the whole nickname array, not only the twelve bytes sent, so any
        // extra bytes in the array show up in this log line too.
        String strLog = String.format(Locale.US, "name = [%c%c%c%c%c%c], Nick = [%s]", name[0], name[1], name[2], name[3], name[4], name[5], str_nickname);
        Log.v(TAG, "Admin-Users-Nick-Name = " + strLog);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME.toString(), bb.array());

    }

    /**
     * Converts the user's id to 6 bytes and nickname to 12 bytes, the lengths
     * set_E1K_Users_Nick_Name indexes, then sends them.
     */
    private void set_E1K_Users_Nick_Name_Update(NKI_Users_Item user_item) {

        byte[] name_Byte_Array     = nki_Convert_String_To_Byte_Buffer(user_item.info.id,    6);
        byte[] nickname_Byte_Array = nki_Convert_String_To_Byte_Buffer(user_item.nick.name, E1K_NICK_NAME_ARRAY_MAX);

        Log.v(TAG, "item.info.name = [" + user_item.info.id + "]");
        Log.v(TAG, "item.nick.name = [" + user_item.nick.name + "]");

        set_E1K_Users_Nick_Name(name_Byte_Array, nickname_Byte_Array);

    }

    /**
     * Builds a 14-byte payload: operation at byte 0, id at bytes 1-6, mac_address at bytes 7-12,
     * and a zero at byte 13 that fills the buffer.
     */
    private void set_E1K_Users_Tag_Manage(byte operation, byte[] id, byte[] mac_address) {

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(operation);

        bb.put(id[0]);
        bb.put(id[1]);
        bb.put(id[2]);
        bb.put(id[3]);
        bb.put(id[4]);
        bb.put(id[5]);

        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);

        bb.put((byte) 0);

        String strLog = String.format(Locale.US,
                                      "type = %d, id = [%c%c%c%c%c%c], mac = [%x:%x:%x:%x:%x:%x]",
                                      operation,
                                      id[0], id[1], id[2], id[3], id[4], id[5],
                                      mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5]);

        Log.v(TAG, "Users_Tag_Manage = " + strLog);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString(), bb.array());

    }

    /**
     * Delete, enroll and cancel differ only in the operation byte (0x02, 0x01, 0x03); all three
     * send an all-zero MAC field.
     */
    private void set_E1K_Users_Tag_Manage_Delete(byte[] id) {
        byte operation = E1K_TAG_MANAGE_TYPE_DELETE;
        byte[] mac_address = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        set_E1K_Users_Tag_Manage(operation, id, mac_address);
    }

    private void set_E1K_Users_Tag_Manage_Enroll(byte[] id) {

        Log.v(TAG, "id = [" + id + "]");

        byte operation = E1K_TAG_MANAGE_TYPE_ENROLL;
        byte[] mac_address = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        set_E1K_Users_Tag_Manage(operation, id, mac_address);
    }

    private void set_E1K_Users_Tag_Manage_Cancel(byte[] id) {
        Log.v(TAG, "id = [" + id + "]");
        byte operation = E1K_TAG_MANAGE_TYPE_CANCEL;
        byte[] mac_address = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        set_E1K_Users_Tag_Manage(operation, id, mac_address);
    }

    /**
     * Queues the tag manage UUID with no payload, unlike the setters above, which always pass a
     * byte array.
     */
    private void get_E1K_Users_Tag_Manage_Status() {
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE.toString());
    }

    /**
     * Sends a one-byte payload, 1 when enable is true and 0 otherwise.
     */
    private void set_E1K_Users_Tag_Manage_Notification(boolean enable) {
        byte[] data = {0x00};
        if (enable)
            data[0] = 0x01;
        else
            data[0] = 0x00;
        nki_queue_add(RBLService.BLE_E1K_ADMIN_USERS_TAG_MANAGE_NOTIFICATION, data);
    }

    /**
     * Shows a non-cancelable name and password dialog; its enroll button stays disabled until the
     * name is non-empty and the password has at least four characters.
     */
    private void UsersEnrollDialog() {

        LayoutInflater factory = LayoutInflater.from(MainActivity.this);
        // The setup layout is given as parent only for layout parameters; attachToRoot is false,
        // so the view is attached by the dialog through setView.
        final View v = factory.inflate(R.layout.users_name_password_dialog, mRelativeLayout_Setup, false);

        Log.v(TAG, "UsersEnrollDialog");
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.text_settings_users_manage_enroll_dialog_title));
        builder.setCancelable(false);
        builder.setView(v);

        final EditText addUserName     = (EditText) v.findViewById(R.id.editText_Users_Add_Dialog_Name);
        final EditText addUserPassword = (EditText) v.findViewById(R.id.editText_Users_Add_Dialog_Password);

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_enroll), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Both fields are cut or filled to six bytes, the length set_E1K_Enroll reads from
                // each array.
                byte[] password_Byte_Array = nki_Convert_String_To_Byte_Buffer(addUserPassword.getText().toString(), 6);
                byte[] name_Byte_Array     = nki_Convert_String_To_Byte_Buffer(addUserName.getText().toString(), 6);

                // The enroll payload is queued first, then the selected device's name and address
                // are stored with the typed name and password, then layout 0 is shown.
                set_E1K_Enroll(mSYS_BLE_MAC_Address_RAW, password_Byte_Array, name_Byte_Array);
                nki_Set_DeviceData_Enrolled(mNkiScanItem_CurrentSelected.dev_name, mNkiScanItem_CurrentSelected.dev_addr, addUserName.getText().toString(), addUserPassword.getText().toString());

                nki_Change_Layout_View(VIEW_LAYOUT_MAIN);
            }
        });
        // Does nothing extra; clicking a button closes the dialog, and since it is not cancelable
        // the buttons are the only way out.
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        mUsersEnrollDialog = builder.create();

        addUserName.addTextChangedListener(new TextWatcher() {
                                               @Override
                                               public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                               }

                                               @Override
                                               public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                                               }

                                               @Override
                                               public void afterTextChanged(Editable editable) {
                                                   // The rule is checked from both fields' watchers, so
                                                   // typing in either one updates the button. With name
                                                   // "Al", a password of "123" leaves it disabled and
                                                   // "1234" enables it.
                                                   if ((!editable.toString().isEmpty()) && (addUserPassword.length() >= 4)) {
                                                       mUsersEnrollDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                                   } else {
                                                       mUsersEnrollDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                                                   }
                                               } //afterTextChanged
                                           }
        ); //addTextChangedListener

        addUserPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                if ((editable.toString().length() >= 4) && (!addUserName.getText().toString().isEmpty())) {
                    mUsersEnrollDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    mUsersEnrollDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        // getButton only returns the button once the dialog has been shown, so disabling it has to
        // come after show().
        mUsersEnrollDialog.show();
        mUsersEnrollDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
    }

    /**
     * Lists the names of all devices in the full scan range; picking one makes it the current
     * selection and opens the admin control screen.
     */
    private void SelectDeviceDialog_Admin_Control() {

        // Clears the object held as the current selection before the list is shown, so if the
        // dialog is dismissed without a pick the selection stays empty.
        mNkiScanItem_CurrentSelected.clear();

        List<String> items = new ArrayList<>();

        for (int i = 0; i < mNkiScanItemData_FullRange.size(); i++) {

            String msg = String.format(Locale.US, "%s", mNkiScanItemData_FullRange.scanItems.get(i).dev_name);
            items.add(msg);

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(getResources().getString(R.string.text_devices_manual_select_dialog_admin_control_title));
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                // which is the position in the list, which matches the index in scanItems because
                // the names were added in the same order.
                mNkiScanItem_CurrentSelected = new NKI_Scan_Item(mNkiScanItemData_FullRange.scanItems.get(which).dev_name, mNkiScanItemData_FullRange.scanItems.get(which).dev_addr);

                Admin_Control();
            }
        });

        mAlertDialog = builder.show();

    }

    /**
     * Same device list as the admin control picker, but a pick opens the user enroll dialog
     * instead.
     */
    private void SelectDeviceDialog_User_Enroll() {

        mNkiScanItem_CurrentSelected.clear();

        List<String> items = new ArrayList<>();

        for (int i = 0; i < mNkiScanItemData_FullRange.size(); i++) {

            String msg = String.format(Locale.US, "%s", mNkiScanItemData_FullRange.scanItems.get(i).dev_name);
            items.add(msg);

        }

        final AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle("Select A Device To Enroll:");
        builder.setItems(items.toArray(new String[items.size()]), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

                mNkiScanItem_CurrentSelected = new NKI_Scan_Item(mNkiScanItemData_FullRange.scanItems.get(which).dev_name, mNkiScanItemData_FullRange.scanItems.get(which).dev_addr);

                UsersEnrollDialog();
            }
        });

        mAlertDialog = builder.show();

    }

    /**
     * Builds an 18-byte payload: MAC at bytes 0-5, password at bytes 6-11, name at bytes 12-17;
     * each array needs at least six bytes.
     */
    private void set_E1K_Enroll(byte[] mac_address, byte[] password, byte[] name) {

        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);

        bb.put(password[0]);
        bb.put(password[1]);
        bb.put(password[2]);
        bb.put(password[3]);
        bb.put(password[4]);
        bb.put(password[5]);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        // The password bytes are replaced by asterisks in the log; only the MAC and name are
        // formatted.
        String strLog = String.format(Locale.US,
                                      "mac = [%x:%x:%x:%x:%x:%x], password: [******], name = [%c%c%c%c%c%c]",
                                      mac_address[0], mac_address[1], mac_address[2],
                                      mac_address[3], mac_address[4], mac_address[5],
                                      name[0], name[1], name[2], name[3], name[4], name[5]);

        Log.v(TAG, "Enroll = " + strLog);

        isNeedConnect = true;
        // The disconnect command is queued after the enroll write, so it comes later in the queue
        // than the enroll payload.
        nki_queue_add(RBLService.UUID_BLE_E1K_USER_ENROLL.toString(), bb.array());
        nki_queue_add(NKI_CMD_DO_DISCONNECT);
    }

    /**
     * Same 18-byte layout as set_E1K_Enroll, sent under the admin enroll UUID; unlike
     * set_E1K_Enroll it does not queue a disconnect.
     */
    private void set_E1K_Enroll_Admin(byte[] mac_address, byte[] password, byte[] name) {

        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);

        bb.put(password[0]);
        bb.put(password[1]);
        bb.put(password[2]);
        bb.put(password[3]);
        bb.put(password[4]);
        bb.put(password[5]);

        bb.put(name[0]);
        bb.put(name[1]);
        bb.put(name[2]);
        bb.put(name[3]);
        bb.put(name[4]);
        bb.put(name[5]);

        String strLog = String.format(Locale.US,
                                      "mac = [%x:%x:%x:%x:%x:%x], password: [******], name = [%c%c%c%c%c%c]",
                                      mac_address[0], mac_address[1], mac_address[2],
                                      mac_address[3], mac_address[4], mac_address[5],
                                      name[0], name[1], name[2], name[3], name[4], name[5]);

        Log.v(TAG, "Admin Enroll = " + strLog);

        isNeedConnect = true;
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_ENROLL.toString(), bb.array());

    }

    /**
     * Connects only when not already connected and a scanned device exists; otherwise it turns on
     * periodic scanning. In AUTO mode the auto-selected device is used; otherwise the current
     * selection, or the first scan result if that address is empty.
     */
    private void nki_TryConnectBLE_Normal(boolean is_AUTO) {

        if (!isBLE_Connected) {

            if (nki_Check_BLE_Device_Exist()) {

                // Scanning is started with the periodic flag off before the connect is made.
                mPeriodScanFlag = false;
                nki_BLE_Scanner_Start(mPeriodScanFlag);

                //Scan OK, Start Connect
                String dev_addr = "";

                if (is_AUTO) {
                    dev_addr = mNkiScanItem_AutoModeSelected.dev_addr;
                    Log.d(TAG, "nki_TryConnectBLE => [AUTO]");
                } else {
                    if (!mNkiScanItem_CurrentSelected.dev_addr.equals(""))
                        dev_addr = mNkiScanItem_CurrentSelected.dev_addr;
                    else
                        dev_addr = mNkiScanItemData_FullRange.scanItems.get(0).dev_addr;
                }

                // With the counter at zero, an empty address is skipped without counting; a real
                // address sends process message 21, calls connect and counts the attempt.
                if (TryConnectBLE_Retry_Cnt == 0) {
                    if (!dev_addr.isEmpty()) {
                        sendProcessMessage(MSG_SCREEN_ON);
                        mBluetoothLeService.connect(dev_addr);
                        TryConnectBLE_Retry_Cnt++;
                        Log.d(TAG, "nki_TryConnectBLE_Normal => Connecting [" + dev_addr + "]");
                    } else {
                        Log.d(TAG, "nki_TryConnectBLE_Normal => No Device Skip it!!");
                    }
                }

            } else { // nki_Check_BLE_Device_Exist = FALSE
                Log.d(TAG, "nki_TryConnectBLE_Normal: No Devices Found!!");

                mPeriodScanFlag = true;
                Log.d(TAG, "nki_TryConnectBLE_Normal: Re-Scan !!");
                nki_BLE_Scanner_Start(mPeriodScanFlag);
            }

        } else {
            Log.d(TAG, "nki_TryConnectBLE_Normal: Already Connected!!");
        }
    }

    /**
     * Connects straight to a stored address without checking scan results, preferring the manual
     * selection over the current one; with neither set it starts a periodic rescan.
     */
    private void nki_TryConnectBLE_Direct() {

        if (!isBLE_Connected) {

            String dev_addr = "";

            if (!mNkiScanItem_ManualSelected.dev_addr.isEmpty()) {
                dev_addr = mNkiScanItem_ManualSelected.dev_addr;
                Log.d(TAG, "nki_TryConnectBLE_Direct: USE Manual Select !!");
            } else if (!mNkiScanItem_CurrentSelected.dev_addr.isEmpty()) {
                dev_addr = mNkiScanItem_CurrentSelected.dev_addr;
                Log.d(TAG, "nki_TryConnectBLE_Direct: USE Current Select !!");
            }

            if (!dev_addr.isEmpty()){

                mPeriodScanFlag = false;
                nki_BLE_Scanner_Start(mPeriodScanFlag);

                Log.d(TAG, "nki_TryConnectBLE_Direct => Connecting");
                // A false result from connect is only logged; the counter below is still
                // increased.
                if (!mBluetoothLeService.connect(dev_addr)) {
                    Log.d(TAG, "nki_TryConnectBLE_Direct => Error Occur!!");
                }
                // Unlike nki_TryConnectBLE_Normal, this method is not gated by the counter: every
                // call that has an address connects again and adds one.
                TryConnectBLE_Retry_Cnt++;
                Log.d(TAG, "nki_TryConnectBLE_Direct: Try Connect!!" + dev_addr + "(" + TryConnectBLE_Retry_Cnt +")");

            } else {
                Log.d(TAG, "nki_TryConnectBLE_Direct: No Devices Found!!");

                mPeriodScanFlag = true;
                Log.d(TAG, "nki_TryConnectBLE_Direct: Re-Scan !!");
                nki_BLE_Scanner_Start(mPeriodScanFlag);
            }

        } else {
            Log.d(TAG, "nki_TryConnectBLE_Direct: Already Connected!!");
        }
    }

    /*
     * Drives the door-lock settings screens from Bluetooth LE scan results and locally stored device
     * and user records. Each update_UI_Page_* method clears its backing list, rebuilds it from the
     * current data or widget state, and then notifies its adapter. The row order it builds is the
     * position that the matching process_UI_Page_*_Select method switches on. The setup widgets
     * (switches, radio buttons, edit texts) act as the working copy of the device settings. Each
     * Setup_Dialog_* copies one value into a dialog, and on confirm writes it back and fires
     * mButton_setup_confirm's click handler. Admin_Control runs when a scanned device is chosen: it
     * resets the cached admin state and then issues the admin request calls in a fixed order.
     */
    /*
     * Most state lives in plain fields shared between the layout-building methods and the dialog
     * callbacks, all of which run on the UI thread.
     */
    // Admin Layout.
    private void Admin_Control() {

        // Guard: with an empty address, no layout change, state reset or device request takes
        // place.
        if (!mNkiScanItem_CurrentSelected.dev_addr.equals("")) {
            nki_Change_Layout_View(VIEW_LAYOUT_SETUP);
            // Cached settings and the firmware string are cleared before any new request, so the
            // setup page cannot show values from the previous device.
            isAdminConfig_Latest = false;
            mDevice_Settings.clear();
            mDevice_FW_Version = "";
            sendProcessMessage(MSG_PROGRESS_BAR_SETUP_VISIBLE);
            isNeedConnect = true;
            // The edit text is seeded with the scanned name because update_UI_Page_Setup below
            // reads row 0 from this widget rather than from the device.
            mEditText_setup_DeviceName.setText(mNkiScanItem_CurrentSelected.dev_name);
            // The calls run in a fixed order: identify, sync date/time, read config, read name,
            // rebuild the setup list, then read firmware; the list rebuild therefore uses whatever
            // the widgets hold at that moment.
            set_Admin_Identify();

            sync_Admin_DateTime();
            get_Admin_Config();
            get_Admin_Device_Name();
            update_UI_Page_Setup();
            get_FW_Version();

            mPeriodKeepAdminMode = true;
        }
    }

    /**
     * Returns true exactly when the full-range scan data has at least one entry.
     */
    private boolean nki_Check_BLE_Device_Exist() {
        if (mNkiScanItemData_FullRange.size() > 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Runs the disconnect 500 ms later on a Handler bound to the calling thread's Looper, so it
     * must be called from a thread with a Looper, such as the UI thread.
     */
    private void nki_Force_BLE_Disconnect() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // If the service is null, the flags below stay unchanged, so mPeriodScanFlag is
                // not turned back on.
                if (mBluetoothLeService != null) {
                    mBluetoothLeService.disconnect();
                    Log.v(TAG, "nki_Force_BLE_Disconnect()!!");
                    mPeriodScanFlag = true;
                    isNeedConnect = false;
                }
            }
        }, 500);
    }

    // Devices Layout.
    private void update_UI_Page_Devices() {

        DevicesItem tmpDevicesItem;

        // The list is cleared and rebuilt each time, so entries for devices that stopped
        // advertising disappear on the next call.
        mDevicesItemsArrayList.clear();

        for (int cnt = 0; cnt < mNkiScanItemData_FullRange.size(); cnt++) {
            tmpDevicesItem = new DevicesItem(mNkiScanItemData_FullRange.scanItems.get(cnt).dev_name,
                    mNkiScanItemData_FullRange.scanItems.get(cnt).dev_addr,
                    mNkiScanItemData_FullRange.scanItems.get(cnt).rssi,
                    mNkiScanItemData_FullRange.scanItems.get(cnt).alive_cnt);
            // Devices with no stored record keep the DevicesItem defaults for enrolled, RSSI
            // target and admin.
            int index = mNkiDevices_data.check_device_exist_by_addr(mNkiScanItemData_FullRange.scanItems.get(cnt).dev_addr);
            if (index >= 0) {
                tmpDevicesItem.setEnrolled(mNkiDevices_data.deviceArrayList.get(index).isEnrolled());
                tmpDevicesItem.rssi_target_level = mNkiDevices_data.deviceArrayList.get(index).expect_rssi_level;
                // A device counts as admin-enrolled only when its stored Enrolled_id is exactly
                // "ADMIN."; the match is case- and punctuation-sensitive.
                tmpDevicesItem.setAdmin(mNkiDevices_data.deviceArrayList.get(index).Enrolled_id.equals("ADMIN."));
            }
            mDevicesItemsArrayList.add(tmpDevicesItem);
        }
        mDevicesListAdapter.notifyDataSetChanged();
    }

    /**
     * Only clears the list; the history adapter, if any, is not notified here.
     */
    private void nki_Initial_History_Data() {
        mHistoryItemArrayList.clear();

    }

    /**
     * Builds nine rows whose order 0–8 must match the cases in process_UI_Page_Setup_Select;
     * inserting a row here means shifting every later case there.
     */
    private void update_UI_Page_Setup() {
        mList_HashMap_Setup.clear();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_device_name));
        hashMap.put("text", mEditText_setup_DeviceName.getText().toString());
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage));
        hashMap.put("text", getResources().getString(R.string.text_settings_users_manage_text));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_history));
        hashMap.put("text", getResources().getString(R.string.text_settings_history_text));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_door_sensor));
        hashMap.put("text", mSwitch_setup_DoorSensor.isChecked() ? getResources().getString(R.string.text_settings_common_enable) : getResources().getString(R.string.text_settings_common_disable));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_door_lock_type));
        // Nested ternary takes the first checked button, e.g. only always_open checked gives the
        // always-open text; none checked gives "".
        hashMap.put("text", mRadioButton_setup_lock_type_by_delay.isChecked() ? getResources().getString(R.string.text_settings_setup_lock_type_by_delay)
                : mRadioButton_setup_lock_type_always_open.isChecked() ? getResources().getString(R.string.text_settings_setup_lock_type_always_open)
                : mRadioButton_setup_lock_type_always_closed.isChecked() ? getResources().getString(R.string.text_settings_setup_lock_type_always_closed)
                : "");
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_door_delay));
        // Chooses the plural format for values above 1 and the singular one otherwise, e.g. "30"
        // uses the seconds string and "1" the second string; an empty or non-numeric delay text
        // throws NumberFormatException here.
        hashMap.put("text", Integer.parseInt(mEditText_setup_DoorDelay.getText().toString()) > 1 ? String.format(Locale.US, getResources().getString(R.string.text_settings_door_delay_seconds), mEditText_setup_DoorDelay.getText()) : String.format(Locale.US, getResources().getString(R.string.text_settings_door_delay_second), mEditText_setup_DoorDelay.getText()));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_ir_sensor));
        hashMap.put("text", mSwitch_setup_IrSensor.isChecked() ? getResources().getString(R.string.text_settings_common_enable) : getResources().getString(R.string.text_settings_common_disable));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_backup));
        hashMap.put("text", getResources().getString(R.string.text_settings_backup_description));
        mList_HashMap_Setup.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_restore));
        hashMap.put("text", getResources().getString(R.string.text_settings_restore_description));
        mList_HashMap_Setup.add(hashMap);

        // The adapter holds this same list instance, so clearing and refilling it before this call
        // is enough to refresh the view.
        mListAdapter_Setup.notifyDataSetChanged();
    }

    /**
     * The position is the row index built by update_UI_Page_Setup; id is only logged.
     */
    private void process_UI_Page_Setup_Select(int position, long id) {
        Log.v(TAG, "Position = " + position + ", id = " + id);
        switch (position) {
            case 0:
                Setup_Dialog_DeviceName();
                break;

            case 1:
                // Reuses the button's click handler, so the users and history pages open the same
                // way as from the button.
                mButton_setup_Users.callOnClick();
                break;

            case 2:
                mButton_setup_History.callOnClick();
                break;

            case 3:
                Setup_Dialog_DoorSensor();
                break;

            case 4:
                Setup_Dialog_DoorLockType();
                break;

            case 5:
                Setup_Dialog_DoorDelay();
                break;

            case 6:
                Setup_Dialog_IrSensor();
                break;

            case 7:
                Setup_Dialog_Backup();
                break;

            case 8:
                Setup_Dialog_Restore();
                break;

            // Positions outside 0–8 are ignored.
            default:
                break;
        }
    }

    // Users Layout.
    /**
     * User(0). Add User.
     * User(1). Title.
     * User(2). All User..
     */
    private void update_UI_Page_User_List() {

        UsersItem tmpUsersItem;
        mUsersItems.clear();
        // User(0). Add User.
        tmpUsersItem = new UsersItem(R.drawable.netbox_04_user_add, getResources().getString(R.string.text_settings_users_manage_add));
        // The fixed "add" row is always index 0, so user entries start at index 2.
        mUsersItems.add(tmpUsersItem);

        // User(1). Title.
        tmpUsersItem = new UsersItem(getResources().getString(R.string.text_settings_users_manage_edit_name), getResources().getString(R.string.text_settings_users_manage_edit_password), getResources().getString(R.string.text_settings_users_manage_edit_nick));
        // The header row is built with the three-string UsersItem constructor, unlike the
        // icon-based rows.
        mUsersItems.add(tmpUsersItem);

        // User(2). All User..
        for (NKI_Users_Item user : mNkiUser_ArrayList) {
            // The "ADMIN." user gets the admin icon and no delete option; every other id gets the
            // plain user icon and can be deleted.
            boolean show_delete = !user.info.id.equals("ADMIN.");
            tmpUsersItem = new UsersItem(show_delete ? R.drawable.netbox_04_user : R.drawable.netbox_05_unlock_admin, user.info.id, user.info.password, user.nick.name, show_delete);
            mUsersItems.add(tmpUsersItem);
        }
        // Users appear in the order of mNkiUser_ArrayList after the two fixed rows.
        mUsersListAdapter.notifyDataSetChanged();
    }

    // User EditLayout.
    private void update_UI_Page_User_Edit() {
        // Decides whether the trailing delete row is added below.
        boolean admin = mUsers_Edit_Curr_Item.info.id.equals("ADMIN.");

        mList_HashMap_Users_Edit.clear();

        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_name));
        hashMap.put("text", mUsers_Edit_Curr_Item.info.id);
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_nick));
        hashMap.put("text", mUsers_Edit_Curr_Item.nick.name);
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_password_pincode));
        hashMap.put("text", mUsers_Edit_Curr_Item.info.password);
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_keypad_unlock));
        // Only a code_unlock value of exactly 1 shows as enabled; every other value shows as
        // disabled.
        hashMap.put("text", mUsers_Edit_Curr_Item.limit.code_unlock == NKI_Users_Item.CODE_UNLOCK_ENABLE ? getResources().getString(R.string.text_settings_common_enable) : getResources().getString(R.string.text_settings_common_disable));
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_access_control));
        String control_info = "";
        // Limit types 1, 2 and 3 get extra detail; any other type shows only its name from
        // nki_Convert_Limit_Type_To_String.
        if (mUsers_Edit_Curr_Item.limit.type == NKI_Users_Item.LIMIT_TYPE_PERIOD) {
            // Type 1 shows the type name, a newline, then a start ~ end date-time range.
            control_info = String.format(Locale.US, "%s \n  %s ~ %s",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type),
                    NKI_Users_Item.Convert_Limit_Date_Time(mUsers_Edit_Curr_Item.limit.start),
                    NKI_Users_Item.Convert_Limit_Date_Time(mUsers_Edit_Curr_Item.limit.end));
        } else if (mUsers_Edit_Curr_Item.limit.type == NKI_Users_Item.LIMIT_TYPE_WEEKLY) {
            // Type 3 shows the weekly pattern on its own line and then a daily start ~ end time
            // range.
            control_info = String.format(Locale.US, "%s \n  %s \n  %s ~ %s",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type),
                    NKI_Users_Item.Convert_Limit_Weekly(mUsers_Edit_Curr_Item.limit.weekly),
                    NKI_Users_Item.Convert_Limit_Time(mUsers_Edit_Curr_Item.limit.start),
                    NKI_Users_Item.Convert_Limit_Time(mUsers_Edit_Curr_Item.limit.end));
        } else if (mUsers_Edit_Curr_Item.limit.type == NKI_Users_Item.LIMIT_TYPE_TIMES) {
            // Type 2 shows only the low 8 bits of times, e.g. 0x0105 is shown as 5.
            control_info = String.format(Locale.US, "%s: %d",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type),
                    mUsers_Edit_Curr_Item.limit.times & 0x00FF);
        } else {
            control_info = String.format(Locale.US, "%s",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type));
        }
        hashMap.put("text", control_info);
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_tag_enroll));
        // Formatting with %s turns a null mac into the text "null" instead of throwing.
        hashMap.put("text", String.format(Locale.US, "%s", mUsers_Edit_Curr_Item.tag.mac));
        mList_HashMap_Users_Edit.add(hashMap);

        // The admin list therefore has six rows (0–5), and non-admin lists have seven (0–6).
        if (!admin) {
            hashMap = new HashMap<>();
            hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_delete));
            hashMap.put("text", getResources().getString(R.string.text_settings_users_manage_edit_delete_user));
            mList_HashMap_Users_Edit.add(hashMap);
        }
        mListAdapter_Users_Edit.notifyDataSetChanged();
    }

    /**
     * Positions follow the row order built in update_UI_Page_User_Edit; position 0 (the user id)
     * is view-only.
     */
    private void process_UI_Page_User_Edit_Select(int position, long id) {
        Log.v(TAG, "Position = " + position + ", id = " + id);
        // For the admin user only nick and password can be edited; positions 3–6 do nothing.
        boolean admin = mUsers_Edit_Curr_Item.info.id.equals("ADMIN.");
        switch (position) {
            case 0:
                // Do Nothing.
                break;

            case 1:
                Users_Edit_Dialog_Nick();
                break;

            case 2:
                Users_Edit_Dialog_Password();
                break;

            case 3:
                if (!admin) Users_Edit_Dialog_Keypad_Unlock();
                break;

            case 4:
                if (!admin) Users_Edit_Dialog_Access_Control();
                break;

            case 5:
                if (!admin) Users_Edit_Dialog_TAG_Enroll();
                break;

            case 6:
                if (!admin) UsersDeleteDialog();
                break;

            default:
                break;
        }
    }

    /**
     * DoorSensor Switch.
     */
    private void Setup_Dialog_DoorSensor() {
        // Inflated with mRelativeLayout_Setup as parent for layout params but not attached, since
        // the dialog hosts the view.
        final View item = LayoutInflater.from(MainActivity.this).inflate(R.layout.setup_door_sensor_dialog, mRelativeLayout_Setup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" ");
        builder.setView(item);
        Switch dialog_Switch_DoorSensor = (Switch) item.findViewById(R.id.dialog_switch_door_sensor);

        // The dialog starts from the current setup switch state, not from the device.
        dialog_Switch_DoorSensor.setChecked(mSwitch_setup_DoorSensor.isChecked());

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Looks the switch up again from the same inflated view, so it is the same widget
                // the user toggled.
                Switch dialog_Switch_DoorSensor = (Switch) item.findViewById(R.id.dialog_switch_door_sensor);

                mSwitch_setup_DoorSensor.setChecked(dialog_Switch_DoorSensor.isChecked());
                // The setup switch is updated first, so the confirm handler reads the new value.
                mButton_setup_confirm.callOnClick();

                Log.v(TAG, "Setup_Dialog_DoorSensor() Confirm!!");
            }
        });

        // Cancel leaves the setup widgets untouched, so nothing is sent.
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * DoorLock Type RadioButton.
     */
    private void Setup_Dialog_DoorLockType() {
        // Same copy-in/copy-out pattern as the door sensor dialog, applied to three radio buttons.
        final View item = LayoutInflater.from(MainActivity.this).inflate(R.layout.setup_door_lock_type_dialog, mRelativeLayout_Setup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Select Lock Action:");
        builder.setView(item);
        final RadioButton tmpRadioButton_setup_lock_type_by_delay = (RadioButton) item.findViewById(R.id.dialog_radioButton_setup_lock_type_by_delay);
        final RadioButton tmpRadioButton_setup_lock_type_always_open = (RadioButton) item.findViewById(R.id.dialog_radioButton_setup_lock_type_always_open);
        final RadioButton tmpRadioButton_setup_lock_type_always_closed = (RadioButton) item.findViewById(R.id.dialog_radioButton_setup_lock_type_always_closed);

        // All three states are copied, so the dialog mirrors the setup group even when none is
        // checked.
        tmpRadioButton_setup_lock_type_by_delay.setChecked(mRadioButton_setup_lock_type_by_delay.isChecked());
        tmpRadioButton_setup_lock_type_always_open.setChecked(mRadioButton_setup_lock_type_always_open.isChecked());
        tmpRadioButton_setup_lock_type_always_closed.setChecked(mRadioButton_setup_lock_type_always_closed.isChecked());

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // All three are written back before the confirm handler runs, so it never sees a
                // mix of old and new states.
                mRadioButton_setup_lock_type_by_delay.setChecked(tmpRadioButton_setup_lock_type_by_delay.isChecked());
                mRadioButton_setup_lock_type_always_open.setChecked(tmpRadioButton_setup_lock_type_always_open.isChecked());
                mRadioButton_setup_lock_type_always_closed.setChecked(tmpRadioButton_setup_lock_type_always_closed.isChecked());
                mButton_setup_confirm.callOnClick();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /**
     * Door Lock Delay EditText with range checking(1 ~ 1800).
     */
    private void Setup_Dialog_DoorDelay() {
        final View item = LayoutInflater.from(MainActivity.this).inflate(R.layout.setup_door_delay_dialog, mRelativeLayout_Setup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.text_settings_door_delay_dialog_title));
        builder.setView(item);

        final EditText editText_dialog_DoorDelay = (EditText) item.findViewById(R.id.editText_dialog_DoorDelay);

        // The dialog starts from the current delay text, which is not range-checked until the user
        // edits it.
        editText_dialog_DoorDelay.setText(mEditText_setup_DoorDelay.getText());

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                EditText editText_dialog_DoorDelay = (EditText) item.findViewById(R.id.editText_dialog_DoorDelay);

                // Copies the raw text; only the disabled positive button keeps out-of-range values
                // from reaching this line.
                mEditText_setup_DoorDelay.setText(editText_dialog_DoorDelay.getText());
                mButton_setup_confirm.callOnClick();
            }
        });

        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Created before the watcher is attached because the watcher needs this dialog to reach
        // its positive button.
        final AlertDialog dialog = builder.create();

        // The watcher fires only on edits, so the positive button starts enabled whatever the
        // initial text is.
        editText_dialog_DoorDelay.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text counts as 0 and disables confirm; e.g. "1800" enables it, while "0"
                // and "1801" disable it.
                int second = editText_dialog_DoorDelay.getText().toString().isEmpty() ? 0 : Integer.parseInt(editText_dialog_DoorDelay.getText().toString());
                if (second >= 1 && second <= 1800) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                }
            }
        });

        dialog.show();
    }

    /**
     * Same pattern as the door sensor dialog: copy the IR switch in, and on confirm write it back
     * and fire the confirm handler.
     */
    private void Setup_Dialog_IrSensor() {
        final View item = LayoutInflater.from(MainActivity.this).inflate(R.layout.setup_ir_sensor_dialog, mRelativeLayout_Setup, false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(" ");
        builder.setView(item);
        Switch dialog_Switch_IrSensor = (Switch) item.findViewById(R.id.dialog_switch_ir_sensor);
        // The dialog starts from the current setup switch state.
        dialog_Switch_IrSensor.setChecked(mSwitch_setup_IrSensor.isChecked());

        builder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Switch dialog_Switch_IrSensor = (Switch) item.findViewById(R.id.dialog_switch_ir_sensor);

                // The setup switch is set before the confirm handler runs, so that handler reads
                // the new IR value.
                mSwitch_setup_IrSensor.setChecked(dialog_Switch_IrSensor.isChecked());
                mButton_setup_confirm.callOnClick();

                Log.v(TAG, "Setup_Dialog_IrSensor() Confirm!!");
            }
        });

        // Cancel leaves mSwitch_setup_IrSensor unchanged and triggers no confirm.
        builder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        builder.create().show();
    }

    /*
     * Runs the modal dialogs that edit an admin enroll key bitmask and the settings of one user (name,
     * password, nick, keypad unlock and tag enrollment). Each dialog inflates its layout against the
     * setup or user-edit container and seeds its widgets from the key text field or from
     * mUsers_Edit_Curr_Item. On confirm it writes the value back into that item, refreshes the edit or
     * list page and passes the item or its id buffer to a set_E1K_ call. Tag enrollment is
     * asynchronous: a request is sent, then a one-second CountDownTimer polls the status. Meanwhile
     * update_E1K_Users_Tag_Manage_Data parses incoming buffers into mTagManage_Status and
     * mTagManage_MAC_STR, and the timer reacts to those fields. Several dialogs store themselves in
     * mAlertDialog, and the tag timer closes its dialog through that shared field.
     */
    /**
     * Maps bits 0 to 11 of the key onto twelve checkboxes and back. Example: the text 0x91 is 145,
     * which is bits 0, 4 and 7, so boxes 0, 4 and 7 start checked. Confirming with boxes 1, 2 and
     * 3 checked gives 2+4+8=14, written as 0xE. Bits above 11 are not shown and are dropped on
     * confirm.
     */
    private void Setup_Dialog_Adm_Enroll_Key() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        // Inflating with the container as root but not attached gives the view correct layout
        // parameters; the dialog then owns it.
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.setup_adm_enroll_key_dialog, mRelativeLayout_Setup, false);
        final AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        mAlertDialogBuilder.setTitle(getResources().getString(R.string.text_settings_admin_enroll_key_dialog_title));
        mAlertDialogBuilder.setView(tmp_dialogView);

        final CheckBox adm_key_0 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_0);
        final CheckBox adm_key_1 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_1);
        final CheckBox adm_key_2 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_2);
        final CheckBox adm_key_3 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_3);
        final CheckBox adm_key_4 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_4);
        final CheckBox adm_key_5 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_5);
        final CheckBox adm_key_6 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_6);
        final CheckBox adm_key_7 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_7);
        final CheckBox adm_key_8 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_8);
        final CheckBox adm_key_9 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_9);
        final CheckBox adm_key_10 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_10);
        final CheckBox adm_key_11 = (CheckBox) tmp_dialogView.findViewById(R.id.checkBox_11);

        // Each line decodes the text again and tests one bit: box n is checked when bit n is set.
        // The listeners are attached only at 141, so this seeding does not trigger the count
        // check.
        adm_key_0.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 0)) != 0);
        adm_key_1.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 1)) != 0);
        adm_key_2.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 2)) != 0);
        adm_key_3.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 3)) != 0);
        adm_key_4.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 4)) != 0);
        adm_key_5.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 5)) != 0);
        adm_key_6.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 6)) != 0);
        adm_key_7.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 7)) != 0);
        adm_key_8.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 8)) != 0);
        adm_key_9.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 9)) != 0);
        adm_key_10.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 10)) != 0);
        adm_key_11.setChecked((Integer.decode(mEditText_setup_Adm_Enroll_Key.getText().toString()) & (1 << 11)) != 0);

        mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // ORs together the bit of each checked box, so the result ranges from 0 to
                    // 0xFFF.
                    int tmp_Value = (adm_key_0.isChecked() ? 1 << 0 : 0) |
                            (adm_key_1.isChecked() ? 1 << 1 : 0) |
                            (adm_key_2.isChecked() ? 1 << 2 : 0) |
                            (adm_key_3.isChecked() ? 1 << 3 : 0) |
                            (adm_key_4.isChecked() ? 1 << 4 : 0) |
                            (adm_key_5.isChecked() ? 1 << 5 : 0) |
                            (adm_key_6.isChecked() ? 1 << 6 : 0) |
                            (adm_key_7.isChecked() ? 1 << 7 : 0) |
                            (adm_key_8.isChecked() ? 1 << 8 : 0) |
                            (adm_key_9.isChecked() ? 1 << 9 : 0) |
                            (adm_key_10.isChecked() ? 1 << 10 : 0) |
                            (adm_key_11.isChecked() ? 1 << 11 : 0);

                    // Locale.US keeps the hex formatting independent of the device locale, and the
                    // 0x prefix lets Integer.decode read the text back the next time the dialog
                    // opens.
                    mEditText_setup_Adm_Enroll_Key.setText(String.format(Locale.US, "0x%X", tmp_Value));

                    // Runs the setup confirm button's listener directly, so the new key goes
                    // through the same path as a manual confirm.
                    mButton_setup_confirm.callOnClick();
                }
            }
        );

        mAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }
        );

        // The dialog is created before the listener is built so that the listener can capture it
        // and reach its positive button. The dialog is not shown until 154, after the listeners
        // are attached.
        final AlertDialog dialog = mAlertDialogBuilder.create();

        // Confirm is enabled only while exactly three keys are selected
        CompoundButton.OnCheckedChangeListener tmp_adm_key_OnCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch has only a default branch, so every checkbox takes the same path and
                // the count covers all twelve boxes.
                switch (buttonView.getId()) {
                    default: {
                        int tmp_adm_key_cnt = 0;

                        if (adm_key_0.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_1.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_2.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_3.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_4.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_5.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_6.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_7.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_8.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_9.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_10.isChecked()) tmp_adm_key_cnt++;
                        if (adm_key_11.isChecked()) tmp_adm_key_cnt++;

                        // Example: with boxes 0, 4 and 7 checked Confirm is enabled; checking box
                        // 9 makes four and disables it. The check runs only on a change, so the
                        // dialog opens with Confirm enabled whatever the starting count.
                        if(tmp_adm_key_cnt != 3) {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                        } else {
                            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                        }

                        break;
                    }
                }

            }
        };

        // One shared listener serves all boxes, because each change has to recount the whole set.
        adm_key_0.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_1.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_2.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_3.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_4.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_5.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_6.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_7.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_8.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_9.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_10.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);
        adm_key_11.setOnCheckedChangeListener(tmp_adm_key_OnCheckedChangeListener);

        // Shown only after every listener is attached, so each user change goes through the count
        // check.
        dialog.show();
    }

    /**
     * Edits the user id. The field shows the trimmed id, but confirm stores the text exactly as
     * typed, with no length or duplicate check. It then refreshes the edit page and sends the
     * whole item through set_E1K_Users_Manage_Update.
     */
    private void Users_Edit_Dialog_Name() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.users_edit_name_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder tmp_AlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        // The literal "Enter " is prepended to the string resource, so this title is not fully
        // localised.
        tmp_AlertDialogBuilder.setTitle("Enter " + getResources().getString(R.string.text_settings_users_manage_add_dialog_name));
        tmp_AlertDialogBuilder.setView(tmp_dialogView);

        ((EditText) tmp_dialogView.findViewById(R.id.editText_Users_Edit_Dialog_Name)).setText(mUsers_Edit_Curr_Item.info.id.trim());

        tmp_AlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        EditText tmp_Id_EditText = (EditText) tmp_dialogView.findViewById(R.id.editText_Users_Edit_Dialog_Name);
                        // The item is changed in place, so any other holder of this object sees
                        // the new id at once; the list page is not refreshed here.
                        mUsers_Edit_Curr_Item.info.id = tmp_Id_EditText.getText().toString();

                        update_UI_Page_User_Edit();

                        set_E1K_Users_Manage_Update(mUsers_Edit_Curr_Item);
                    }
                }
        );

        tmp_AlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        // show() creates and displays the dialog in one step and returns it, which keeps it in the
        // shared field.
        mAlertDialog = tmp_AlertDialogBuilder.show();
    }

    /**
     * Edits the password. Confirm is enabled only when the text is at least 4 characters. The new
     * text is written into the item only after the duplicate check passes, so when a duplicate is
     * found the item keeps its password, the update call and the refreshes are skipped and a
     * message dialog appears instead.
     */
    private void Users_Edit_Dialog_Password() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.users_edit_password_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder tmp_AlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        tmp_AlertDialogBuilder.setTitle(getResources().getString(R.string.text_settings_users_manage_edit_password_editing));
        tmp_AlertDialogBuilder.setView(tmp_dialogView);

        // The EditText is kept in a final local so the confirm listener and the text watcher can
        // both reach it.
        final EditText password = (EditText) tmp_dialogView.findViewById(R.id.editText_Users_Edit_Dialog_Password);

        password.setText(mUsers_Edit_Curr_Item.info.password.trim());

        tmp_AlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // When nki_Check_User_Duplicate_By_Password returns true, only the message
                        // dialog is shown; the false flag is passed straight to
                        // MessagePromptDialog. The user's own password is no duplicate.
                        if (!password.getText().toString().trim().equalsIgnoreCase(mUsers_Edit_Curr_Item.info.password.trim())
                                && nki_Check_User_Duplicate_By_Password(password.getText().toString())) {
                            MessagePromptDialog(
                                    getResources().getString(R.string.text_settings_users_manage_edit_status_title),
                                    getResources().getString(R.string.text_settings_users_manage_edit_status_duplication_password),
                                    false
                            );
                        } else {
                            // On success the edit page is refreshed, the item is sent, and then
                            // the list page is refreshed so it shows the change.
                            mUsers_Edit_Curr_Item.info.password = password.getText().toString();
                            update_UI_Page_User_Edit();

                            set_E1K_Users_Manage_Update(mUsers_Edit_Curr_Item);

                            update_UI_Page_User_List();
                        }
                    }
                }
        );

        tmp_AlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        // The dialog is created, not shown, so the watcher can capture it. The watcher is added
        // after the text is seeded at 200, so the seeded password does not run the length check;
        // Confirm starts enabled even for a short stored password.
        final AlertDialog dialog = tmp_AlertDialogBuilder.create();

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "123" disables Confirm and "1234" enables it. The limit counts
                // characters, not bytes.
                if(s.toString().length() < 4) {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                } else {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                }
            }
        });

        dialog.show();
    }

    /**
     * Edits the nick name and keeps its encoded size at 12 bytes or fewer. Confirm stores the text
     * in nick.name, refreshes the edit page, sends the item through set_E1K_Users_Nick_Name_Update
     * and then refreshes the list.
     */
    private void Users_Edit_Dialog_Nick() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.users_edit_nick_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        mAlertDialogBuilder.setTitle(getResources().getString(R.string.text_settings_users_manage_edit_nick_dialog_title));
        mAlertDialogBuilder.setView(tmp_dialogView);

        final EditText tmp_nick_name = (EditText) tmp_dialogView.findViewById(R.id.editText_Users_Nick_Dialog_Name);
        // The start text is set before the watcher is added, so a stored name over 12 bytes is not
        // cut until the user edits it.
        tmp_nick_name.setText(mUsers_Edit_Curr_Item.nick.name.trim());
        tmp_nick_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // getBytes() uses the platform default charset, UTF-8 on Android. Twelve ASCII
                // letters take 12 bytes, but four characters that each take three bytes already
                // reach the limit.
                int str_bytes = s.toString().getBytes().length;
                int str_length = s.length();

                // Deleting inside afterTextChanged fires the watcher again, so the text is cut one
                // character at a time until it fits. It is always the last character that goes,
                // not the one just inserted. Example: typing a 13th ASCII letter gives 13 bytes,
                // and that letter is removed.
                if (str_bytes > E1K_NICK_NAME_ARRAY_MAX) {
                    s.delete(str_length - 1, str_length);
                }
            }
        });

        mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mUsers_Edit_Curr_Item.nick.name = tmp_nick_name.getText().toString();

                        update_UI_Page_User_Edit();

                        set_E1K_Users_Nick_Name_Update(mUsers_Edit_Curr_Item);

                        update_UI_Page_User_List();
                    }
                }
        );

        mAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );

        mAlertDialog = mAlertDialogBuilder.show();
    }

    /**
     * Toggles keypad unlock for the user. The switch starts on only when code_unlock equals 1.
     * Confirm stores 1 or 0 through Set_Limit_Code_Unlock, then sends the id buffer with the
     * stored value and refreshes the edit page.
     */
    private void Users_Edit_Dialog_Keypad_Unlock() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.users_edit_keypad_unlock_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        // The title is a single space rather than empty.
        mAlertDialogBuilder.setTitle(" ");
        mAlertDialogBuilder.setView(tmp_dialogView);

        final Switch tmp_switch = (Switch) tmp_dialogView.findViewById(R.id.dialog_switch_users_edit_keypad_unlock);
        tmp_switch.setChecked(mUsers_Edit_Curr_Item.limit.code_unlock == NKI_Users_Item.CODE_UNLOCK_ENABLE);

        mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The id is turned into a six-byte buffer by
                    // nki_Convert_String_To_Byte_Buffer, the same length the tag dialog uses.
                    byte[] tmp_id_buf = nki_Convert_String_To_Byte_Buffer(mUsers_Edit_Curr_Item.info.id, 6);

                    // The value is set on the item before it is sent, so the call at 331 reads the
                    // new state.
                    mUsers_Edit_Curr_Item.Set_Limit_Code_Unlock(tmp_switch.isChecked() ? NKI_Users_Item.CODE_UNLOCK_ENABLE : NKI_Users_Item.CODE_UNLOCK_DISABLE);

                    set_E1K_Users_Keypad_Unlock(tmp_id_buf, mUsers_Edit_Curr_Item.limit.code_unlock);

                    update_UI_Page_User_Edit();
                }
            }
        );

        mAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            }
        );

        mAlertDialog = mAlertDialogBuilder.show();
    }

    /**
     * Runs tag enrollment or deletion for the current user. Enroll or Delete sends a request,
     * shows the progress bar and starts a 32 second timer. Each tick polls the status or reacts to
     * an ending status set by update_E1K_Users_Tag_Manage_Data. Cancel sends a cancel request, and
     * any dismissal stops the timer.
     */
    private void Users_Edit_Dialog_TAG_Enroll() {
        LayoutInflater tmp_layoutInflater = LayoutInflater.from(MainActivity.this);
        final View tmp_dialogView = tmp_layoutInflater.inflate(
                R.layout.users_edit_tag_enroll_dialog, mRelativeLayout_Users_Edit, false);
        final AlertDialog.Builder mAlertDialogBuilder = new AlertDialog.Builder(MainActivity.this);
        mAlertDialogBuilder.setTitle(getResources().getString(R.string.text_settings_users_manage_edit_tag_enroll_dialog_title));
        mAlertDialogBuilder.setView(tmp_dialogView);

        final TextView tmp_textView = (TextView) tmp_dialogView.findViewById(R.id.dialog_textView_users_edit_dialog_tag_enroll_value);
        tmp_textView.setText(mUsers_Edit_Curr_Item.tag.mac);
        tmp_textView.setVisibility(View.VISIBLE);

        final ProgressBar tmp_progressBar = (ProgressBar) tmp_dialogView.findViewById(R.id.dialog_progressBar_users_edit_dialog_tag_enroll);
        tmp_progressBar.setVisibility(View.GONE);

        // True when the trimmed stored MAC differs from the colon-separated zero string; it
        // decides whether Delete starts enabled at 463.
        final boolean isAlreadyEnrolled = !mUsers_Edit_Curr_Item.tag.mac.trim().equals("00:00:00:00:00:00");

        // Built once and shared by the enroll, delete and cancel requests, so all three name the
        // same user even if the id changes elsewhere meanwhile.
        final byte tmp_id_buf[] = nki_Convert_String_To_Byte_Buffer(mUsers_Edit_Curr_Item.info.id, 6);

        // Ticks about once a second for 32 seconds, and each tick is one poll step. If no ending
        // status arrives, onFinish closes the dialog.
        final CountDownTimer mCountDownTimer = new CountDownTimer(32000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 31999 ms left gives 31. The message is only
                // logged and is not shown in the dialog.
                int seconds_left = (int) (millisUntilFinished / 1000);

                String tmp_timer_text = String.format(Locale.US, "Please register within %d seconds", seconds_left);

                Log.v(TAG, "Users_Edit_Dialog_TAG_Enroll: " + tmp_timer_text);

                // Timeout, fail and success end the request; any other status keeps polling the device
                switch(mTagManage_Status) {
                    // NA and OK are cleared and a new status request is sent. The reply
                    // reaches mTagManage_Status through the parser, and a later tick reads it.
                    case E1K_TAG_MANAGE_STATUS_NA:
                    case E1K_TAG_MANAGE_STATUS_OK: {
                        mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;
                        get_E1K_Users_Tag_Manage_Status();
                        break;
                    }

                    // Shows a timeout text in place of the progress bar and closes the dialog one
                    // second later. The status is reset, so ticks before the dismissal poll again.
                    case E1K_TAG_MANAGE_STATUS_TIMEOUT: {
                        tmp_textView.setText("TIMEOUT!!");

                        temp_Show_ProgressBar(false);

                        // Handler() binds to the current thread's looper, which is where the timer
                        // delivers its ticks.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mAlertDialog.dismiss();
                            }
                        }, 1000);

                        mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;
                        break;
                    }

                    // Closes the dialog at once, with no text change. The dismiss listener
                    // then cancels the timer.
                    case E1K_TAG_MANAGE_STATUS_FAIL: {
                        mAlertDialog.dismiss();
                        mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;
                        break;
                    }

                    case E1K_TAG_MANAGE_STATUS_SUCCESS: {
                        // The parsed MAC is copied into the item, shown in the dialog and
                        // reflected on the edit page; no send call is made here.
                        mUsers_Edit_Curr_Item.tag.mac = mTagManage_MAC_STR;

                        tmp_textView.setText(mTagManage_MAC_STR);

                        Log.v(TAG, "E1K_TAG_MANAGE_STATUS_SUCCESS: mTagManage_MAC_STR = " + mTagManage_MAC_STR);

                        update_UI_Page_User_Edit();

                        mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;

                        temp_Show_ProgressBar(false);

                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mAlertDialog.dismiss();
                            }
                        }, 1000);
                        break;
                    }

                    // Every other status, such as 2, is left as it is and polled again, so it
                    // stays in place until a new buffer replaces it.
                    default: {
                        get_E1K_Users_Tag_Manage_Status();
                        break;
                    }
                }

            }

            // Shows either the value text or the progress bar, never both.
            private void temp_Show_ProgressBar(boolean be_show) {
                if (be_show) {
                    tmp_textView.setVisibility(View.GONE);
                    tmp_progressBar.setVisibility(View.VISIBLE);
                } else {
                    tmp_textView.setVisibility(View.VISIBLE);
                    tmp_progressBar.setVisibility(View.GONE);
                }
            }

            // Runs when the 32 seconds pass without an ending status; mTagManage_Status keeps
            // whatever value it last had.
            @Override
            public void onFinish() {
                mAlertDialog.dismiss();
            }
        };

        // The null listeners are replaced after show at 467 and 485. Handlers attached straight to
        // the buttons stop a click from closing the dialog on its own, which AlertDialog does for
        // builder listeners.
        mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_enroll), null);
        mAlertDialogBuilder.setNeutralButton(getResources().getString(R.string.text_settings_common_delete), null);
        mAlertDialogBuilder.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Sends a cancel for the same id buffer, then stops the timer; the dialog
                        // closes by default because this listener comes from the builder.
                        set_E1K_Users_Tag_Manage_Cancel(tmp_id_buf);
                        mCountDownTimer.cancel();
                    }
                }
        );

        mAlertDialog = mAlertDialogBuilder.show();
        // The buttons exist only after show(), so the Delete state and the overrides below must
        // follow it.
        mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setEnabled(isAlreadyEnrolled);

        // Enroll shows progress and clears the status, so a value left by an earlier request is
        // not read on the first tick. It then sends the request, starts the timer and disables
        // itself so a second run cannot start.
        final Button mAlertDialogButton_Positive = mAlertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        mAlertDialogButton_Positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tmp_progressBar.setVisibility(View.VISIBLE);
                tmp_textView.setVisibility(View.GONE);

                mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;

                set_E1K_Users_Tag_Manage_Enroll(tmp_id_buf);

                mCountDownTimer.start();

                mAlertDialogButton_Positive.setEnabled(false);
            }
        });

        final Button mAlertDialogButton_Neutral = mAlertDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        // Delete follows the same steps, except that it starts the timer before sending the
        // request, and it disables both Enroll and Delete.
        mAlertDialogButton_Neutral.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tmp_progressBar.setVisibility(View.VISIBLE);
                tmp_textView.setVisibility(View.GONE);

                mTagManage_Status = E1K_TAG_MANAGE_STATUS_NA;

                mCountDownTimer.start();

                set_E1K_Users_Tag_Manage_Delete(tmp_id_buf);

                mAlertDialogButton_Positive.setEnabled(false);
                mAlertDialogButton_Neutral.setEnabled(false);
            }
        });

        // Every close path (Cancel, statuses 3 to 5, onFinish or the back key) goes through here,
        // so the timer never outlives the dialog.
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mCountDownTimer.cancel();
            }
        });
    }

    /**
     * Parses one device buffer of at least 14 bytes: byte 0 type, bytes 1 to 6 id characters,
     * bytes 7 to 12 MAC, byte 13 status. Example: 01, "U00012", 12 34 56 78 9A BC, 05 gives strID
     * U00012 and MAC 12:34:56:78:9A:BC. It sets status 5, which the enrollment timer treats as
     * success.
     */
    private void update_E1K_Users_Tag_Manage_Data(byte[] buffer) {
        // Kept when the id bytes cannot be formatted.
        String strID = "????";

        byte index = 0;
        byte tmp_buf_Type = buffer[index++];

        try {
            // All six arguments are read before format runs, so index reaches 7 even when format
            // throws. For example, a negative byte is not a valid code point for %c, and then only
            // strID falls back to the default.
            strID = String.format(Locale.US, "%c%c%c%c%c%c",
                    buffer[index++],
                    buffer[index++],
                    buffer[index++],
                    buffer[index++],
                    buffer[index++],
                    buffer[index++]);
        } catch (Exception ignored) {
        }

        Log.v(TAG, "strId = [" + strID + "]");

        // For Byte arguments %02X prints the unsigned value, so 0x9A appears as 9A and not as a
        // negative number.
        String strMAC = String.format(Locale.US, "%02X:%02X:%02X:%02X:%02X:%02X",
                buffer[index++],
                buffer[index++],
                buffer[index++],
                buffer[index++],
                buffer[index++],
                buffer[index++]);

        Log.v(TAG, "strMAC = " + strMAC);

        // Stored ahead of the status, so a success status the timer reads is paired with this
        // buffer's MAC.
        mTagManage_MAC_STR = strMAC;

        byte tmp_buf_Status = buffer[index++];

        // The type byte is only logged; it does not affect the result.
        Log.v(TAG, "update_E1K_Users_Tag_Manage_Data: Type = " + tmp_buf_Type + ", Status = " + tmp_buf_Status);

        mTagManage_Status = tmp_buf_Status;
    }

    /*
     * Edits one user's access-control limit and watches two downloads, the user list and the history
     * records, through dialogs. The edit dialog loads mUsers_Edit_Curr_Item into a type spinner, date
     * and time fields, weekday check boxes and a count field, and the listeners write each change back
     * into that same item. Confirm then passes the item's id and limit to the set_E1K_Users_AC_* call
     * for the chosen type and refreshes the list and the edit page. Each loader starts a background
     * thread that polls the number of pieces still outstanding every 200 ms, turns it into a progress
     * value, and stops when the bar is full or a cancel flag is set.
     */
    /**
     * Builds and shows the access-control dialog for mUsers_Edit_Curr_Item; limit.type selects one
     * of four panels (0 none, 1 period, 2 times, 3 weekly), and Confirm sends only the fields of
     * the selected type.
     */
    private void Users_Edit_Dialog_Access_Control() {
        LayoutInflater inflater = LayoutInflater.from(this);
        // The same item view is captured by the listeners below, which look up its panels and
        // fields again when they fire.
        View item = inflater.inflate(R.layout.users_edit_access_control_dialog, mRelativeLayout_Users_Edit, false);

        final AlertDialog.Builder dialog_ac = new AlertDialog.Builder(this);

        dialog_ac.setTitle(getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_title));
        dialog_ac.setView(item);

        // A second reference to the current item, not a copy, so spinner, picker and check-box
        // handlers change the stored limit as soon as they run; Cancel puts back the type, dates
        // and times the dialog opened with.
        final NKI_Users_Item edit_temp = mUsers_Edit_Curr_Item;

        final Spinner spinner = (Spinner) item.findViewById(R.id.spinner_Users_Edit_AC_Type);
        // Order matters: the spinner position is used directly as limit.type, so index 0 to 3 here
        // must match types 0 to 3 handled in the Confirm switch.
        final String Types[] = {
                getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_na),
                getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_period),
                getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_times),
                getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_weekly)
        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                this, android.R.layout.simple_spinner_item, Types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // Starts the spinner on the stored type, so type must lie in 0 to 3 or the selection is
        // out of range for the four-entry adapter.
        spinner.setSelection(edit_temp.limit.type);
        // Each selection hides all three panels and then shows only the one for the chosen type
        // while writing that type back into the item.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                LinearLayout ll_period, ll_weekly;
                ll_period = (LinearLayout)item.findViewById(R.id.LinearLayout_Limit_Period);
                ll_weekly = (LinearLayout)item.findViewById(R.id.LinearLayout_Limit_Weekly);
                LinearLayout ll_times = (LinearLayout)item.findViewById(R.id.LinearLayout_Limit_Times);

                // Hiding everything first means switching from, say, period to weekly never leaves
                // two panels visible.
                ll_period.setVisibility(View.GONE);
                ll_weekly.setVisibility(View.GONE);
                ll_times.setVisibility(View.GONE);

                // 0: unlimited, 1: period, 2: times, 3: weekly
                switch (position) {
                    // Type 0 has no panel to show, so all three stay hidden.
                    case 0:
                        edit_temp.limit.type = NKI_Users_Item.LIMIT_TYPE_NA;
                        break;
                    case 1:
                        ll_period.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = NKI_Users_Item.LIMIT_TYPE_PERIOD;
                        break;
                    case 2:
                        ll_times.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = NKI_Users_Item.LIMIT_TYPE_TIMES;
                        break;
                    case 3:
                        ll_weekly.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = NKI_Users_Item.LIMIT_TYPE_WEEKLY;
                        break;
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Period fields are read-only triggers: clicking one opens a picker rather than letting
        // the user type a value.
        final EditText period_start_date = (EditText)item.findViewById(R.id.editText_period_start_date);
        final EditText period_start_time = (EditText)item.findViewById(R.id.editText_period_start_time);
        final EditText period_end_date = (EditText)item.findViewById(R.id.editText_period_end_date);
        final EditText period_end_time = (EditText)item.findViewById(R.id.editText_period_end_time);

        // These values are captured once, so every picker opened from this dialog starts at the
        // limit the dialog opened with, not at a value picked later in the same session.
        final byte tmp_init_type = edit_temp.limit.type;
        final int tmp_init_start_year = edit_temp.limit.start.get(Calendar.YEAR);
        final int tmp_init_start_month = edit_temp.limit.start.get(Calendar.MONTH);
        final int tmp_init_start_dayOfMont = edit_temp.limit.start.get(Calendar.DAY_OF_MONTH);

        final int tmp_init_start_HourOfDay = edit_temp.limit.start.get(Calendar.HOUR_OF_DAY);
        final int tmp_init_start_Minute = edit_temp.limit.start.get(Calendar.MINUTE);

        final int tmp_init_end_year = edit_temp.limit.end.get(Calendar.YEAR);
        final int tmp_init_end_month = edit_temp.limit.end.get(Calendar.MONTH);
        final int tmp_init_end_dayOfMont = edit_temp.limit.end.get(Calendar.DAY_OF_MONTH);

        final int tmp_init_end_HourOfDay = edit_temp.limit.end.get(Calendar.HOUR_OF_DAY);
        final int tmp_init_end_Minute = edit_temp.limit.end.get(Calendar.MINUTE);

        // Calendar months are 0-based, hence +1; a start of 5 March 2024 10:07 shows as 2024/03/05
        // and 10:07.
        period_start_date.setText(String.format(Locale.US, "%d/%02d/%02d",
                edit_temp.limit.start.get(Calendar.YEAR),
                edit_temp.limit.start.get(Calendar.MONTH)+1,
                edit_temp.limit.start.get(Calendar.DAY_OF_MONTH)));

        period_start_time.setText(String.format(Locale.US, "%02d:%02d",
                edit_temp.limit.start.get(Calendar.HOUR_OF_DAY),
                edit_temp.limit.start.get(Calendar.MINUTE)));

        period_end_date.setText(String.format(Locale.US, "%d/%02d/%02d",
                edit_temp.limit.end.get(Calendar.YEAR),
                edit_temp.limit.end.get(Calendar.MONTH)+1,
                edit_temp.limit.end.get(Calendar.DAY_OF_MONTH)));

        period_end_time.setText(String.format(Locale.US, "%02d:%02d",
                edit_temp.limit.end.get(Calendar.HOUR_OF_DAY),
                edit_temp.limit.end.get(Calendar.MINUTE)));

        // Picking a date changes only year, month and day of limit.start; Calendar.set with three
        // fields leaves the hour and minute already stored.
        period_start_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The text set from this string is replaced a few lines later by text read
                        // back from limit.start with the 1-based month, so the field ends showing
                        // the stored date.
                        String date = String.format(Locale.US, "%d/%02d/%02d", year, month, dayOfMonth);

                        // set to view
                        period_start_date.setText(date);

                        // set to object
                        edit_temp.limit.start.set(year, month, dayOfMonth);

                        // set to view again
                        period_start_date.setText(String.format(Locale.US, "%d/%02d/%02d",
                                edit_temp.limit.start.get(Calendar.YEAR),
                                edit_temp.limit.start.get(Calendar.MONTH)+1,
                                edit_temp.limit.start.get(Calendar.DAY_OF_MONTH)));
                    }
                }, tmp_init_start_year, tmp_init_start_month, tmp_init_start_dayOfMont);
                // The dialog is modal over the access-control dialog; nothing changes unless the
                // user confirms a date.
                datePickerDialog.show();
            }
        });

        // Sets only the hour and minute of limit.start, in 24-hour form, so the date chosen above
        // is kept.
        period_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The Holo light dialog theme gives the spinner-wheel time picker; true selects
                // 24-hour mode to match the HH:mm text.
                TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);

                        // set to view
                        period_start_time.setText(time);

                        // set to object
                        edit_temp.limit.start.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        // Minute is set separately from hour; both together replace the stored
                        // time while the date fields stay unchanged.
                        edit_temp.limit.start.set(Calendar.MINUTE, minute);
                    }
                }, tmp_init_start_HourOfDay, tmp_init_start_Minute, true);
                timePickerDialog.show();
            }
        });

        // Mirrors the start-date handler for limit.end; the field is then rewritten from the
        // Calendar so the text always matches the stored end.
        period_end_date.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DatePickerDialog datePickerDialog = new DatePickerDialog(MainActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
                        // The picker reports a 0-based month, so month+1 gives the human month,
                        // e.g. a November pick of 10 becomes 11.
                        String date = String.format(Locale.US, "%d/%02d/%02d", year, month+1, dayOfMonth);

                        // set to view
                        period_end_date.setText(date);

                        // set to object
                        edit_temp.limit.end.set(year, month, dayOfMonth);

                        // set to view again
                        period_end_date.setText(String.format(Locale.US, "%d/%02d/%02d",
                                edit_temp.limit.end.get(Calendar.YEAR),
                                edit_temp.limit.end.get(Calendar.MONTH)+1,
                                edit_temp.limit.end.get(Calendar.DAY_OF_MONTH)));
                    }
                }, tmp_init_end_year, tmp_init_end_month, tmp_init_end_dayOfMont);
                datePickerDialog.show();
            }
        });

        // Mirrors the start-time handler for limit.end, changing only its hour and minute.
        period_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String time = String.format(Locale.US, "%02d:%02d", hourOfDay, minute);

                        // set to view
                        period_end_time.setText(time);

                        // set to object
                        edit_temp.limit.end.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        edit_temp.limit.end.set(Calendar.MINUTE, minute);
                    }
                }, tmp_init_end_HourOfDay, tmp_init_end_Minute, true);
                timePickerDialog.show();
            }
        });

        // One check box per weekday, mapped to bits 0 (Sunday) through 6 (Saturday) of
        // limit.weekly.
        final CheckBox weekly_sun = (CheckBox)item.findViewById(R.id.checkBox_SUN);
        final CheckBox weekly_mon = (CheckBox)item.findViewById(R.id.checkBox_MON);
        final CheckBox weekly_tue = (CheckBox)item.findViewById(R.id.checkBox_TUE);
        final CheckBox weekly_wed = (CheckBox)item.findViewById(R.id.checkBox_WED);
        final CheckBox weekly_thu = (CheckBox)item.findViewById(R.id.checkBox_THU);
        final CheckBox weekly_fri = (CheckBox)item.findViewById(R.id.checkBox_FRI);
        final CheckBox weekly_sat = (CheckBox)item.findViewById(R.id.checkBox_SAT);

        // Each box is ticked when its bit is set; weekly = 0x2A (bits 1, 3, 5) ticks Monday,
        // Wednesday and Friday.
        weekly_sun.setChecked((edit_temp.limit.weekly & (1<<0)) != 0);
        weekly_mon.setChecked((edit_temp.limit.weekly & (1<<1)) != 0);
        weekly_tue.setChecked((edit_temp.limit.weekly & (1<<2)) != 0);
        weekly_wed.setChecked((edit_temp.limit.weekly & (1<<3)) != 0);
        weekly_thu.setChecked((edit_temp.limit.weekly & (1<<4)) != 0);
        weekly_fri.setChecked((edit_temp.limit.weekly & (1<<5)) != 0);
        weekly_sat.setChecked((edit_temp.limit.weekly & (1<<6)) != 0);

        // The weekly time fields show the hour and minute of the same limit.start and limit.end
        // Calendars the period panel uses, so the two panels share those times.
        final EditText weekly_start_time = (EditText)item.findViewById(R.id.editText_weekly_start_time);
        final EditText weekly_end_time = (EditText)item.findViewById(R.id.editText_weekly_end_time);
        weekly_start_time.setText(String.format(Locale.US, "%02d:%02d",
                                                edit_temp.limit.start.get(Calendar.HOUR_OF_DAY), edit_temp.limit.start.get(Calendar.MINUTE)));
        weekly_end_time.setText(String.format(Locale.US, "%02d:%02d",
                edit_temp.limit.end.get(Calendar.HOUR_OF_DAY), edit_temp.limit.end.get(Calendar.MINUTE)));

        // Opens a 24-hour picker whose initial time is the current clock time, read when the field
        // is clicked.
        weekly_start_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh Calendar holds the current date and time; it only seeds the picker and
                // is never stored.
                Calendar calendar = Calendar.getInstance();

                TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        ((EditText)item.findViewById(R.id.editText_weekly_start_time)).setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                        // Rebuilds limit.start with its own year, month and day plus the picked
                        // hour and minute, so only the time of day changes.
                        edit_temp.limit.start.set(edit_temp.limit.start.get(Calendar.YEAR), edit_temp.limit.start.get(Calendar.MONTH), edit_temp.limit.start.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        weekly_end_time.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Calendar calendar = Calendar.getInstance();

                TimePickerDialog timePickerDialog = new TimePickerDialog(MainActivity.this, android.R.style.Theme_Holo_Light_Dialog, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        ((EditText)item.findViewById(R.id.editText_weekly_end_time)).setText(String.format(Locale.US, "%02d:%02d", hourOfDay, minute));
                        // Same as the start handler but for limit.end, keeping its date and
                        // replacing its hour and minute.
                        edit_temp.limit.end.set(edit_temp.limit.end.get(Calendar.YEAR), edit_temp.limit.end.get(Calendar.MONTH), edit_temp.limit.end.get(Calendar.DAY_OF_MONTH), hourOfDay, minute);
                    }
                }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timePickerDialog.show();
            }
        });

        // The count field is clamped by the watcher below to 0 to 200 whenever its text changes.
        final EditText limit_times = (EditText)item.findViewById(R.id.editText_limit_times);
        limit_times.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // An empty field is replaced by "0" and the whole text is selected, so typing the
                // next digit overwrites the zero instead of appending to it.
                if (s.toString().isEmpty()) {
                    s.replace(0, s.length(), "0", 0, 1);
                    limit_times.setSelection(0, limit_times.length());
                } else {
                    try {
                        int number = Integer.parseInt(s.toString());
                        // Replacing the text fires afterTextChanged again, but "200" or "0" then
                        // parse inside the range, so the recursion stops after one extra pass; 350
                        // becomes 200.
                        if (number > 200) {
                            s.replace(0, s.length(), "200", 0, 3);
                        } else if (number < 0) {
                            s.replace(0, s.length(), "0", 0, 1);
                        }
                    } catch (NumberFormatException e) {
                        // Do nothing
                    }
                }
            }
        });
        // Set after the watcher is attached, so the initial value is clamped too; & 0xff reads the
        // signed byte as 0 to 255, turning a stored -56 back into 200.
        limit_times.setText(String.format(Locale.US, "%d", edit_temp.limit.times & 0xff));

        // Confirm sends the limit for the selected type only, then refreshes the list and the edit
        // page from the edited item.
        dialog_ac.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String msg = "??";
                        // The user id string is turned into a 6-byte buffer that is passed to
                        // every set_E1K_Users_AC_* call below.
                        byte[] id_array = nki_Convert_String_To_Byte_Buffer(edit_temp.info.id, 6);
                        // Dispatches on the type last written by the spinner listener; msg is used
                        // only for the log line after the switch.
                        switch (edit_temp.limit.type) {
                            case NKI_Users_Item.LIMIT_TYPE_NA:
                                set_E1K_Users_AC_NA(id_array);
                                msg = "Unlimited";
                                break;
                            case NKI_Users_Item.LIMIT_TYPE_PERIOD:
                                set_E1K_Users_AC_Period(id_array, edit_temp.limit.start, edit_temp.limit.end);
                                msg = "Period";
                                break;
                            case NKI_Users_Item.LIMIT_TYPE_TIMES:
                                // The count is read from the field at confirm time instead of from
                                // a listener, so the typed value is stored only when Confirm is
                                // pressed.
                                if (limit_times.getText().toString().isEmpty()) {
                                    edit_temp.limit.times = 0;
                                } else {
                                    // Cast to byte: values up to 200 fit in 8 bits, with 128 to
                                    // 200 stored as negative bytes and read back with & 0xff.
                                    edit_temp.limit.times = (byte) Integer.parseInt(limit_times.getText().toString());
                                }
                                set_E1K_Users_AC_Time(id_array, edit_temp.limit.times);
                                msg = "Times";
                                break;
                            case NKI_Users_Item.LIMIT_TYPE_WEEKLY:
                                // The mask is rebuilt from zero, so bits not backed by a check
                                // box, such as bit 7, are dropped; Sunday and Saturday ticked give
                                // 0x41.
                                edit_temp.limit.weekly = 0;
                                edit_temp.limit.weekly = (byte) (weekly_sun.isChecked() ? (edit_temp.limit.weekly | (1 << 0)) : (edit_temp.limit.weekly & ~(1 << 0)));
                                edit_temp.limit.weekly = (byte) (weekly_mon.isChecked() ? (edit_temp.limit.weekly | (1 << 1)) : (edit_temp.limit.weekly & ~(1 << 1)));
                                edit_temp.limit.weekly = (byte) (weekly_tue.isChecked() ? (edit_temp.limit.weekly | (1 << 2)) : (edit_temp.limit.weekly & ~(1 << 2)));
                                edit_temp.limit.weekly = (byte) (weekly_wed.isChecked() ? (edit_temp.limit.weekly | (1 << 3)) : (edit_temp.limit.weekly & ~(1 << 3)));
                                edit_temp.limit.weekly = (byte) (weekly_thu.isChecked() ? (edit_temp.limit.weekly | (1 << 4)) : (edit_temp.limit.weekly & ~(1 << 4)));
                                edit_temp.limit.weekly = (byte) (weekly_fri.isChecked() ? (edit_temp.limit.weekly | (1 << 5)) : (edit_temp.limit.weekly & ~(1 << 5)));
                                edit_temp.limit.weekly = (byte) (weekly_sat.isChecked() ? (edit_temp.limit.weekly | (1 << 6)) : (edit_temp.limit.weekly & ~(1 << 6)));
                                // The weekly call also sends limit.start and limit.end, which hold
                                // the times shown in the weekly start and end fields.
                                set_E1K_Users_AC_Weekly(id_array, edit_temp.limit.weekly, edit_temp.limit.start, edit_temp.limit.end);
                                msg = "Weekly + Period";
                                break;
                            default:
                                break;
                        }
                        Log.v(TAG, "Set: " + msg);

                        // The list adapter is refreshed before the edit page so both show the new
                        // limit.
                        mUsersListAdapter.notifyDataSetChanged();

                        // edit_temp already refers to the current item, so this assignment keeps
                        // the same object and update_UI_Page_User_Edit redraws from it.
                        mUsers_Edit_Curr_Item = edit_temp;
                        update_UI_Page_User_Edit();
                    }
                });
        dialog_ac.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        edit_temp.limit.type = tmp_init_type;
                        edit_temp.limit.start.set(tmp_init_start_year, tmp_init_start_month, tmp_init_start_dayOfMont, tmp_init_start_HourOfDay, tmp_init_start_Minute);
                        edit_temp.limit.end.set(tmp_init_end_year, tmp_init_end_month, tmp_init_end_dayOfMont, tmp_init_end_HourOfDay, tmp_init_end_Minute);
                    }
                });
        dialog_ac.show();
    }

    /**
     * Shows a non-cancellable progress dialog and starts a polling thread that fills it as
     * user-list pieces arrive, marking the list complete when full.
     */
    private void Users_List_Dialog_Loading() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // 25 expected pieces at 4 points each fill a maximum of 100.
        progressDialog.setMax(NKI_Users_Item.E1K_ADM_USERS_TOTAL);
        progressDialog.setMessage(getResources().getString(R.string.text_settings_dialog_loading));
        progressDialog.setTitle(getResources().getString(R.string.text_settings_users_manage_list_download));
        // Back and outside touches do not close it; only the Cancel button or a full bar does.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("%1d / %2d");

        // Cleared before the thread starts so a cancel left over from an earlier download does not
        // stop this one at once.
        mE1K_USERS_Data.isCancel = false;

        // Cancel closes the dialog and leaves the users page through the back button.
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                progressDialog.dismiss();
                mImageButton_users_back.performClick();
            }
        });

        progressDialog.show();

        final Button getbutton = progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        getbutton.setEnabled(false);

        // The loop runs off the UI thread so the sleep does not block the interface.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (true) {
                        // Poll interval of 200 ms; the loop always sleeps once before its first
                        // progress update.
                        Thread.sleep(200);
                        // Progress is (25 - remaining) * 4; with 10 pieces still outstanding it is
                        // 60 of 100.
                        progressDialog.setProgress((NKI_Users_Item.E1K_ADM_USERS_RANGE_MAX - mE1K_USERS_Data.data_Need_Received.size()) * NKI_Users_Item.E1K_ADM_USERS_LIST_ARRAY_MAX);
                        Log.v(TAG, "mUsers_Data_Need_Received, remain = " + mE1K_USERS_Data.data_Need_Received.size() + ", Max = " + progressDialog.getMax());

                        // The loop exits here once every piece has arrived and the bar reaches
                        // 100; the completed flag is set only on this path.
                        if (progressDialog.getProgress() >= progressDialog.getMax()) {
                            Log.v(TAG, "progressDialog.getProgress Done !!!");
                            progressDialog.dismiss();
                            mNkiUser_ArrayList_isCompleted = true;
                            break;
                        } else {
                            Log.v(TAG, "progressDialog.getProgress() = " + progressDialog.getProgress());
                        }

                        // Checked after the progress test, so a download that finishes in the same
                        // poll is still marked complete.
                        if (mE1K_USERS_Data.isCancel) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // Any exception, including an interrupted sleep, ends the loop after printing
                    // its trace, leaving the dialog as it is.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shows a progress dialog for the history download and starts a thread that saves the history
     * to a file once all records have arrived.
     */
    private void History_Dialog_Save() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        // 288 expected pieces at 7 points each fill a maximum of 2016.
        progressDialog.setMax(E1K_ADM_HISTORY_TOTAL);
        progressDialog.setMessage("Loading...");
        progressDialog.setTitle("Download " + getResources().getString(R.string.text_settings_history));
        // Unlike the user-list dialog this one can be closed with back; closing it with back does
        // not stop the polling thread, which ends only on a full bar, isCancel (set by Cancel) or an
        // exception.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("%1d / %2d");

        // Reset so that a cancel from an earlier history download does not end this one
        // immediately.
        mE1K_HISTORY_Data.isCancel = false;

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mE1K_HISTORY_Data.isCancel = true;
                progressDialog.dismiss();
            }
        });

        progressDialog.show();

        final Button getbutton= progressDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        getbutton.setEnabled(false);

        // Polls on a background thread every 200 ms, the same way as the user-list loader.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Number of extra polls to wait after the bar first fills, giving data still in
                // flight time to land before saving.
                int history_data_wait = 5;
                try {
                    while (true) {
                        Thread.sleep(200);
                        // Progress is (288 - remaining) * 7; with 88 outstanding it is 200 * 7 =
                        // 1400 of 2016.
                        progressDialog.setProgress((E1K_ADM_HISTORY_RANGE_MAX - mE1K_HISTORY_Data.data_Need_Received.size()) * E1K_ADM_HISTORY_ARRAY_MAX);
                        Log.v(TAG, "mHistory_Data_Need_Received, remain = " + mE1K_HISTORY_Data.data_Need_Received.size() + ", Max = " + progressDialog.getMax());

                        // A full bar starts the countdown instead of saving at once.
                        if (progressDialog.getProgress() >= progressDialog.getMax()) {
                            Log.v(TAG, "progressDialog.getProgress Done, Wait " + history_data_wait);
                            // The wait counts down 5, 4, 3, 2, 1 over five polls, and the save
                            // happens on the sixth full poll, about one second after the bar first
                            // fills.
                            if (history_data_wait == 0) {
                                nki_Save_History_To_File();
                                progressDialog.dismiss();
                                break;
                            } else {
                                history_data_wait--;
                            }
                        } else {
                            Log.v(TAG, "progressDialog.getProgress() = " + progressDialog.getProgress());
                        }

                        // Cancellation is checked after the progress test, so a save already
                        // triggered on this poll is not skipped.
                        if (mE1K_HISTORY_Data.isCancel) {
                            break;
                        }
                    }
                } catch (Exception e) {
                    // An exception here, including one from nki_Save_History_To_File, ends the
                    // thread after printing its trace, without dismissing the dialog.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void nki_Save_History_To_File(){
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        String filename = String.format(Locale.US,"%s_%s.csv",mNkiScanItem_CurrentSelected.dev_name,formatter.format(calendar.getTime()));
        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()){
            File dir =new File (root.getAbsolutePath() + "/" + getResources().getString(R.string.app_name));
            dir.mkdirs();
            File file = new File(dir, filename);
            Log.d(TAG,"nki_Save_History_To_File() => " + file.toString());
            FileOutputStream fout = null;
            try {
                fout = new FileOutputStream(file);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }

            try {
                SimpleDateFormat onlyDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.US);
                String header = "\"No\",\"Name\",\"DateTime\",\"Type\" \n";
                fout.write(header.getBytes());

                int ii = 0;
                ArrayList<NKI_History_Item> mHistory_ArrayList = new ArrayList<>(mNkiHistory_ArrayList);
                for(NKI_History_Item nki_hitem : mHistory_ArrayList){
                    String line =  String.format(Locale.US, "\"%d\",\"%s\",\"%s\",\"%s\"\n", ii, nki_hitem.nick, onlyDate.format(nki_hitem.calendar.getTime()), NKI_History_Item.Convert_OS_Type_To_String((byte)nki_hitem.os_type));
                    Log.v(TAG,"nki_Save_History_To_File() => " + line);
                    fout.write(line.getBytes());
                    ii++;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                fout.close();

                Uri uri = FileProvider.getUriForFile(MainActivity.this, "tw.com.telraro.netbox.provider", file);

                Intent sharingIntent = new Intent();
                sharingIntent.setAction(Intent.ACTION_SEND);
                sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
                sharingIntent.setType("text/csv");
                startActivity(Intent.createChooser(sharingIntent, "SAVE TO:"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.v(TAG, "Save [" + filename + "]");
    }

    // ************************
    // Backup Device
    // ************************
    private void Setup_Dialog_Backup(){
        // Create a progress dialog for the backup
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Backup...");
        progressDialog.setTitle("Backup Device Data");
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("%1d / %2d");
        //button canceling dialog
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mE1K_DB_Data.isCancel=true;
                nki_queue_clear();
                progressDialog.dismiss();
            }
        });

        progressDialog.show();
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        new Thread(new Runnable()
        {
            public void run()
            {
                boolean isDone ;
                try {
                    mE1K_DB_Data.clear_all_flags();
                    get_Admin_Config();
                    get_Admin_Device_Name();
                    get_FW_Version();
                    get_E1K_Users_All();

                    // Poll until all 28 requested data items have been received
                    do {
                        isDone = false;
                        Thread.sleep(200);

                        int need = mE1K_DB_Data.data_Need_Received.size();
                        int processed = 28 - need;
                        int val = processed * 100 / 28 ;

                        progressDialog.setProgress(val);
                        Log.v(TAG,"mE1K_DB_Data.data_Need_Received, remain = " + mE1K_DB_Data.data_Need_Received.size() + ", current = " + val + ", Max = "+ progressDialog.getMax());
                        if(progressDialog.getProgress() >= progressDialog.getMax()) {
                            Log.v(TAG,"progressDialog.getProgress Done !!!");
                            nki_Save_Settings_To_File();
                            progressDialog.dismiss();
                            sendProcessMessage(MSG_BACKUP_OK);
                            isDone = true;
                        }else {
                            Log.v(TAG,"progressDialog.getProgress() = " + progressDialog.getProgress());
                        }
                    } while (!(isDone || mE1K_DB_Data.isCancel));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void nki_Save_Settings_To_File() throws IOException {
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        String filename = String.format(Locale.US,"E1198_Setting.e1k",formatter.format(calendar.getTime()));
        File root = Environment.getExternalStorageDirectory();
        if (root.canWrite()){
            File dir =new File (root.getAbsolutePath() + "/" + getResources().getString(R.string.app_name) );
            dir.mkdirs();
            File file = new File(dir, filename);
            Log.d(TAG,"nki_Save_Settings_To_File() => " + file.toString());
            FileOutputStream fout = null;
            ObjectOutputStream oos = null;

            try {
                fout = new FileOutputStream(file);
                oos = new ObjectOutputStream(fout);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                oos.writeObject(mE1K_DB_Data);
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                oos.flush();
                oos.close();
                fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else{
            Log.d(TAG, "nki_Save_Settings_To_File() =>  Write Error!!");
        }
        Log.v(TAG, "Save [" + filename + "]");

    }

    // ************************
    // Restore Device
    // ************************
    private void Setup_Dialog_Restore(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Restore Device");
        alertDialog.setMessage("Are you sure you want to restore this device?");
        alertDialog.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    nki_Load_Settings_From_File();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        alertDialog.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        // Showing Alert Message
        try {
            if(nki_Check_Settings_File_Exist()) {
                mAlertDialog = alertDialog.show();
            }else {
                MessagePromptDialog(getResources().getString(R.string.text_settings_restore_status),getResources().getString(R.string.text_settings_restore_status_file_not_found), false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean nki_Check_Settings_File_Exist() throws IOException {

        File root = Environment.getExternalStorageDirectory();
        if (root.canRead()){
            File dir =new File (root.getAbsolutePath() + "/" + getResources().getString(R.string.app_name)  );
            File file = new File(dir, "E1198_Setting.e1k");
            Log.d(TAG,"nki_Load_Settings_From_File() => " + file.toString() + " Exist? " + file.exists() + " isFile? " + file.isFile() );
            return  file.exists();
        }else{
            return false;
        }
    }

    private void nki_Load_Settings_From_File() throws IOException {

        NKI_E1K_DB_DATA nki_e1k_db_data = new NKI_E1K_DB_DATA();
        Calendar calendar = Calendar.getInstance();
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmm", Locale.US);
        String filename = String.format(Locale.US,"E1198_Setting.e1k",formatter.format(calendar.getTime()));

        File root = Environment.getExternalStorageDirectory();
        if (root.canRead()){
            File dir =new File (root.getAbsolutePath() + "/" + getResources().getString(R.string.app_name)  );
            File file = new File(dir, "E1198_Setting.e1k");
            Log.d(TAG,"nki_Load_Settings_From_File() => " + file.toString() );
            FileInputStream fin = null;
            ObjectInputStream ois = null;
            try {
                fin = new FileInputStream(file);
                // The file lies in shared storage, so only the classes a saved NKI_E1K_DB_DATA
                // holds are read back.
                ois = new ObjectInputStream(fin) {
                    @Override
                    protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!desc.getName().matches("tw\\.com\\.telraro\\.netbox\\.NKI_.*|java\\.util\\.(ArrayList|Calendar|GregorianCalendar|TimeZone|SimpleTimeZone)|java\\.lang\\.(Integer|Number)|(sun\\.util\\.calendar|libcore\\.util)\\.ZoneInfo|\\[[IZBJ]"))
                            throw new InvalidClassException(desc.getName(), "not in a settings file");
                        return super.resolveClass(desc);
                    }
                };
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                nki_e1k_db_data = (NKI_E1K_DB_DATA) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
                nki_e1k_db_data = null;
            }

            try {
                fin.close();
                ois.close();
            } catch (Exception e) {
                e.printStackTrace();
            }

            // An unreadable file restores nothing, so the users on the device are not reset.
            if (nki_e1k_db_data == null) {
                MessagePromptDialog(getResources().getString(R.string.text_settings_restore_status), getResources().getString(R.string.text_settings_restore_status_file_unreadable), false);
                return;
            }
        }
        Log.v(TAG, "Load [" + filename + "]");

        String dev_name = nki_e1k_db_data.device_Settings.dev_name;
        Log.v(TAG,"dev_name => " + dev_name);

        int tamper_sensor_opt = nki_e1k_db_data.device_Settings.tamper_sensor_opt;
        Log.v(TAG,"tamper_sensor_opt => " + tamper_sensor_opt);

        int delay_secs = nki_e1k_db_data.device_Settings.delay_secs;
        Log.v(TAG,"delay_secs => " + delay_secs);

        int size = nki_e1k_db_data.users_items.size();
        Log.v(TAG,"users_items.size() => " + size);

        nki_Restore_Process_Dialog(nki_e1k_db_data);
    }

    private void nki_Restore_Process_Dialog(NKI_E1K_DB_DATA nki_e1k_db_data) {

        final NKI_E1K_DB_DATA mE1K_DB_DATA_Restore = nki_e1k_db_data;
        final ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);
        progressDialog.setMax(100);
        progressDialog.setMessage("Restoring...");
        progressDialog.setTitle("Restore Device Data");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("%1d / %2d");

        // Reset so that a cancel from an earlier backup or restore does not end this one at once.
        mE1K_DB_Data.isCancel = false;

        // Reset all users before restoring :
        set_E1K_Users_Manage_ResetAll();

        boolean door_sensor_opt = mE1K_DB_DATA_Restore.device_Settings.door_sensor_opt;
        byte lock_type = mE1K_DB_DATA_Restore.device_Settings.lock_type;
        int wait_time  = mE1K_DB_DATA_Restore.device_Settings.delay_secs;
        int  admin_key = mE1K_DB_DATA_Restore.device_Settings.adm_enroll_key;
        byte tamper_sensor_opt = mE1K_DB_DATA_Restore.device_Settings.tamper_sensor_opt;

        set_E1K_Config(door_sensor_opt, lock_type, wait_time, admin_key, tamper_sensor_opt);

        for(NKI_Users_Item nki_users_item : mE1K_DB_DATA_Restore.users_items) {

            byte[] mac      = hexStringToByteArray(nki_users_item.info.mac.replaceAll(":", ""));
            byte[] password = nki_Convert_String_To_Byte_Buffer(nki_users_item.info.password, 6);
            byte[] id       = nki_Convert_String_To_Byte_Buffer(nki_users_item.info.id, 6);
            byte[] nick     = nki_Convert_String_To_Byte_Buffer(nki_users_item.nick.name, E1K_NICK_NAME_ARRAY_MAX);
            byte[] tag_mac  = hexStringToByteArray(nki_users_item.tag.mac.replaceAll(":", ""));

            if( nki_users_item.info.id.trim().equals("ADMIN.") ){
                //Set Admin Info
                set_E1K_Users_Manage(E1K_MANAGE_TYPE_EDIT, mac, password, id);
                set_E1K_Users_Nick_Name(id, nick);
                set_E1K_Users_Tag_Manage(E1K_TAG_MANAGE_TYPE_ADD, id, tag_mac);
            } else {
                set_E1K_Users_Manage(E1K_MANAGE_TYPE_ADD, mac, password, id);

                // Access limit type: 0 = none, 1 = period, 2 = times, 3 = weekly
                switch (nki_users_item.limit.type){
                    case NKI_Users_Item.LIMIT_TYPE_NA:
                        set_E1K_Users_AC_NA(id);
                        break;
                    case NKI_Users_Item.LIMIT_TYPE_PERIOD:
                        set_E1K_Users_AC_Period(id, nki_users_item.limit.start, nki_users_item.limit.end);
                        break;
                    case NKI_Users_Item.LIMIT_TYPE_TIMES:
                        set_E1K_Users_AC_Time(id, nki_users_item.limit.times);
                        break;
                    case NKI_Users_Item.LIMIT_TYPE_WEEKLY:
                        set_E1K_Users_AC_Weekly(id, nki_users_item.limit.weekly, nki_users_item.limit.start, nki_users_item.limit.end);
                        break;
                }

                set_E1K_Users_Nick_Name(id, nick);
                set_E1K_Users_Tag_Manage(E1K_TAG_MANAGE_TYPE_ADD, id, tag_mac);
            }
        }

        final int restore_max = nki_queue.size();
        progressDialog.setMax(restore_max);
        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                mE1K_DB_Data.isCancel=true;
                nki_queue_clear();
                progressDialog.dismiss();
            }
        });

        progressDialog.show();
        progressDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);

        new Thread(new Runnable()
        {
            public void run()
            {
                boolean isDone ;
                try {
                    do {
                        isDone = false;
                        Thread.sleep(200);

                        int remain = nki_queue.size();
                        int val = restore_max - remain;

                        progressDialog.setProgress(val);
                        Log.v(TAG,"Restore Process, remain = " + nki_queue.size() + ", current = " + val + ", Max = "+ progressDialog.getMax());
                        if(progressDialog.getProgress() >= progressDialog.getMax()) {
                            Log.v(TAG,"progressDialog.getProgress Done !!!");
                            progressDialog.dismiss();
                            sendProcessMessage(MSG_RESTORE_OK);
                            isDone = true;
                        }else {
                            Log.v(TAG,"progressDialog.getProgress() = " + progressDialog.getProgress());
                        }
                    } while (!(isDone || mE1K_DB_Data.isCancel));

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    // ************************
    // Update UI : Search Range
    // ************************
    private void update_UI_SearchRange(){
        mTextView_range_value.setText(String.format(Locale.US,"%d", mRangeSeekBar.getProgress()));
    }

    // ************************
    // Update UI : Device Name
    // ************************
    private void update_DeviceName(byte[] data){
        String s;
        int dataLen = data[0]; //LSB Len
        byte[] quote_name = Arrays.copyOfRange(data, 1 , dataLen+1 );
        s = new String(quote_name, Charset.forName("UTF-8"));
        mEditText_setup_DeviceName.setText(s);

        mDevice_Settings.setDev_name(s);
        mE1K_DB_Data.device_Settings = mDevice_Settings;
        mE1K_DB_Data.isNewest_Device_Name = true;
        mE1K_DB_Data.data_Need_Received.remove(Integer.valueOf(200));

        update_UI_Page_Setup();
    }

    private void set_E1K_DeviceName_By_String(String DeviceName) {
        byte[] tmp_buf = new byte[E1K_DEVICE_NAME_MAX_BYTES];
        byte[] tmp = DeviceName.getBytes(Charset.forName("UTF-8"));
        int size2;
        if(tmp.length > tmp_buf.length) {
            size2 = tmp_buf.length;
        } else{
            size2 = tmp.length;
        }
        Log.v(TAG,"device_name_tmp length : " + tmp.length);
        // Pad the name with spaces
        Arrays.fill( tmp_buf, (byte) 32 );
        int i;
        for(i=0; i< size2;i++)
            tmp_buf[i] = tmp[i];
        set_E1K_DeviceName(tmp_buf,size2);

        String str = String.format(Locale.US,"Value = %s, Len = %d", DeviceName, size2 );
        Log.v(TAG, "Set Device Name : " + str);
    }

    private void set_E1K_DeviceName(byte[] data, int name_len ){
        int len = 17;
        int name_maxlen = E1K_DEVICE_NAME_MAX_BYTES;
        ByteBuffer buf = ByteBuffer.allocate(len);
        buf.order(ByteOrder.LITTLE_ENDIAN);

        buf.put((byte)name_len);
        for (int i = 0 ; i < name_maxlen ; i++){
            buf.put(data[i]);
        }
        String s = new String(data,Charset.forName("UTF8"));
        Log.v(TAG,"Set Device Name = " + s);

        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString(), buf.array());
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME.toString()); // Read back
    }

    private void Setup_Dialog_DeviceName(){
        final View view = LayoutInflater.from(this).inflate(R.layout.setup_device_name_dialog,mRelativeLayout_Setup,false);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(getResources().getString(R.string.text_settings_device_name_edit));
        // Set up input text to dialog window
        alertDialog.setView(view);

        EditText editText_name = (EditText) view.findViewById(R.id.editText_Setup_Device_Name_Dialog_Name);
        editText_name.setText(mEditText_setup_DeviceName.getText());
        //length listen
        editText_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                int size = s.toString().getBytes().length;
                int intput_size = s.length();
                if (size > E1K_DEVICE_NAME_MAX_BYTES ) {
                    //Teminate last character
                    s.delete(intput_size -1, intput_size);
                }
            }
        });
        // Set up positive button
        alertDialog.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Copy the new name and trigger the setup button
                EditText editText_name = (EditText) view.findViewById(R.id.editText_Setup_Device_Name_Dialog_Name);
                mEditText_setup_DeviceName.setText(editText_name.getText());
                mButton_setup_DeviceName.callOnClick();
            }
        });

        alertDialog.setNegativeButton(getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {}
        });

        mAlertDialog = alertDialog.show();
    }

    // ************************
    // Update UI : FW Version
    // ************************
    private void update_FW_Version(byte[] data){
        int dev_fw_version = data[0];
        int dev_fw_sub_version = data[1];
        mDevice_FW_Version = String.format(Locale.US,"V%d.%02d", dev_fw_version, dev_fw_sub_version);

        mDevice_Settings.setFw_version(mDevice_FW_Version);
        mE1K_DB_Data.device_Settings = mDevice_Settings;
        mE1K_DB_Data.isNewest_FW_Version = true;
        mE1K_DB_Data.data_Need_Received.remove(Integer.valueOf(300));

    }

    private void Setup_Dialog_DeviceFirmwareVersion(){
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(MainActivity.this);
        alertDialog.setTitle("Device Firmware Version:");
        alertDialog.setMessage(mDevice_FW_Version);
        alertDialog.setIcon(R.drawable.ic_info_black_24dp);

        mAlertDialog = alertDialog.show();
        TextView messageText = (TextView) mAlertDialog.findViewById(android.R.id.message);
        messageText.setGravity(Gravity.CENTER);
        messageText.setTextSize(20);

    }

    /*
     * Manages BLE devices for the app through a chain of dialogs, a device table saved to a file, and
     * a background polling thread. The manual-select dialog lists the scan results in
     * mNkiScanItemData_FullRange, with an AUTO entry first, and records the user's pick in
     * mNkiScanItem_ManualSelected. The setting dialogs read mNkiScanItem_CurrentSelected and write
     * enrolment and expected range values into mNkiDevices_data, which nki_Save_DevicesTable_To_File
     * serializes and nki_Load_DevicesTable_From_File restores. A once-a-second thread starts scanning
     * while mPeriodUnLockFlag is set and no auto device has been chosen; nki_auto_id_queue_process
     * then fills that choice from nkiAutoIdQueue. mAlertDialog always holds the most recently shown
     * dialog, so button handlers can dismiss it before opening the next one.
     */
    /*              Dialog Manual Select                       */
    /*                                                         */
    private void DevicesManualSelectDialog()
    {
        // Inflates the dialog, wires the item click handler, then rebuilds the item list before
        // showing, so the handler always works on the list the user sees.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.devices_manual_select_dialog, mRelativeLayout_Main, false);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);

        mListView_Devices_ManualSelect_Data = (ListView) promptView.findViewById(R.id.listView_devices_manual_select);
        mDevices_ManualSelect_ListAdapter = new DevicesManual_Select_ListAdapter(this, mDevices_ManualSelect_ItemsArrayList);

        mListView_Devices_ManualSelect_Data.setAdapter(mDevices_ManualSelect_ListAdapter);
        mListView_Devices_ManualSelect_Data.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The clicked item is always cleared first, so any earlier manual selection is
                // dropped even when AUTO is chosen.
                DevicesItem selected_devices_item = (DevicesItem) parent.getItemAtPosition(position);
                String temp_dev_name = selected_devices_item.getDev_name();
                String temp_dev_addr = selected_devices_item.getDev_addr();
                nki_show_toast_msg(String.format("Name: %s \nADDR: %s", temp_dev_name, temp_dev_addr));

                mNkiScanItem_ManualSelected.clear();

                // "FF:FF:FF:FF:FF:FF" is the address given to the AUTO entry below; choosing AUTO
                // leaves the selection in whatever state clear() leaves it, while a real device
                // copies its name and address.
                if (!temp_dev_addr.equals("FF:FF:FF:FF:FF:FF"))
                {
                    mNkiScanItem_ManualSelected.dev_name = temp_dev_name;
                    mNkiScanItem_ManualSelected.dev_addr = temp_dev_addr;

                    if (isClicked_auto)
                    {

                    }
                }

                // mAlertDialog is assigned only when show() returns at the end of this method; a
                // click can only come after that, so it refers to this dialog.
                mAlertDialog.dismiss();
            }
        });

        // Clearing first keeps devices from piling up when the dialog is reopened; the AUTO entry
        // is then added back as item 0.
        mDevices_ManualSelect_ItemsArrayList.clear();

        /*      添加AUTO選項到使用者可選擇之裝置清單               */
        DevicesItem devices_item_auto = new DevicesItem("AUTO", "FF:FF:FF:FF:FF:FF", 0, 0);
        mDevices_ManualSelect_ItemsArrayList.add(devices_item_auto);

        /*        將已經搜尋到的裝置全部顯示        */
        /*                                          */
        for (int i = 0; i < mNkiScanItemData_FullRange.size(); i++)
        {
            // Every scanned device is copied in scan order, so the list position of a device is
            // its scan index plus one.
            DevicesItem devices_item = new DevicesItem(mNkiScanItemData_FullRange.scanItems.get(i).dev_name,
                    mNkiScanItemData_FullRange.scanItems.get(i).dev_addr,
                    mNkiScanItemData_FullRange.scanItems.get(i).rssi,
                    mNkiScanItemData_FullRange.scanItems.get(i).alive_cnt);
            mDevices_ManualSelect_ItemsArrayList.add(devices_item);
        }

        // The list was changed after the adapter was created, so the adapter is told to redraw it.
        mDevices_ManualSelect_ListAdapter.notifyDataSetChanged();

        mAlertDialog = alertDialogBuilder.show();
    }
    /*                                                         */
    /*                                                         */

    /*            Dialog Setting Range of Device               */
    /*                                                         */
    private void DevicesSettingDetectRangeDialog()
    {
        // Lets the user pick an expected range level from 0 to 20 for
        // mNkiScanItem_CurrentSelected; the value is held only as the text of the TextView until
        // OK stores it in mNkiDevices_data.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        final View promptView = layoutInflater.inflate(R.layout.devices_setting_detect_range_dialog, mRelativeLayout_Devices, false);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.text_devices_page_select_dialog_adjust_range));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(promptView);

        // A negative result is shown as 0, so the counter always starts inside the 0..20 range.
        int device_expect_idx = mNkiDevices_data.get_device_expect_rssi_level_by_addr(mNkiScanItem_CurrentSelected.dev_addr);
        if (device_expect_idx < 0)
        {
            device_expect_idx = 0;
        }
        final TextView mTextView_range_value = (TextView) promptView.findViewById(R.id.dialog_textView_devices_setting_range_value);
        // Locale.US keeps the digits ASCII, so the Integer.parseInt calls in the handlers can read
        // the text back.
        mTextView_range_value.setText(String.format(Locale.US, "%d", device_expect_idx));

        ImageButton mImageButton_Increase_range = (ImageButton) promptView.findViewById(R.id.dialog_imageButton_Range_Increase);
        mImageButton_Increase_range.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The current value is parsed back from the TextView on each click, because the
                // text is the only place it is kept.
                TextView mTextView_range_temp = (TextView) promptView.findViewById(R.id.dialog_textView_devices_setting_range_value);
                int value = Integer.parseInt(mTextView_range_temp.getText().toString());
                // Increments stop at 20; for example 20 stays 20, while 19 becomes 20.
                if (value < 20)
                {
                    value++;
                    mTextView_range_temp.setText(String.format(Locale.US, "%d", value));
                }
            }
        });

        ImageButton mImageButton_Reduce_range = (ImageButton) promptView.findViewById(R.id.dialog_imageButton_Range_Reduce);
        mImageButton_Reduce_range.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                TextView mTextView_range_temp = (TextView) promptView.findViewById(R.id.dialog_textView_devices_setting_range_value);
                int value = Integer.parseInt(mTextView_range_temp.getText().toString());
                // Decrements stop at 0, so the value never goes negative.
                if (value > 0)
                {
                    value--;
                    mTextView_range_temp.setText(String.format(Locale.US, "%d", value));
                }

            }
        });

        /* alertDialogBuilder 中的 OK 按钮 */
        alertDialogBuilder.setPositiveButton(this.getResources().getString(R.string.text_settings_common_confirm), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // OK reads the final value from the same TextView the +/- buttons update.
                TextView mTextView_range_temp = (TextView) promptView.findViewById(R.id.dialog_textView_devices_setting_range_value);
                String temp_str = mTextView_range_temp.getText().toString();
                int set_range_value = Integer.parseInt(temp_str);

                // A device already in the table has only its expected level changed. Otherwise a
                // new non-enrolled entry with empty CRC and bundle id is built, given the level,
                // and appended.
                int device_curr_idx = mNkiDevices_data.check_device_exist_by_addr(mNkiScanItem_CurrentSelected.dev_addr);
                if (device_curr_idx >= 0)
                {
                    mNkiDevices_data.set_device_expect_rssi_level_by_addr(mNkiScanItem_CurrentSelected.dev_addr, set_range_value);
                }
                else
                {
                    // device is an inner class, so it needs an enclosing instance; temp_dataTable
                    // exists only to provide that instance, and the record is added to
                    // mNkiDevices_data.
                    NKI_E1K_DEVICES_DATA temp_dataTable = new NKI_E1K_DEVICES_DATA();
                    NKI_E1K_DEVICES_DATA.device temp_device_data = temp_dataTable.new device(mNkiScanItem_CurrentSelected.dev_name, mNkiScanItem_CurrentSelected.dev_addr, false, "", "");
                    temp_device_data.setExpect_rssi_level(set_range_value);
                    mNkiDevices_data.deviceArrayList.add(temp_device_data);
                }

                sendProcessMessage(MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK);
            }
        });

        /* alertDialogBuilder 中的 Cancel 按钮 */
        alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener()
        {
            // Cancel does nothing; setCancelable(false) means only these two buttons can close the
            // dialog, so the table is changed only through OK.
            @Override
            public void onClick(DialogInterface dialog, int which)
            {

            }
        });

        mAlertDialog = alertDialogBuilder.show();
    }
    /*                                                         */
    /*                                                         */

    /*          Dialog Device Setting Select                   */
    /*                                                         */
    private void DevicesSettingSelectDialog()
    {
        // Shows the selected device's name and address, and offers enrolment or range adjustment;
        // each of those buttons dismisses this dialog and opens the next one, which then replaces
        // mAlertDialog.
        LayoutInflater layoutInflater = LayoutInflater.from(this);
        View promptView = layoutInflater.inflate(R.layout.devices_setting_select_dialog, mRelativeLayout_Devices, false);
        android.support.v7.app.AlertDialog.Builder alertDialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(this.getResources().getString(R.string.text_devices_page_select_dialog_title));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setView(promptView);

        TextView mTextView_name_val = (TextView) promptView.findViewById(R.id.dialog_textView_devices_select_device_name_value);
        TextView mTextView_addr_val = (TextView) promptView.findViewById(R.id.dialog_textView_devices_select_device_addr_value);

        mTextView_name_val.setText(mNkiScanItem_CurrentSelected.dev_name);
        mTextView_addr_val.setText(mNkiScanItem_CurrentSelected.dev_addr);

        Button mButton_enroll_user = (Button) promptView.findViewById(R.id.dialog_button_devices_select_enroll_user);
        mButton_enroll_user.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // UsersEnrollDialog opens before this dialog closes: with no dialog showing, the
                // scan loop restarts scanning and clears mNkiScanItem_CurrentSelected.
                UsersEnrollDialog();
                mAlertDialog.dismiss();
            }
        });

        Button mButton_adjust_range = (Button) promptView.findViewById(R.id.dialog_button_devices_select_adjust_range);
        mButton_adjust_range.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same order as the enrol button; DevicesSettingDetectRangeDialog stores its own
                // dialog in mAlertDialog, so this one is kept here to be closed after it.
                AlertDialog shown = mAlertDialog;
                DevicesSettingDetectRangeDialog();
                shown.dismiss();
            }
        });

        /* alertDialogBuilder 中的 Cancel 按钮 */
        alertDialogBuilder.setNegativeButton(this.getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                mAlertDialog.dismiss();
            }
        });

        mAlertDialog = alertDialogBuilder.show();
    }
    /*                                                         */
    /*                                                         */

    /*              Devices Table File Load / Save             */
    /*                                                         */
    private NKI_E1K_DEVICES_DATA nki_Load_DevicesTable_From_File() throws IOException
    {
        // The file name must match the one used in nki_Save_DevicesTable_To_File, since the save
        // method writes the file this method reads.
        String file_name = "NET_BOX.dev";
        // This fresh table is what the caller gets whenever the file is missing, cannot be read,
        // or fails the check below.
        NKI_E1K_DEVICES_DATA ret_data = new NKI_E1K_DEVICES_DATA();
        boolean status_error = false;

        File local_DIR = getFilesDir();
        if (local_DIR.canRead())
        {
            File mFile_Path = new File(local_DIR.getAbsolutePath());
            File mFile = new File(mFile_Path, file_name);
            Log.d(TAG, "nki_Load_DevicesTable_From_File() => " + mFile.toString());

            if (!mFile.exists())
            {
                status_error = true;
                Log.d(TAG, "nki_Load_DevicesTable_From_File() => File Not Exist!!");
            }
            else
            {
                FileInputStream mFileInputStream = null;
                ObjectInputStream mObjectInputStream = null;

                try
                {
                    mFileInputStream = new FileInputStream(mFile);
                    mObjectInputStream = new ObjectInputStream(mFileInputStream);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                try
                {
                    // Any failure while reading, including a ClassCastException from a different
                    // stored type, is caught and leaves ret_data as the fresh default.
                    ret_data = (NKI_E1K_DEVICES_DATA) mObjectInputStream.readObject();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }

                try
                {
                    mFileInputStream.close();
                    mObjectInputStream.close();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }
        else
        {
            Log.d(TAG, "nki_Load_DevicesTable_From_File() => DIR Can't Read!!");
        }

        Log.v(TAG, "Load [" + file_name + "]");

        /* simple validation of file info */
        if (!ret_data.mark.equals("NET_BOX_DEV") || ret_data.major_ver != 1 || ret_data.minor_ver != 5)
        {
            status_error = true;
            Log.d(TAG, "nki_Load_DevicesTable_From_File() => File Info Incorrectly !!");
        }

        if (status_error)
        {
            Log.d(TAG, "nki_Load_DevicesTable_From_File() => Set to Default !!");
            // A new object is made instead of reusing ret_data, so nothing from a rejected file
            // reaches the caller.
            ret_data = new NKI_E1K_DEVICES_DATA();

        }
        else
        {
            Log.v(TAG, "mark => " + String.format("[%s]", ret_data.mark));
            Log.v(TAG, "ver => " + String.format("[%02d.%02d]", ret_data.major_ver, ret_data.minor_ver));
            Log.v(TAG, "deviceArrayList.size() => " + ret_data.deviceArrayList.size());
        }

        return ret_data;
    }

    private void nki_Save_DevicesTable_To_File() throws IOException
    {
        // Writes the whole current mNkiDevices_data as one serialized object to NET_BOX.dev; a
        // FileOutputStream without append replaces any earlier contents.
        String file_name = "NET_BOX.dev";
        NKI_E1K_DEVICES_DATA mNkiSaveDeviceTable = mNkiDevices_data;

        File local_DIR = getFilesDir();
        // When the directory is not writable nothing is written, yet the "Save" log line below
        // still appears.
        if (local_DIR.canWrite())
        {
            File mFile_Path = new File(local_DIR.getAbsolutePath());
            File mFile = new File(mFile_Path, file_name);
            Log.d(TAG, "nki_Save_DevicesTable_To_File() => " + mFile.toString());

            FileOutputStream mFileOutputStream = null;
            ObjectOutputStream mObjectOutputStream = null;

            try
            {
                mFileOutputStream = new FileOutputStream(mFile);
                mObjectOutputStream = new ObjectOutputStream(mFileOutputStream);
            }
            catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }

            try
            {
                mObjectOutputStream.writeObject(mNkiSaveDeviceTable);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            try
            {
                // flush pushes buffered object data to the file stream before both streams are
                // closed.
                mObjectOutputStream.flush();
                mObjectOutputStream.close();
                mFileOutputStream.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        Log.v(TAG, "Save [" + file_name + "]");
    }
    /*                                                         */
    /*                                                         */
    private void nki_Set_DeviceData_Enrolled(String dev_name, String dev_addr, String data_crc, String bundle_id)
    {

        // The candidate record is built up front but is used only if the address is not yet in the
        // table.
        NKI_E1K_DEVICES_DATA temp_dataTable = new NKI_E1K_DEVICES_DATA();
        NKI_E1K_DEVICES_DATA.device temp_device_data = temp_dataTable.new device(dev_name, dev_addr, true, data_crc, bundle_id);

        /*              Check device exist         */
        /*                                         */
        int device_idx = mNkiDevices_data.check_device_exist_by_addr(dev_addr);
        // For a known address only the enrolled flag is set; the stored name, CRC and bundle id
        // are left unchanged.
        if (device_idx >= 0)
        {
            mNkiDevices_data.set_device_enrolled_by_idx(device_idx, true);
        }
        else
        {
            mNkiDevices_data.deviceArrayList.add(temp_device_data);
        }
        /*                                         */

        sendProcessMessage(MSG_SYS_DEVICES_TABLE_FILE_SAVE);
    }

    private boolean nki_Check_User_Duplicate_By_Name(String name)
    {
        // Names are compared after trimming and upper-casing both sides; for example " door 1 "
        // matches "DOOR 1". An empty user list returns false.
        boolean ret = false;
        int length = mUsersItems.size();

        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                String temp_name = mUsersItems.get(i).getName();
                temp_name = temp_name.trim();
                temp_name = temp_name.toUpperCase();

                String param_name = name;
                param_name = param_name.trim();
                param_name = param_name.toUpperCase();

                if(temp_name.equals(param_name))
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private boolean nki_Check_User_Duplicate_By_Password(String password)
    {
        // Passwords are compared the same way as names, ignoring surrounding spaces and letter
        // case, so "abc1" counts as a duplicate of "ABC1".
        boolean ret = false;
        int length = mUsersItems.size();

        if (length > 0)
        {
            for (int i = 0; i < length; i++)
            {
                String temp_password = mUsersItems.get(i).getPassword();
                temp_password = temp_password.trim();
                temp_password = temp_password.toUpperCase();

                String param_password = password;
                param_password = param_password.trim();
                param_password = param_password.toUpperCase();

                if(temp_password.equals(param_password))
                {
                    ret = true;
                    break;
                }
            }
        }

        return ret;
    }

    private void startNkiAutoIdQueueThread()
    {
        // Queue Process
        Thread nki_queue_thread = new Thread()
        {
            @Override
            public void run()
            {
                // The loop runs once a second on its own thread and reads fields that the UI code
                // also writes.
                boolean exitThread = false;

                while (!exitThread)
                {
                    // Starting again while a scan is running does nothing, because
                    // nki_BLE_Scanner_Start checks mPeriodScanStarted. Scanning resumes only while
                    // the auto selection's address is empty.
                    if (mPeriodUnLockFlag)
                    {
                        if (mNkiScanItem_AutoModeSelected.dev_addr.isEmpty())
                            nki_BLE_Scanner_Start(true);
                    }
                    else
                    {
                        // While the flag is off, queued auto-ID entries are discarded on every
                        // pass, so stale entries are not kept once the unlock flag is set again.
                        nkiAutoIdQueue.clear();
                    }

                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        };

        nki_queue_thread.start();
    }

    private void nki_auto_id_queue_process()
    {
        // Takes one entry from nkiAutoIdQueue; when get() returns null, nothing changes.
        Log.v(TAG, "Queue Size = " + nkiAutoIdQueue.getItemsCount());
        NKI_Auto_ID_Queue.Auto_ID_Queue_Item temp = nkiAutoIdQueue.get();

        if (temp != null)
        {
            long currTime = SystemClock.uptimeMillis();

            // The age in milliseconds of the queued entry; for example, uptime 50000 and
            // create_interval_ms 48500 give 1500. The value is only logged.
            long createTime = (currTime - temp.create_interval_ms);

            Log.v(TAG, String.format("name: %s, addr: %s, create = %d, expect = %d, rssi = %d",
                    temp.dev_name,
                    temp.dev_addr,
                    temp.create_interval_ms,
                    temp.expect_interval_ms,
                    temp.rssi));

            Log.v(TAG, String.format("curr = %d, create = %d, diff = %d",
                    currTime,
                    temp.create_interval_ms,
                    createTime));

            // Setting a device here gives the auto selection a non-empty address, which stops the
            // queue thread from restarting the scan.
            mNkiScanItem_AutoModeSelected = new NKI_Scan_Item(temp.dev_name, temp.dev_addr);

            Log.v(TAG, "Do AUTO-ID !! [ " + mNkiScanItem_AutoModeSelected.dev_addr + "]");
        }
    }

    /*                         App Scan                            */
    /*                                                             */
    private void nki_BLE_Scanner_Start(boolean start)
    {
        // mPeriodScanStarted makes both directions idempotent: start is skipped while a scan runs,
        // and stop is skipped when none does.
        if (start)
        {
            if (mPeriodScanStarted == false)
            {
                mLEScanner.startScan(mLEScanFilters, mLEScanSettings, mScanCallback);
                mPeriodScanStarted = true;
            }
        }
        else
        {
            if (mPeriodScanStarted == true)
            {
                // The flag is cleared before stopScan, so a start request that follows is not
                // skipped.
                mPeriodScanStarted = false;
                mLEScanner.stopScan(mScanCallback);
            }
        }
    }
    /*                                                             */

    private void MessagePromptDialog(String title, String msg, final boolean disconnect_flag)
    {
        // Shows a message with a single OK button; when disconnect_flag is true, OK also triggers
        // the back button's click handling.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setTitle(title);
        alertDialogBuilder.setMessage(msg);
        alertDialogBuilder.setIcon(R.drawable.ic_info_black_24dp);

        /* alertDialogBuilder 中的 OK 按钮 */
        alertDialogBuilder.setPositiveButton("OK", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                if (disconnect_flag)
                {
                    mImageButton_setup_back.performClick();
                }
            }
        });

        mAlertDialog = alertDialogBuilder.show();
    }

    private byte[] nki_Convert_String_To_Byte_Buffer(String src_string, int buffer_size)
    {
        // Returns exactly buffer_size bytes: the string's bytes in the platform default charset,
        // cut off or padded with 0x20 (ASCII space). For example, "AB" in 4 gives 'A','B',' ',' '
        // and "ABCDEF" in 4 gives "ABCD".
        byte[] ret_byteBuffer = new byte[buffer_size];
        byte[] tempBuff = src_string.getBytes();

        int length = (tempBuff.length > ret_byteBuffer.length) ? ret_byteBuffer.length : tempBuff.length;
        Arrays.fill(ret_byteBuffer, (byte) 0x20);

        for (int i = 0; i < length; i++)
        {
            ret_byteBuffer[i] = tempBuff[i];
        }

        return ret_byteBuffer;
    }

    private int nki_Cal_AutoMode_Detect_RSSI(int dbm_level)
    {
        // Uses NKI_E1K_FUNCS.Convert_LEVEL_to_RSSI with no further change to its result.
        int ret = NKI_E1K_FUNCS.Convert_LEVEL_to_RSSI(dbm_level);
        return ret;
    }

    /*        Convert Limit Type       */
    /*                                 */
    String nki_Convert_Limit_Type_To_String(byte limit_type)
    {
        // Types 0 to 3 map to localized labels; any other byte, including negative values, becomes
        // "??".
        String ret = "";

        switch (limit_type)
        {
            case NKI_Users_Item.LIMIT_TYPE_NA:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_na);
                break;
            case NKI_Users_Item.LIMIT_TYPE_PERIOD:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_period);
                break;
            case NKI_Users_Item.LIMIT_TYPE_TIMES:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_times);
                break;
            case NKI_Users_Item.LIMIT_TYPE_WEEKLY:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_weekly);
                break;
            default:
                ret =  "??";
                break;
        }

        return ret;
    }

    // =================== Check Android M Permission of Location Service Start ===========================
    public static boolean hasPermissions(Context context, String... permissions)
    {
        // A null context or a null permission array skips the check and returns true, as does an
        // empty array; otherwise the first permission not granted returns false.
        if (context != null && permissions != null)
        {
            for (String permission : permissions)
            {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED)
                {
                    return false;
                }
            }
        }
        return true;
    }

    private void requestLocationPermission()
    {
        // Runtime requests exist only from Android M on; older versions skip this. Request codes 1
        // and 2 tell the two requests apart in the permission result callback.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
            }
        }
    }

    private void requestExternalStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_EXTERNAL_STORAGE);
            }
        }
    }
    // =================== Check Android M Permission of Location Service End ===========================

    // ==================================== UUID Encode Start ===========================================
    public static String getAndroidId(Context context)
    {
        // Reads Settings.Secure.ANDROID_ID through the given context's content resolver.
        return Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
    }

    public static String getBuildInfo()
    {
        // Joins brand, product, device, build ID and incremental version with "/"; the string is
        // used only for its hashCode in buildDeviceUUID.
        StringBuffer temp = new StringBuffer();
        temp.append(android.os.Build.BRAND);
        temp.append("/");
        temp.append(android.os.Build.PRODUCT);
        temp.append("/");
        temp.append(android.os.Build.DEVICE);
        temp.append("/");
        temp.append(android.os.Build.ID);
        temp.append("/");
        temp.append(android.os.Build.VERSION.INCREMENTAL);
        return temp.toString();
    }

    public String getDeviceUUID(Context context)
    {
        // The UUID is built and saved only when nothing non-empty is stored, so later calls return
        // the same string, even the random-based one below.
        String build_uuid_string = loadDeviceUUID();
        if (TextUtils.isEmpty(build_uuid_string))
        {
            build_uuid_string = buildDeviceUUID(context);
            saveDeviceUUID(build_uuid_string);
        }
        return build_uuid_string;
    }

    private String buildDeviceUUID(Context context)
    {
        String androidId = getAndroidId(context);

        // When the ID equals this fixed value, it is replaced by three random ints in hex, so the
        // result differs on each build and stays stable only because getDeviceUUID saves it.
        if ("9774d56d682e549c".equals(androidId))
        {
            final Random random = new Random();
            androidId = Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt()) + Integer.toHexString(random.nextInt());
        }

        // The two 32-bit hashCodes are widened to long and used as the most and least significant
        // bits of the UUID.
        UUID uuid = new UUID(androidId.hashCode(), getBuildInfo().hashCode());
        return uuid.toString();
    }

    private void saveDeviceUUID(String uuid)
    {
        SharedPreferences sharedPreferences = getSharedPreferences("device_uuid", MODE_PRIVATE);
        sharedPreferences.edit().putString("uuid", uuid).apply();
    }

    private void save_APP_UUID_Option(String app_uuid_string)
    {
        // Writes the same "uuid" key as saveDeviceUUID, so the given string replaces the stored
        // device UUID that getDeviceUUID returns.
        SharedPreferences sharedPreferences = getSharedPreferences("device_uuid", MODE_PRIVATE);
        sharedPreferences.edit().putString("uuid", app_uuid_string).apply();
    }

    @Nullable
    private String loadDeviceUUID()
    {
        SharedPreferences sharedPreferences = getSharedPreferences("device_uuid", MODE_PRIVATE);
        // The null default marks "not stored yet"; getDeviceUUID checks this with
        // TextUtils.isEmpty.
        return sharedPreferences.getString("uuid", null);
    }
    // ==================================== UUID End ===========================================

    /**
     * Builds the App Indexing view action for the main page.
     */
    public Action getIndexApiAction()
    {
        Thing object = new Thing.Builder()
                .setName("Main Page")
                .setUrl(Uri.parse("http://[ENTER-YOUR-URL-HERE]"))
                .build();
        return new Action.Builder(Action.TYPE_VIEW)
                .setObject(object)
                .setActionStatus(Action.STATUS_TYPE_COMPLETED)
                .build();
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // The client connects before the view action from getIndexApiAction is started, and this
        // runs on every start of the activity.
        client.connect();
        AppIndex.AppIndexApi.start(client, getIndexApiAction());
    }
}
