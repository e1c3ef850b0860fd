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
package tw.com.telraro.netbox;

import android.Manifest;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;

public class MainActivity extends AppCompatActivity
{

    /**
     * Tag passed to every Log call in this class.
     */
    private final static String TAG;

    /*                view          */
    private RelativeLayout mRelativeLayout_Main, mRelativeLayout_Devices;
    /**
     * MessagePromptDialog performs a click on this button when its disconnect_flag is set, so that
     * button's own listener does the work.
     */
    private ImageButton mImageButton_setup_back;
    /*                Dialog        */
    private AlertDialog mAlertDialog;

    /*          Dialog Manual Select Device                */
    /*                                                     */
    private ListView mListView_Devices_ManualSelect_Data;
    /**
     * Adapter and backing list for the manual-select dialog; the list is rebuilt each time the
     * dialog opens, with the AUTO entry always at index 0.
     */
    private DevicesManual_Select_ListAdapter mDevices_ManualSelect_ListAdapter;
    private ArrayList<DevicesItem> mDevices_ManualSelect_ItemsArrayList;
    /*                                                     */
    private boolean isClicked_auto;
    /*                                                     */
    private NKI_Scan_Item mNkiScanItem_ManualSelected;

    /*          Users                                   */
    private ArrayList<UsersItem> mUsersItems;

    /*          Auto Mode Process                       */
    private boolean mPeriodScanStarted;
    /**
     * Polled every second by the queue thread: while true, a scan is started if no auto device is
     * chosen; while false, nkiAutoIdQueue is emptied on each pass.
     */
    private boolean mPeriodUnLockFlag;
    /**
     * An empty dev_addr means no auto device is chosen yet; nki_auto_id_queue_process replaces
     * this object with the dequeued device.
     */
    private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
    /*                                                  */
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;

    /* BLE Scanner */
    private BluetoothLeScanner mLEScanner;
    /**
     * Settings and filters given to startScan; mScanCallback must be the same object for startScan
     * and stopScan so the right scan is stopped.
     */
    private ScanSettings mLEScanSettings;
    private List<ScanFilter> mLEScanFilters;
    private final ScanCallback mScanCallback;

    /**
     * Per-device table (enrolled flag, expected RSSI level, CRC, bundle id) that the dialogs edit
     * and that is written to NET_BOX.dev as one serialized object.
     */
    private NKI_E1K_DEVICES_DATA mNkiDevices_data;
    private NKI_Auto_ID_Queue nkiAutoIdQueue;
    /**
     * Source of the devices offered in the manual-select dialog; each item supplies name, address,
     * rssi and alive_cnt.
     */
    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;

    // App Indexing API client
    private GoogleApiClient client;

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

                sendProcessMessage(302);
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
                // Dismissed before UsersEnrollDialog runs, because that call may reassign
                // mAlertDialog and this dialog would then no longer be reachable through it.
                mAlertDialog.dismiss();
                UsersEnrollDialog();
            }
        });

        Button mButton_adjust_range = (Button) promptView.findViewById(R.id.dialog_button_devices_select_adjust_range);
        mButton_adjust_range.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Same order as the enrol button: this dialog closes first, then
                // DevicesSettingDetectRangeDialog opens and stores its own dialog in mAlertDialog.
                mAlertDialog.dismiss();
                DevicesSettingDetectRangeDialog();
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
                catch (FileNotFoundException e)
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
                    mObjectInputStream.close();
                    mFileInputStream.close();
                }
                catch (IOException e)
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

        sendProcessMessage(300);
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
            case 0:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_na);
                break;
            case 1:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_period);
                break;
            case 2:
                ret =  this.getResources().getString(R.string.text_settings_users_manage_edit_access_control_dialog_type_times);
                break;
            case 3:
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
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            }
        }
    }

    private void requestExternalStoragePermission()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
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
