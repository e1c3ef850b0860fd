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
package tw.com.telraro.netbox;

import android.content.DialogInterface;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {
    /**
     * Log tag used by the enrollment timer and by the buffer parser for their verbose messages.
     */
    private static final String TAG;

    /**
     * MAC parsed from the latest device buffer, as six uppercase hex pairs joined by colons. The
     * enrollment timer copies it into the current user when it sees status 5.
     */
    private String mTagManage_MAC_STR;
    /**
     * Status byte from the latest device buffer. The parser writes it; the enrollment timer and
     * the Enroll and Delete buttons read it and reset it to 0. The timer treats 3, 4 and 5 as
     * ending states and keeps polling on every other value.
     */
    private byte mTagManage_Status;

    /**
     * Passed as the root when admin key dialogs are inflated, with attachToRoot false, so the
     * dialog view gets this layout's parameters without being added to it.
     */
    private RelativeLayout mRelativeLayout_Setup;
    /**
     * Root for inflating every user-edit dialog, again without attaching the inflated view.
     */
    private RelativeLayout mRelativeLayout_Users_Edit;

    /**
     * User being edited. Every Users_Edit_Dialog_ method reads its start values from this object
     * and writes confirmed values back into it in place, so it must be set before any of them
     * runs.
     */
    private NKI_Users_Item mUsers_Edit_Curr_Item;

    /**
     * Last dialog shown by the name, nick, keypad and tag dialogs. The tag timer and its delayed
     * runnables dismiss whatever this field holds when they fire.
     */
    private AlertDialog mAlertDialog;
    
    /**
     * Setup confirm button; the admin key dialog triggers its click listener in code after writing
     * the new key.
     */
    private Button mButton_setup_confirm;

    /**
     * Admin enroll key as text. It is parsed with Integer.decode, so it must be decimal, 0x or #
     * hex, or octal with a leading 0; empty or other text throws NumberFormatException when the
     * dialog opens.
     */
    private EditText mEditText_setup_Adm_Enroll_Key;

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
     * text is written into the item before the duplicate check, so when a duplicate is found the
     * item keeps the new text while the update call and the refreshes are skipped and a message
     * dialog appears instead.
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
                        mUsers_Edit_Curr_Item.info.password = password.getText().toString();

                        // When nki_Check_User_Duplicate_By_Password returns true, only the message
                        // dialog is shown; the false flag is passed straight to
                        // MessagePromptDialog.
                        if (nki_Check_User_Duplicate_By_Password(password.getText().toString())) {
                            MessagePromptDialog(
                                    getResources().getString(R.string.text_settings_users_manage_edit_status_title),
                                    getResources().getString(R.string.text_settings_users_manage_edit_status_duplication_password),
                                    false
                            );
                        } else {
                            // On success the edit page is refreshed, the item is sent, and then
                            // the list page is refreshed so it shows the change.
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
                if (str_bytes > 12) {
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
        tmp_switch.setChecked(mUsers_Edit_Curr_Item.limit.code_unlock == 1);

        mAlertDialogBuilder.setPositiveButton(getResources().getString(R.string.text_settings_common_confirm),
            new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // The id is turned into a six-byte buffer by
                    // nki_Convert_String_To_Byte_Buffer, the same length the tag dialog uses.
                    byte[] tmp_id_buf = nki_Convert_String_To_Byte_Buffer(mUsers_Edit_Curr_Item.info.id, 6);

                    // The value is set on the item before it is sent, so the call at 331 reads the
                    // new state.
                    mUsers_Edit_Curr_Item.Set_Limit_Code_Unlock((byte) (tmp_switch.isChecked() ? 1 : 0));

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

                // Statuses 3, 4 and 5 end the request; any other status keeps polling the device
                switch(mTagManage_Status) {
                    // Statuses 0 and 1 are cleared and a new status request is sent. The reply
                    // reaches mTagManage_Status through the parser, and a later tick reads it.
                    case 0:
                    case 1: {
                        mTagManage_Status = 0;
                        get_E1K_Users_Tag_Manage_Status();
                        break;
                    }

                    // Shows a timeout text in place of the progress bar and closes the dialog one
                    // second later. The status is reset, so ticks before the dismissal poll again.
                    case 3: {
                        tmp_textView.setText("TIMEOUT!!");

                        temp_Show_ProgressBar(false);

                        // Handler() binds to the current thread's looper, which is where the timer
                        // delivers its ticks.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                mAlertDialog.dismiss();
                            }
                        }, 1000);

                        mTagManage_Status = 0;
                        break;
                    }

                    // Closes the dialog at once, with no text change. The dismiss listener at 503
                    // then cancels the timer.
                    case 4: {
                        mAlertDialog.dismiss();
                        mTagManage_Status = 0;
                        break;
                    }

                    case 5: {
                        // The parsed MAC is copied into the item, shown in the dialog and
                        // reflected on the edit page; no send call is made here.
                        mUsers_Edit_Curr_Item.tag.mac = mTagManage_MAC_STR;

                        tmp_textView.setText(mTagManage_MAC_STR);

                        Log.v(TAG, "E1K_TAG_MANAGE_STATUS_SUCCESS: mTagManage_MAC_STR = " + mTagManage_MAC_STR);

                        update_UI_Page_User_Edit();

                        mTagManage_Status = 0;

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

                mTagManage_Status = 0;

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

                mTagManage_Status = 0;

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
}
