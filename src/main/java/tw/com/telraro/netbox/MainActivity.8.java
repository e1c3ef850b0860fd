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
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    private static final String TAG;
    /**
     * Holds the most recent delete dialog shown by either delete method.
     */
    private AlertDialog mAlertDialog;
    private ImageButton mImageButton_users_edit_back;
    private RelativeLayout mRelativeLayout_Setup;
    private RelativeLayout mRelativeLayout_Users_Edit;
    /**
     * The user being edited; UsersDeleteDialog reads its info.id and nick.name, so it must be set
     * before that dialog opens.
     */
    private NKI_Users_Item mUsers_Edit_Curr_Item;
    private NKI_E1K_DB_DATA mE1K_DB_Data;
    private NKI_E1K_USERS_DATA mE1K_USERS_Data;
    /**
     * Position of mUsers_Edit_Curr_Item in mNkiUser_ArrayList; UsersDeleteDialog removes by this
     * index, so it must still match the list when Delete is pressed.
     */
    private int mUsers_Edit_Curr_Item_idx;
    /**
     * Users shown on the list page; parsed device records and locally added users are both
     * appended here.
     */
    private ArrayList<NKI_Users_Item> mNkiUser_ArrayList;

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
            byte[] bytes = Arrays.copyOfRange(buffer, idx, idx + 12);
            strNick = new String(bytes, Charset.forName("UTF-8"));

            idx += 12;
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
            sendProcessMessage(59);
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
                    set_E1K_Users_Manage((byte) 0, mac, password, name);

                    // The local item stores the trimmed texts with an empty MAC, while the frame
                    // sent to the device was built from the untrimmed texts.
                    NKI_Users_Item item = new NKI_Users_Item("",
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
                        mNkiUser_ArrayList.remove(i);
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
        set_E1K_Users_Manage((byte) 2, mac, password, name);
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
        set_E1K_Users_Manage((byte) 1, mac, password, name);
    }

    /**
     * Type 33 with a zero MAC and space-filled password and name; no user is selected, unlike the
     * other types.
     */
    private void set_E1K_Users_Manage_ResetAll() {

        byte[] mac = new byte[]{0, 0, 0, 0, 0, 0};
        byte[] password = new byte[]{32, 32, 32, 32, 32, 32};
        byte[] name = new byte[]{32, 32, 32, 32, 32, 32};
        set_E1K_Users_Manage((byte) 33, mac, password, name);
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
}
