/*
 * Edits one user's access-control limit and watches two downloads, the user list and the history
 * records, through dialogs. The edit dialog loads mUsers_Edit_Curr_Item into a type spinner, date
 * and time fields, weekday check boxes and a count field, and the listeners write each change back
 * into that same item. Confirm then passes the item's id and limit to the set_E1K_Users_AC_* call
 * for the chosen type and refreshes the list and the edit page. Each loader starts a background
 * thread that polls the number of pieces still outstanding every 200 ms, turns it into a progress
 * value, and stops when the bar is full or a cancel flag is set.
 */
package tw.com.telraro.netbox;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import java.util.Calendar;
import java.util.Locale;

public class MainActivity extends AppCompatActivity {

    private static final String TAG;
    /**
     * Tracks the history download; History_Dialog_Save reads its data_Need_Received count and its
     * isCancel flag.
     */
    private NKI_E1K_HISTORY_DATA mE1K_HISTORY_Data;
    /**
     * Tracks the user-list download; Users_List_Dialog_Loading polls its data_Need_Received count
     * and resets isCancel before starting.
     */
    private NKI_E1K_USERS_DATA mE1K_USERS_Data;
    /**
     * Set to true by the user-list polling thread once the progress bar reaches its maximum;
     * nothing in this class clears it.
     */
    private boolean mNkiUser_ArrayList_isCompleted;
    /**
     * Passed as the parent when inflating the access-control dialog layout so layout parameters
     * resolve, with attachToRoot false so the view goes into the dialog instead.
     */
    private RelativeLayout mRelativeLayout_Users_Edit;

    // Users => Edit ( UI Area)
    private NKI_Users_Item mUsers_Edit_Curr_Item;
    /**
     * Clicked programmatically when the user-list loading dialog is cancelled, so cancelling
     * behaves as if the user pressed back on the users page.
     */
    private ImageButton mImageButton_users_back;
    /**
     * Notified after an access-control change is confirmed so list rows that show the edited item
     * redraw.
     */
    private UsersListAdapter mUsersListAdapter;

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
        // handlers change the stored limit as soon as they run, even if the dialog is later
        // cancelled.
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
                        edit_temp.limit.type = 0;
                        break;
                    case 1:
                        ll_period.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = 1;
                        break;
                    case 2:
                        ll_times.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = 2;
                        break;
                    case 3:
                        ll_weekly.setVisibility(View.VISIBLE);
                        edit_temp.limit.type = 3;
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
                            case 0:
                                set_E1K_Users_AC_NA(id_array);
                                msg = "Unlimited";
                                break;
                            case 1:
                                set_E1K_Users_AC_Period(id_array, edit_temp.limit.start, edit_temp.limit.end);
                                msg = "Period";
                                break;
                            case 2:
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
                            case 3:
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
        progressDialog.setMax(100);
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
                        progressDialog.setProgress((25 - mE1K_USERS_Data.data_Need_Received.size()) * 4);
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
        progressDialog.setMax(2016);
        progressDialog.setMessage("Loading...");
        progressDialog.setTitle("Download " + getResources().getString(R.string.text_settings_history));
        // Unlike the user-list dialog this one can be closed with back; closing it does not stop
        // the polling thread, which ends only on a full bar, isCancel or an exception.
        progressDialog.setCancelable(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setProgressNumberFormat("%1d / %2d");

        // Reset so that a cancel from an earlier history download does not end this one
        // immediately.
        mE1K_HISTORY_Data.isCancel = false;

        progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.text_settings_common_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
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
                        progressDialog.setProgress((288 - mE1K_HISTORY_Data.data_Need_Received.size()) * 7);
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
}
