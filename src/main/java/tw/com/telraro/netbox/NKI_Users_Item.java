/*
 * Holds one user's record in four nested parts: identity (MAC, password, ID), an access-control
 * limit, a nickname and a tag MAC, plus static helpers that turn limit values into display text.
 * The three-argument constructor fills in defaults: the nickname starts as the ID, the tag starts
 * as the MAC, and the limit starts with keypad unlock enabled, no limit type and both dates at the
 * moment of creation. The setters change fields of the nested objects the constructors created
 * rather than replacing those objects. The converters are static and read no instance state.
 */
package tw.com.telraro.netbox;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Locale;

public class NKI_Users_Item implements Serializable
{
    public static final int         E1K_ADM_USERS_LIST_ARRAY_MAX = 4;
    public static final int         E1K_ADM_USERS_RANGE_MAX = 25;
    /**
     * Four list arrays of 25 entries each gives a total of 100 users.
     */
    public static final int         E1K_ADM_USERS_TOTAL = (E1K_ADM_USERS_LIST_ARRAY_MAX * E1K_ADM_USERS_RANGE_MAX);

    // Access-Control
    public static final byte        LIMIT_TYPE_NA = 0x00;
    /**
     * Limit type codes; Convert_Limit_Type_To_String shows NA as "Permanent".
     */
    public static final byte        LIMIT_TYPE_PERIOD = 0x01;
    public static final byte        LIMIT_TYPE_TIMES = 0x02;
    public static final byte        LIMIT_TYPE_WEEKLY = 0x03;

    public static final byte        CODE_UNLOCK_DISABLE = 0x00;
    public static final byte        CODE_UNLOCK_ENABLE = 0x01;

    // Access-Control Weekly ByteArray
    public static final byte        WEEKLY_TYPE_NA = 0x00;
    /**
     * One bit per weekday, from Sunday at bit 0 to Saturday at bit 6; days combine with OR, so
     * WEEKLY_TYPE_ALL (0x7F) has all seven bits set.
     */
    public static final byte        WEEKLY_TYPE_SUN = 0x01;
    public static final byte        WEEKLY_TYPE_MON = 0x02;
    public static final byte        WEEKLY_TYPE_TUE = 0x04;
    public static final byte        WEEKLY_TYPE_WED = 0x08;
    public static final byte        WEEKLY_TYPE_THU = 0x10;
    public static final byte        WEEKLY_TYPE_FRI = 0x20;
    public static final byte        WEEKLY_TYPE_SAT = 0x40;
    public static final byte        WEEKLY_TYPE_ALL = 0x7F;

    /**
     * These are non-static inner classes, so each nested instance keeps a reference to its
     * enclosing item, and Java serialization of a nested instance also writes that item.
     */
    public class info implements Serializable
    {
        String                  mac;        // User-MAC
        String                  password;   // Password
        String                  id;         // User-ID

        public info(String mac, String password, String id)
        {
            this.mac = mac;
            this.password = password;
            this.id = id;
        }
    }

    public class limit implements Serializable
    {
        byte                    code_unlock;    // Keypad-Unlock
        byte                    type;           // Access-Control        - ByteArray.
        /**
         * Stored as a signed byte, so counts above 127 read back negative in Java arithmetic.
         */
        byte                    times;          // Access-Control-Times  - ByteArray.
        byte                    weekly;         // Access-Control-Weekly - ByteArray.
        Calendar                start;          // Date/Time             - ByteArray.
        Calendar                end;            // Date/Time             - ByteArray.

        public limit()
        {
            byte                    code_unlock_default = CODE_UNLOCK_ENABLE;
            byte                    type_default = LIMIT_TYPE_NA;
            byte                    times_default = 0;
            byte                    weekly_default = WEEKLY_TYPE_NA;
            // Two separate getInstance calls, so start and end are distinct objects holding nearly
            // the same current time in the default time zone.
            Calendar                start_default = Calendar.getInstance();
            Calendar                end_default = Calendar.getInstance();

            this.code_unlock = code_unlock_default;
            this.type = type_default;
            this.times = times_default;
            this.weekly = weekly_default;
            this.start = start_default;
            this.end = end_default;
        }

        /**
         * Stores the Calendar references as passed, so later changes the caller makes to those
         * objects show through here.
         */
        public limit(byte code_unlock, byte type, byte times, byte weekly, Calendar start, Calendar end)
        {
            this.code_unlock = code_unlock;
            this.type = type;
            this.times = times;
            this.weekly = weekly;
            this.start = start;
            this.end = end;
        }
    }

    public class nick implements Serializable
    {
        String                  name;

        public nick(String name)
        {
            this.name = name;
        }
    }

    public class tag_mac implements Serializable
    {
        String                  mac;

        public tag_mac(String mac)
        {
            this.mac = mac;
        }
    }

    public info info;
    public limit limit;
    public nick nick;
    public tag_mac tag;

    public NKI_Users_Item(String mac, String password, String id)
    {
        this.info = new info(mac, password, id);
        this.limit = new limit();
        // With no separate name given, the ID doubles as the nickname and the user's MAC as the
        // tag MAC.
        this.nick = new nick(id);
        this.tag = new tag_mac(mac);
    }

    /**
     * Builds every part from explicit values; the tag_mac parameter and the tag_mac class can
     * share a name because Java keeps type names and variable names apart.
     */
    public NKI_Users_Item(String mac, String password, String id, byte code_unlock, byte type, byte times, byte weekly, Calendar start, Calendar end, String name, String tag_mac)
    {
        this.info = new info(mac, password, id);
        this.limit = new limit(code_unlock, type, times, weekly, start, end);
        this.nick = new nick(name);
        this.tag = new tag_mac(tag_mac);
    }

    /**
     * Overwrites all six fields of the existing limit object at once; no value is checked, so any
     * byte is accepted for type and weekly.
     */
    public void Set_Limit_All(byte code_unlock, byte type, byte times, byte weekly, Calendar start, Calendar end)
    {
        this.limit.code_unlock = code_unlock;
        this.limit.type = type;
        this.limit.times = times;
        this.limit.weekly = weekly;
        this.limit.start = start;
        this.limit.end = end;
    }

    public void Set_Limit_Code_Unlock(byte code_unlock)
    {
        this.limit.code_unlock = code_unlock;
    }

    /**
     * Renders the Calendar in its own time zone as year-month-day and 24-hour time with zero
     * padding; Locale.US keeps ASCII digits whatever the default locale is.
     */
    public static String Convert_Limit_Date_Time(Calendar calendar)
    {
        String                  str;

        // MONTH is zero-based, so March reads as 2 and prints as "03" after the +1.
        str = String.format(Locale.US,"%04d-%02d-%02d %02d:%02d:%02d",
                calendar.get(Calendar.YEAR),
                /* Calendar.JANUARY == 0 */
                calendar.get(Calendar.MONTH) + 1,
                calendar.get(Calendar.DAY_OF_MONTH),
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));

        return str;
    }

    /**
     * Uses the same padding as the date-time form but only for the time part; for example, 9:07:03
     * in the evening prints "21:07:03".
     */
    public static String Convert_Limit_Time(Calendar calendar)
    {
        String                  str;

        str = String.format(Locale.US,"%02d:%02d:%02d",
                calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                calendar.get(Calendar.SECOND));

        return str;
    }

    /**
     * Tests each day bit in turn from Sunday to Saturday and appends a tag followed by a space;
     * for example, 0x22 has the Monday and Friday bits and yields "[MON] [FRI] " with a trailing
     * space.
     */
    public static String Convert_Limit_Weekly(byte weekly)
    {
        String                  str;

        // Starting empty means a mask with no day bits (WEEKLY_TYPE_NA) returns "", and the top
        // bit 0x80 matches no test and is ignored.
        str = "";

        if ((weekly & WEEKLY_TYPE_SUN) != 0) {
            str += "[SUN] ";
        }

        if ((weekly & WEEKLY_TYPE_MON) != 0) {
            str += "[MON] ";
        }

        if ((weekly & WEEKLY_TYPE_TUE) != 0) {
            str += "[TUE] ";
        }

        if ((weekly & WEEKLY_TYPE_WED) != 0) {
            str += "[WED] ";
        }

        if ((weekly & WEEKLY_TYPE_THU) != 0) {
            str += "[THU] ";
        }

        if ((weekly & WEEKLY_TYPE_FRI) != 0) {
            str += "[FRI] ";
        }

        if ((weekly & WEEKLY_TYPE_SAT) != 0) {
            str += "[SAT] ";
        }

        return str;
    }

    public void Set_Nick_Name(String str)
    {
        this.nick.name = str;
    }

    public void Set_Tag_Mac(String str)
    {
        this.tag.mac = str;
    }

    /**
     * Switches on the byte code; any value outside 0 to 3 falls through to the "??" return.
     */
    public static String Convert_Limit_Type_To_String(byte type)
    {
        switch (type) {
            case LIMIT_TYPE_NA : {
                return "Permanent";
            }

            case LIMIT_TYPE_PERIOD : {
                return "Schedule";
            }

            case LIMIT_TYPE_TIMES : {
                return "Access Times";
            }

            case LIMIT_TYPE_WEEKLY : {
                return "Recurrent";
            }
        }

        return "??";
    }
}
