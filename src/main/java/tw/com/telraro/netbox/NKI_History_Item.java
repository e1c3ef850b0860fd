/*
 * Holds one door history record, with how it was opened, a nickname and the time. It also maps the
 * open type byte codes to display text and to an icon id. The codes fall into groups: plain opens
 * from 1 to 4, kept open modes from 17 to 19, and tamper alarms at 48 and 49.
 */
package tw.com.telraro.netbox;

import java.util.Calendar;

/**
 * holder class for one history record.
 */
class NKI_History_Item {

    static final byte OPEN_TYPE_NA = 0;
    static final byte OPEN_TYPE_ANDROID = 1;
    static final byte OPEN_TYPE_IOS = 2;
    static final byte OPEN_TYPE_KEYPAD = 3;
    static final byte OPEN_TYPE_TAG = 4;

    /**
     * Kept-open variants sit 16 above the plain Android, iOS and keypad codes.
     */
    static final byte OPEN_TYPE_KEEP_ANDROID = 17;
    static final byte OPEN_TYPE_KEEP_IOS = 18;
    static final byte OPEN_TYPE_KEEP_KEYPAD = 19;

    /**
     * Tamper alarm codes, matching the rear and front tamper sensors.
     */
    static final byte OPEN_TYPE_IR_ALARM = 48;
    static final byte OPEN_TYPE_FRONT_ALARM = 49;


    /**
     * Stored as an int while both converters below take a byte, so callers narrow it.
     */
    int os_type;

    String nick;
    Calendar calendar;

    NKI_History_Item(int os_type, String nick, Calendar calendar) {
        this.os_type = os_type;
        this.nick = nick;
        this.calendar = calendar;
    }


    //return the open type of the current item
    int getOS() {
        return os_type;
    }

    //return the nick of the current item
    String getNick() {
        return nick;
    }

    Calendar getCalendar() {
        return calendar;
    }

    /**
     * Any code not listed, including a negative byte, becomes "??".
     */
    static String Convert_OS_Type_To_String(byte os_type){

        String temp_str;

        switch (os_type){
            case OPEN_TYPE_NA:
                temp_str = "NA";
                break;
            case OPEN_TYPE_ANDROID:
                temp_str = "Android";
                break;
            case OPEN_TYPE_IOS:
                temp_str = "IOS";
                break;
            case OPEN_TYPE_KEYPAD:
                temp_str = "Keypad";
                break;
            case OPEN_TYPE_TAG:
                temp_str = "TAG";
                break;
            case OPEN_TYPE_KEEP_ANDROID:
                temp_str = "Keep-Android";
                break;
            case OPEN_TYPE_KEEP_IOS:
                temp_str = "Keep-IOS";
                break;
            case OPEN_TYPE_KEEP_KEYPAD:
                temp_str = "Keep-Keypad";
                break;
            case OPEN_TYPE_IR_ALARM:
                temp_str = "Tamper-Rear-Alarm";
                break;
            case OPEN_TYPE_FRONT_ALARM:
                temp_str = "Tamper-Front-Alarm";
                break;
            default:
                temp_str = "??";

        }

        return temp_str;

    }

    /**
     * KEEP codes, NA and unknown codes all fall through to the same last icon; both alarm codes
     * share one icon.
     */
    static int Get_OS_Type_Icon(byte os_type){

        int icon;

        if (os_type == OPEN_TYPE_KEYPAD)
            icon = R.drawable.netbox_05_unlock_key;
        else if (os_type == OPEN_TYPE_ANDROID)
            icon = R.drawable.netbox_05_unlock_android;
        else if (os_type == OPEN_TYPE_IOS)
            icon = R.drawable.netbox_05_unlock_ios;
        else if (os_type == OPEN_TYPE_TAG)
            icon = R.drawable.netbox_05_unlock_tag;
        else if ((os_type == OPEN_TYPE_IR_ALARM) || (os_type == OPEN_TYPE_FRONT_ALARM))
            icon = R.drawable.netbox_05_alarm;
        else
            icon = R.drawable.netbox_05_unlock_bt;

        return icon;
    }
}
