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
package tw.com.telraro.netbox;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * One activity hosts every page by toggling layout visibility instead of starting separate
 * activities, so all page state lives in the fields below.
 */
public class MainActivity extends AppCompatActivity {

	/**
	 * Filled in onCreate from getDeviceUUID and logged. It is static, so it keeps the last value
	 * for every instance of this activity.
	 */
	private static String OWN_APP_UUID = "";
	private static final String TAG;

	/**
	 * Package-visible static flag, readable by other classes without a reference to the activity.
	 */
	static boolean isActive = false;

	/**
	 * Static, so the adapter obtained in onCreate is shared by every instance of this activity.
	 */
	private static BluetoothAdapter mBluetoothAdapter;
	private GoogleApiClient client;
	private Sensor mAccelerometer;
	private SensorEventListener mAccelerometerListener;
	private AlertDialog mAlertDialog;
	private Button mButton_Users_Add;
	private Button mButton_setup_DeviceName;
	private Button mButton_setup_History;
	private Button mButton_setup_SyncDateTime;
	private Button mButton_setup_Users;
	private Button mButton_setup_confirm;
	private Button mButton_setup_lock_type;
	private String mDevice_FW_Version;
	private DevicesListAdapter mDevicesListAdapter;
	private EditText mEditText_setup_Adm_Enroll_Key;
	private EditText mEditText_setup_DeviceName;
	private EditText mEditText_setup_DoorDelay;
	Handler mHandler;
	private HistoryListAdapter mHistoryListAdapter;
	private ImageButton mImageButton_Range_Increase;
	private ImageButton mImageButton_Range_Reduce;
	private ImageButton mImageButton_devices_back;
	private ImageButton mImageButton_devices_clear;
	private ImageButton mImageButton_enroll;
	private ImageButton mImageButton_history_back;
	private ImageButton mImageButton_history_save;
	private ImageButton mImageButton_open;
	private ImageButton mImageButton_setting;
	private ImageButton mImageButton_setup_back;
	private ImageButton mImageButton_users_back;
	private ImageButton mImageButton_users_edit_back;
	private LinearLayout mLinearLayout_Setup_Items;
	private SimpleAdapter mListAdapter_Setup;
	private SimpleAdapter mListAdapter_Users_Edit;
	private ListView mListView_Devices_Data;
	private ListView mListView_History_Data;
	private ListView mListView_Setup;
	private ListView mListView_Users_Data;
	private ListView mListView_Users_Edit;
	private List<HashMap<String, String>> mList_HashMap_Setup;
	private List<HashMap<String, String>> mList_HashMap_Users_Edit;
	PowerManager mPowerManager;
	private ProgressBar mProgressBar_History_Data;
	private ProgressBar mProgressBar_Setup;
	private ProgressBar mProgressBar_Users_Data;
	private RadioButton mRadioButton_setup_lock_type_always_closed;
	private RadioButton mRadioButton_setup_lock_type_always_open;
	private RadioButton mRadioButton_setup_lock_type_by_delay;
	private RadioGroup mRadioGroup_setup_LockType;
	private SeekBar mRangeSeekBar;
	private RelativeLayout mRelativeLayout_Devices;
	private RelativeLayout mRelativeLayout_History;
	private RelativeLayout mRelativeLayout_Main;
	private RelativeLayout mRelativeLayout_Setup;
	private RelativeLayout mRelativeLayout_Users;
	private RelativeLayout mRelativeLayout_Users_Edit;
	private SensorManager mSensorManager;
	private Switch mSwitch_setup_DoorSensor;
	private Switch mSwitch_setup_IrSensor;
	private TextView mTextView_closest_device_name;
	private TextView mTextView_range_value;
	private AlertDialog mUsersEnrollDialog;
	private UsersListAdapter mUsersListAdapter;
	private NKI_Users_Item mUsers_Edit_Curr_Item;
	PowerManager.WakeLock mWakeLock;
	PowerManager.WakeLock mWakeLock_LightOn;
	/**
	 * Holds the latest raw Z reading from the linear acceleration sensor. It is written on every
	 * sensor event.
	 */
	private float prev_z;
	/**
	 * Permission set checked and requested at the start of onCreate.
	 */
	String[] PERMISSIONS;
	private ArrayList<DevicesItem> mDevicesItemsArrayList;
	private ArrayList<HistoryItem> mHistoryItemArrayList;
	private NKI_E1K_HISTORY_DATA mE1K_HISTORY_Data;
	private ArrayList<UsersItem> mUsersItems;
	private NKI_E1K_USERS_DATA mE1K_USERS_Data;
	private int mUsers_Edit_Curr_Item_idx;
	/**
	 * Each isClicked_ flag is toggled by its own button handler. isClicked_auto blocks the enroll
	 * and setting buttons while it is true.
	 */
	private boolean isClicked_enroll;
	private boolean isClicked_setting;
	private boolean isClicked_open;
	private boolean isClicked_auto;
	private boolean isBLE_Connected;
	private boolean isNeedConnect;
	private boolean isBLE_Service_Ready;
	private boolean isAdminConfig_Latest;
	private NKI_Scan_Items_Data mNkiScanItemData_FullRange;
	/**
	 * Set true once the background threads are started. The setting button sets it back to false
	 * before opening the admin device dialog.
	 */
	private boolean mPeriodScanFlag;
	private NKI_Scan_Item mNkiScanItem_CurrentSelected;
	private NKI_Scan_Item mNkiScanItem_ManualSelected;
	private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
	/**
	 * Countdown that delays the forced closest-device-name refresh. Code 5 in mHandler loads it
	 * with 5, and each device-closed message (code 0) either decrements it or, once it is
	 * negative, forces the refresh.
	 */
	private int mNkiScanItem_Closet_Device_Name_Force_Update_Cnt;
	/**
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
	 */
	private int TryConnectBLE_Retry_Cnt;
	/**
	 * Incremented by every accepted press of the open button.
	 */
	private int ManualMode_Trigger;
	private int ManualMode_Retry_Cnt;
	/**
	 * Low-pass state and high-pass result for the three accelerometer axes, updated by
	 * mAccelerometerListener.
	 */
	private float[] gravity;
	private float[] linear_acceleration;
	private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;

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
			ActivityCompat.requestPermissions(this, PERMISSIONS, 3);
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

						nki_Change_Layout_View(5);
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
					nki_Change_Layout_View(0);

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
					nki_Change_Layout_View(0);
				}
			});
		}

		// Devices clear button initial
		{
			mImageButton_devices_clear = (ImageButton)findViewById(R.id.imageButton_devices_clear);
			mImageButton_devices_clear.setOnClickListener(new ImageButton.OnClickListener() {
				public void onClick(View v) {


					// Reset the devices table to default
					sendProcessMessage(301);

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
							in_type = 0;
						}
						else{
							if(mRadioButton_setup_lock_type_always_open.isChecked()){
								in_type = 1;
							}
							else if(mRadioButton_setup_lock_type_always_closed.isChecked()){
								in_type = 2;
							}
						}

						in_irsensor = mSwitch_setup_IrSensor.isChecked()?(byte)3:(byte)0;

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
						nki_Change_Layout_View(2);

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
						nki_Change_Layout_View(3);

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

						nki_Change_Layout_View(1);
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


						nki_Change_Layout_View(1);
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
							nki_Change_Layout_View(4);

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
						nki_Change_Layout_View(2);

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
					case 4:
						Log.d(TAG, "{MSG_DEV_READY}");
						// Code 4 marks the BLE service as ready.
						isBLE_Service_Ready = true;
						break;
					case 3:
						Log.d(TAG, "{MSG_DEV_OK}");
						// Code 3 is a successful connection. The retry counter resets so a later
						// failure starts counting again from zero.
						isBLE_Connected = true;
						TryConnectBLE_Retry_Cnt = 0;

						break;
					case 2:
						Log.d(TAG, "{MSG_DEV_CONNECT_FAIL}");
						// Code 2 only shows a toast. The connection flags stay untouched until a
						// close (code 0) arrives.
						nki_show_toast_msg("Device connection failed!!");
						break;
					case 0:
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
					case 1:
						Log.d(TAG, "{MSG_DEV_RANGE_EXCEED}");
						break;

					case 5:
						// update closest_device_name and hold it for the next closes
						nki_update_target_dev_name(false);
						// Traced from 5, the first six closes only decrement the counter to -1,
						// and the seventh forces the name refresh. The counter stays negative, so
						// every later close also forces a refresh until code 5 sets it again.
						mNkiScanItem_Closet_Device_Name_Force_Update_Cnt = 5;
						break;

					case 34:
						Log.d(TAG, "{MSG_CLEAN_DATA_ALL}");
						// Code 34 forces the name refresh and clears the full-range scan list.
						// Code 35 clears only the list.
						nki_update_target_dev_name(true);
						mNkiScanItemData_FullRange.clear();
						break;

					case 35:
						Log.d(TAG, "{MSG_CLEAN_SCAN_LIST}");
						mNkiScanItemData_FullRange.clear();
						break;

					case 22:
						Log.d(TAG, "{MSG_SCREEN_OFF}");

						// release wakelock_max_light_on
						mWakeLock_LightOn.release();
						// Releases the light-on wake lock when the screen-off message arrives.
						break;

					case 21:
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

								startActivityForResult(intent, 3); //数据回传 WakeupAndUnlockActivity resultCode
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
					// progress bars: 51..53 setup, 54..56 history
					case 51:
						// VISIBLE shows the bar. INVISIBLE hides it but keeps its layout space,
						// and GONE also removes the space. Codes 51 to 53 and 54 to 56 apply these
						// three states to the setup and history bars.
						mProgressBar_Setup.setVisibility(View.VISIBLE);
						break;
					case 52:
						mProgressBar_Setup.setVisibility(View.INVISIBLE);
						break;
					case 53:
						mProgressBar_Setup.setVisibility(View.GONE);
						break;
					case 54:
						mProgressBar_History_Data.setVisibility(View.VISIBLE);
						break;
					case 55:
						mProgressBar_History_Data.setVisibility(View.INVISIBLE);
						break;
					case 56:
						mProgressBar_History_Data.setVisibility(View.GONE);
						break;
					// Codes 57 to 59 are accepted and ignored.
					case 57:
					case 58:
					case 59:
						break;

					case 310:
						// devices list update
						update_UI_Page_Devices();
						break;

					case 100:
					{
						Log.d(TAG, "{MSG_BACKUP_OK}");

						String dialog_msg = MainActivity.this.getResources().getString(R.string.text_settings_backup_completed);
						String dialog_title = MainActivity.this.getResources().getString(R.string.text_settings_backup_status);

						MessagePromptDialog(dialog_title, dialog_msg, false);
						break;
					}

					case 200:
					{
						Log.d(TAG, "{MSG_RESTORE_OK}");

						String dialog_msg = MainActivity.this.getResources().getString(R.string.text_settings_restore_completed);
						String dialog_title = MainActivity.this.getResources().getString(R.string.text_settings_restore_status);

						MessagePromptDialog(dialog_title, dialog_msg, true);
						break;
					}

					case 301:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_DEFAULT}");
						// Code 301 replaces the in-memory table with a new default one before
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

					case 300:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_SAVE}");


						try {
							nki_Save_DevicesTable_To_File();
						} catch (Exception e) {
							e.printStackTrace();
						}

						break;

					case 302:
						Log.d(TAG, "{MSG_SYS_DEVICES_TABLE_FILE_SAVE_AND_BACK}");
						// Code 302 asks for a save (300) and a list refresh (310) and then shows
						// page 5.
						sendProcessMessage(300);
						sendProcessMessage(310);
						nki_Change_Layout_View(5);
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
			// Runs in finally, so code 300 saves the table to file whether or not loading
			// succeeded.
			sendProcessMessage(300);
		}

		// The App Indexing client is only built here. No connect call is made in this method.
		client = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
	}

}
