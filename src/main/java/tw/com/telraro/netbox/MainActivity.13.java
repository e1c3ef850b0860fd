package tw.com.telraro.netbox;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Queue;

public class MainActivity extends AppCompatActivity{
    private final static String TAG = MainActivity.class.getSimpleName();
    private RelativeLayout mRelativeLayout_Setup;

    // *** Models ***
    private NKI_E1K_DB_DATA mE1K_DB_Data;

    private String mDevice_FW_Version ;
    private Queue<NKI_Queue_Item> nki_queue;
    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    private ArrayList<NKI_History_Item> mNkiHistory_ArrayList;

    // *** E1K Members ***
    private NKI_Device_Settings mDevice_Settings;

    // *** Widget ***
    private SeekBar mRangeSeekBar;
    private TextView mTextView_range_value;
    private EditText mEditText_setup_DeviceName;
    private AlertDialog mAlertDialog;
    private Button mButton_setup_DeviceName;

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
                            sendProcessMessage(100);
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
                ois = new ObjectInputStream(fin);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            try {
                nki_e1k_db_data = (NKI_E1K_DB_DATA) ois.readObject();
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                ois.close();
                fin.close();
            } catch (IOException e) {
                e.printStackTrace();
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

        // Reset all users before restoring :
        set_E1K_Users_Manage_ResetAll();

        boolean door_sensor_opt = mE1K_DB_DATA_Restore.device_Settings.door_sensor_opt;
        byte use_count = (byte)mE1K_DB_DATA_Restore.device_Settings.lock_type;
        int wait_time  = mE1K_DB_DATA_Restore.device_Settings.delay_secs;
        int  admin_key = mE1K_DB_DATA_Restore.device_Settings.adm_enroll_key;
        byte status    = (byte)mE1K_DB_DATA_Restore.device_Settings.tamper_sensor_opt;

        set_E1K_Config(door_sensor_opt, use_count, wait_time, admin_key, status);

        for(NKI_Users_Item nki_users_item : mE1K_DB_DATA_Restore.users_items) {

            byte[] mac      = hexStringToByteArray(nki_users_item.info.mac.replaceAll(":", ""));
            byte[] password = nki_Convert_String_To_Byte_Buffer(nki_users_item.info.password, 6);
            byte[] id       = nki_Convert_String_To_Byte_Buffer(nki_users_item.info.id, 6);
            byte[] nikc     = nki_Convert_String_To_Byte_Buffer(nki_users_item.nick.name, 12);
            byte[] tag_mac  = hexStringToByteArray(nki_users_item.tag.mac.replaceAll(":", ""));

            if( nki_users_item.info.id.trim().equals("ADMIN.") ){
                //Set Admin Info
                set_E1K_Users_Manage((byte) 1, mac, password, id);
                set_E1K_Users_Nick_Name(id, nikc);
                set_E1K_Users_Tag_Manage((byte) 0, id, tag_mac);
            } else {
                set_E1K_Users_Manage((byte) 0, mac, password, id);

                // Access limit type: 0 = none, 1 = period, 2 = times, 3 = weekly
                switch (nki_users_item.limit.type){
                    case 0:
                        set_E1K_Users_AC_NA(id);
                        break;
                    case 1:
                        set_E1K_Users_AC_Period(id, nki_users_item.limit.start, nki_users_item.limit.end);
                        break;
                    case 2:
                        set_E1K_Users_AC_Time(id, nki_users_item.limit.times);
                        break;
                    case 3:
                        set_E1K_Users_AC_Weekly(id, nki_users_item.limit.weekly, nki_users_item.limit.start, nki_users_item.limit.end);
                        break;
                }

                set_E1K_Users_Nick_Name(id, nikc);
                set_E1K_Users_Tag_Manage((byte) 0, id, tag_mac);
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
                            sendProcessMessage(200);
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
        byte[] tmp_buf = new byte[16];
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
        int name_maxlen = 16;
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
                if (size > 16 ) {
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
}
