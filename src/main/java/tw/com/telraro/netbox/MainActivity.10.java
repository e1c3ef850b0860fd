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
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Most state lives in plain fields shared between the layout-building methods and the dialog
 * callbacks, all of which run on the UI thread.
 */
public class MainActivity extends AppCompatActivity {

    private final static String TAG = MainActivity.class.getSimpleName();

    // Declare all Views (Buttons, EditTexts ...).
    // For Admin and User.
    private Button mButton_setup_Users, mButton_setup_History, mButton_setup_confirm;
    /**
     * The door delay text must always hold an integer, because update_UI_Page_Setup parses it with
     * Integer.parseInt and has no fallback.
     */
    private EditText mEditText_setup_DeviceName, mEditText_setup_DoorDelay;
    /**
     * update_UI_Page_Setup reads these three in order and takes the first checked one; if none is
     * checked, the lock type row shows empty text.
     */
    private RadioButton mRadioButton_setup_lock_type_by_delay, mRadioButton_setup_lock_type_always_open, mRadioButton_setup_lock_type_always_closed;
    /**
     * Read as enable/disable when the setup list is built, and updated from the matching dialogs.
     */
    private Switch mSwitch_setup_DoorSensor, mSwitch_setup_IrSensor;

    // For Setup and User Edit lists.
    private SimpleAdapter mListAdapter_Setup, mListAdapter_Users_Edit;
    /**
     * Every map holds exactly two keys, "title" and "text"; a map's index in its list is the
     * position that the select handlers act on.
     */
    private List<HashMap<String, String>> mList_HashMap_Setup, mList_HashMap_Users_Edit;    // For Setup and User Edit, use Map to adapt ListView.

    // For ListView.
    private RelativeLayout mRelativeLayout_Setup;
    /**
     * Adapter over mDevicesItemsArrayList, which update_UI_Page_Devices rebuilds in full from the
     * scan data.
     */
    private DevicesListAdapter mDevicesListAdapter;
    private ArrayList<DevicesItem> mDevicesItemsArrayList;
    private UsersListAdapter mUsersListAdapter;
    private ArrayList<UsersItem> mUsersItems;
    /**
     * nki_Initial_History_Data only clears this list.
     */
    private ArrayList<HistoryItem> mHistoryItemArrayList;

    // For BLE use.
    private boolean isNeedConnect;
    /**
     * Cleared on every admin entry, so the config from an earlier device is never treated as the
     * latest.
     */
    private boolean isAdminConfig_Latest;
    /**
     * Reset to "" on admin entry before get_FW_Version is called.
     */
    private String mDevice_FW_Version;
    private NKI_Device_Settings mDevice_Settings;
    /**
     * Read through size() and scanItems; its entry count is what nki_Check_BLE_Device_Exist
     * reports on.
     */
    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;
    /**
     * Set to true only after the forced disconnect has run on a non-null service.
     */
    private boolean mPeriodScanFlag;
    /**
     * Set to true only at the end of a successful Admin_Control pass.
     */
    private boolean mPeriodKeepAdminMode;
    /**
     * Admin_Control does nothing while this item's dev_addr equals "".
     */
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;
    /**
     * Looked up by address with check_device_exist_by_addr; a negative index means no stored
     * record.
     */
    private NKI_E1K_DEVICES_DATA mNkiDevices_data;


    /**
     * Static, so every instance of this activity shares it; the delayed disconnect checks it for
     * null before use.
     */
    private static RBLService mBluetoothLeService;

    // Admin Layout.
    private void Admin_Control() {

        // Guard: with an empty address, no layout change, state reset or device request takes
        // place.
        if (!mNkiScanItem_CurrentSelected.dev_addr.equals("")) {
            nki_Change_Layout_View(1);
            // Cached settings and the firmware string are cleared before any new request, so the
            // setup page cannot show values from the previous device.
            isAdminConfig_Latest = false;
            mDevice_Settings.clear();
            mDevice_FW_Version = "";
            sendProcessMessage(51);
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

    /**
     * Must be set before update_UI_Page_User_Edit or process_UI_Page_User_Edit_Select runs,
     * because both dereference it without a null check.
     */
    private NKI_Users_Item mUsers_Edit_Curr_Item;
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
        hashMap.put("text", mUsers_Edit_Curr_Item.limit.code_unlock == 1 ? getResources().getString(R.string.text_settings_common_enable) : getResources().getString(R.string.text_settings_common_disable));
        mList_HashMap_Users_Edit.add(hashMap);

        hashMap = new HashMap<>();
        hashMap.put("title", getResources().getString(R.string.text_settings_users_manage_edit_access_control));
        String control_info = "";
        // Limit types 1, 2 and 3 get extra detail; any other type shows only its name from
        // nki_Convert_Limit_Type_To_String.
        if (mUsers_Edit_Curr_Item.limit.type == 1) {
            // Type 1 shows the type name, a newline, then a start ~ end date-time range.
            control_info = String.format(Locale.US, "%s \n  %s ~ %s",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type),
                    NKI_Users_Item.Convert_Limit_Date_Time(mUsers_Edit_Curr_Item.limit.start),
                    NKI_Users_Item.Convert_Limit_Date_Time(mUsers_Edit_Curr_Item.limit.end));
        } else if (mUsers_Edit_Curr_Item.limit.type == 3) {
            // Type 3 shows the weekly pattern on its own line and then a daily start ~ end time
            // range.
            control_info = String.format(Locale.US, "%s \n  %s \n  %s ~ %s",
                    nki_Convert_Limit_Type_To_String(mUsers_Edit_Curr_Item.limit.type),
                    NKI_Users_Item.Convert_Limit_Weekly(mUsers_Edit_Curr_Item.limit.weekly),
                    NKI_Users_Item.Convert_Limit_Time(mUsers_Edit_Curr_Item.limit.start),
                    NKI_Users_Item.Convert_Limit_Time(mUsers_Edit_Curr_Item.limit.end));
        } else if (mUsers_Edit_Curr_Item.limit.type == 2) {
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

}
