/*
 * Runs the phone side of a BLE door-lock controller. A background loop wakes every 300 ms and
 * decides from shared flags whether to scan, connect, or repeat one-time and keep-open unlock
 * requests. Admin commands are encoded as little-endian byte buffers and added with nki_queue_add,
 * and a second thread drains that queue every 100 ms. Replies are parsed into the setup page, the
 * history list and the settings holders. Outstanding reads are tracked as integer keys in
 * data_Need_Received sets until their reply arrives. The loops and UI code share plain fields, and
 * only the scan item list is guarded, by mPeriodScanLock.
 */
package tw.com.telraro.netbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Switch;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class MainActivity extends AppCompatActivity {

	private static final String TAG = MainActivity.class.getSimpleName();

	private NKI_E1K_DB_DATA mE1K_DB_Data;
	private NKI_E1K_HISTORY_DATA mE1K_HISTORY_Data;
	private NKI_E1K_USERS_DATA mE1K_USERS_Data;
	private NKI_Device_Settings mDevice_Settings;

	/**
	 * Raw BLE MAC bytes of this phone, passed to admin enrollment and admin identification.
	 */
	byte[] mSYS_BLE_MAC_Address_RAW;

	private static BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mLEScanner;
	private static RBLService mBluetoothLeService;

	private boolean mIsBackGround_Mode;

	private boolean isBLE_Connected;
	/**
	 * Set by commands that need a link, such as the date-time sync. The scan loop then stops
	 * scanning and keeps trying to connect until isBLE_Connected becomes true, which clears it.
	 */
	private boolean isNeedConnect;
	private boolean isBLE_Service_Ready = false;
	private boolean isAdminConfig_Latest;

	///////////////////////////////////////////////////////
	// == Connect / Unlock retry related ================
	///////////////////////////////////////////////////////
	private int TryConnectBLE_Retry_Cnt;
	private int ManualMode_Trigger;
	private int ManualMode_Retry_Cnt;
	private int Manual_KeepOpen_Trigger;
	private int Manual_KeepOpen_Retry_Cnt;

	///////////////////////////////////////////////////////
	// == Scan related ==================================
	///////////////////////////////////////////////////////
	private boolean mPeriodScanFlag;    // for period BLE Scanning.
	private boolean mPeriodScanStarted;
	private boolean mPeriodKeepAdminMode;
	/**
	 * While above zero, the loop counts this down once per started-scan cycle. At zero or below,
	 * the full-range scan list is cleared on every cycle.
	 */
	int mPeriodScanRefreshCnt; // refresh BLE UUID List
	private boolean mPeriodUnLockFlag; // for period UnLock.
	/**
	 * Shared with the scanning procedure that fills mNkiScanItemData_FullRange. The loop only uses
	 * tryLock, so a busy scanner makes it skip that cycle's aging pass instead of blocking.
	 */
	private final Lock mPeriodScanLock = new ReentrantLock();

	///////////////////////////////////////////////////////
	// == Setup page widgets ============================
	///////////////////////////////////////////////////////
	private ListView mListView_Setup;
	private EditText mEditText_setup_DoorDelay;
	private EditText mEditText_setup_Adm_Enroll_Key;
	private Switch mSwitch_setup_DoorSensor;
	private Switch mSwitch_setup_IrSensor;
	private RadioButton mRadioButton_setup_lock_type_by_delay;
	private RadioButton mRadioButton_setup_lock_type_always_open;
	private RadioButton mRadioButton_setup_lock_type_always_closed;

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
										mNkiScanItemData_FullRange.clear();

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

										sendProcessMessage(310);   // scan items updated
									} finally {
										mPeriodScanLock.unlock();
									}
								}

								if ( nki_Check_BLE_Device_Exist() == true) {
									sendProcessMessage(5);   // BLE device found
								}else{
									sendProcessMessage(0);   // BLE device not found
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
							if (nki_Get_Current_Layout_View() == 0 || nki_Get_Current_Layout_View() == 5) {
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

	private NKI_Scan_Items_Data mNkiScanItemData_FullRange = new NKI_Scan_Items_Data();
	private NKI_Scan_Item mNkiScanItem_CurrentSelected = new NKI_Scan_Item();
	private NKI_Scan_Item mNkiScanItem_AutoModeSelected = new NKI_Scan_Item();
	private NKI_Scan_Item mNkiScanItem_ManualSelected = new NKI_Scan_Item();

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
		sendProcessMessage(52);   // admin config renewed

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
				lock_type == 0 ? true : false);
		mRadioButton_setup_lock_type_always_open.setChecked(
				lock_type == 1 ? true : false);
		mRadioButton_setup_lock_type_always_closed.setChecked(
				lock_type == 2 ? true : false);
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
	private RelativeLayout mRelativeLayout_Main;
	private RelativeLayout mRelativeLayout_Setup;
	private RelativeLayout mRelativeLayout_History;
	private RelativeLayout mRelativeLayout_Users;
	private RelativeLayout mRelativeLayout_Users_Edit;
	private RelativeLayout mRelativeLayout_Devices;

	private AlertDialog mUsersEnrollDialog;
	private AlertDialog mAlertDialog;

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
			case 0:     // main
				mRelativeLayout_Main.setVisibility(View.VISIBLE);
				// Returning to the main page ends admin keep mode, which lets the scan loop enable
				// scanning again.
				mPeriodKeepAdminMode = false;
				break;

			case 1:     // setup
				mRelativeLayout_Setup.setVisibility(View.VISIBLE);
				// The setup list stays hidden until a config reply has set isAdminConfig_Latest,
				// so old values are not shown while a fetch is running.
				if( isAdminConfig_Latest == true ) {
					sendProcessMessage(53);   // setup ready
					mListView_Setup.setVisibility(View.VISIBLE);
				}else{
					sendProcessMessage(51);   // setup getting
					mListView_Setup.setVisibility(View.GONE);   // Hidden list view when getting
				}
				break;

			case 2:     // users
				mRelativeLayout_Users.setVisibility(View.VISIBLE);
				break;

			case 3:     // history
				mRelativeLayout_History.setVisibility(View.VISIBLE);
				break;

			case 4:     // user edit
				mRelativeLayout_Users_Edit.setVisibility(View.VISIBLE);
				break;

			case 5:     // devices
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
			return 0;

		} else if (mRelativeLayout_Setup.getVisibility() == View.VISIBLE) {
			return 1;

		} else if (mRelativeLayout_Users.getVisibility() == View.VISIBLE) {
			return 2;

		} else if (mRelativeLayout_History.getVisibility() == View.VISIBLE) {
			return 3;

		} else if (mRelativeLayout_Users_Edit.getVisibility() == View.VISIBLE) {
			return 4;

		} else if (mRelativeLayout_Devices.getVisibility() == View.VISIBLE) {
			return 5;

		} else {
			return 99;
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  History List Codes - START
	///////////////////////////////
	private ArrayList<HistoryItem> mHistoryItemArrayList;
	private ArrayList<NKI_History_Item> mNkiHistory_ArrayList;
	private HistoryListAdapter mHistoryListAdapter;

	private void get_E1K_History_All() {
		sendProcessMessage(54);   // history updating
		mNkiHistory_ArrayList.clear();

		mE1K_HISTORY_Data.clear_all_flags();

		// Requests 288 ranges of 7 records each, 2016 record slots in all. Each range is marked
		// pending before its request is queued.
		for( int i=0; i < 288; i++) {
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
		sendProcessMessage(56);   // history updated

		ptr=2;
		// Each record is 20 bytes: year (2, low byte first), month, day, hour, minute, second (1
		// each), phone name (12), OS type (1). Seven records plus the 2-byte header need 142
		// bytes.
		for( i=0; i < 7; i++) {
			// Phone name, ASCII 12 Bytes.
			byte[] phone_name = new byte[12];
			Arrays.fill(phone_name, (byte) 0);

			// For example, range 3 with i = 2 gives record number 23.
			int h_no = 7 * range + i;   // 7 records per range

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
					(int)year, (byte)month, (byte)day, (byte)hour, (byte)minute, (byte)second );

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
	private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;
	private void get_E1K_Users_All() {
		sendProcessMessage(57);   // getting user list

		mNkiUser_ArrayList.clear();

		mE1K_USERS_Data.clear_all_flags();
		int i = 0;
		// Requests 25 user ranges. Each range is queued and then recorded as pending in both the
		// users data and the DB data sets.
		for(i=0; i < 25; i++) {
			get_E1K_Users_By_Range(i);

			mE1K_USERS_Data.data_Need_Received.add( Integer.valueOf(i) );
			mE1K_DB_Data.data_Need_Received.add( Integer.valueOf(i) );
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	//  User List Codes - END
	///////////////////////////////
}
