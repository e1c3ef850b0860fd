/*
 * Builds fixed-length little-endian byte payloads for user enrollment, access schedules, keypad
 * unlock, nicknames and tag management, and hands each one to nki_queue_add under an RBLService
 * characteristic UUID. Dialog code picks a device from mNkiScanItemData_FullRange into
 * mNkiScanItem_CurrentSelected, and the enroll dialog sends its payload and records the device.
 * The two nki_TryConnectBLE methods share isBLE_Connected, the selection fields, mPeriodScanFlag
 * and TryConnectBLE_Retry_Cnt to decide whether to connect or to rescan. Every payload builder
 * indexes its byte arrays directly, so callers must pass arrays of at least the lengths written.
 */
package tw.com.telraro.netbox;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;

    /**
     * Queued after the enroll write in set_E1K_Enroll, so it goes into the same queue as the
     * characteristic UUID strings.
     */
    private static String NKI_CMD_DO_DISCONNECT = "NKI_CMD_DO_DISCONNECT";
    /**
     * Static, so the one service reference is shared by every instance of this activity; both
     * connect methods call connect on it.
     */
    private static RBLService mBluetoothLeService;

    /**
     * Set to true by both enroll senders just before their payloads are queued.
     */
    private boolean isNeedConnect;
    private RelativeLayout mRelativeLayout_Setup;

    private boolean isBLE_Connected = false;

    /**
     * In nki_TryConnectBLE_Normal a connect is only attempted while this is zero; each attempt
     * adds one, so later calls skip connecting until the counter is set back to zero.
     */
    private int TryConnectBLE_Retry_Cnt = 0;

    /**
     * Holds the last argument given to nki_BLE_Scanner_Start: false when a connect follows, true
     * when nothing was found and a rescan is started.
     */
    private boolean mPeriodScanFlag = false;

    private AlertDialog mAlertDialog;

    private NKI_Scan_Item mNkiScanItem_CurrentSelected;
    private NKI_Scan_Item mNkiScanItem_ManualSelected;

    private NKI_Scan_Item mNkiScanItem_AutoModeSelected;
    private NKI_Scan_Items_Data mNkiScanItemData_FullRange;

    /**
     * Sent as the first six bytes of the user enroll payload, so it must hold at least six bytes.
     */
    byte[] mSYS_BLE_MAC_Address_RAW;

    /**
     * Kept in a field so the text watchers and the code after show() can reach its positive
     * button.
     */
    private AlertDialog mUsersEnrollDialog;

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

        for (int i = 0; i < 12; i++) {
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
        byte[] nickname_Byte_Array = nki_Convert_String_To_Byte_Buffer(user_item.nick.name, 12);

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
        byte operation = 0x02;
        byte[] mac_address = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        set_E1K_Users_Tag_Manage(operation, id, mac_address);
    }

    private void set_E1K_Users_Tag_Manage_Enroll(byte[] id) {

        Log.v(TAG, "id = [" + id + "]");

        byte operation = 0x01;
        byte[] mac_address = {0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
        set_E1K_Users_Tag_Manage(operation, id, mac_address);
    }

    private void set_E1K_Users_Tag_Manage_Cancel(byte[] id) {
        Log.v(TAG, "id = [" + id + "]");
        byte operation = 0x03;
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

                nki_Change_Layout_View(0);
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
                mNkiScanItem_CurrentSelected = mNkiScanItemData_FullRange.scanItems.get(which);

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

                mNkiScanItem_CurrentSelected = mNkiScanItemData_FullRange.scanItems.get(which);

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
                        sendProcessMessage(21);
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

}
