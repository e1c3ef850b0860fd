/*
 * Maps characteristic and descriptor UUID strings to readable labels. The static block fills a
 * private map once, when the class is initialized, using the UUID fields declared above it as
 * keys. lookup then reads that map and falls back to a caller-supplied name for any UUID that was
 * not registered. The UUID fields have package access, so other classes in the package can refer
 * to them by name.
 */
package tw.com.telraro.netbox;

import java.util.HashMap;

class RBLGattAttributes
{
    /**
     * Keys are the UUID strings exactly as written, and String keys compare case-sensitively, so a
     * UUID in lower-case hex does not match the upper-case entries below.
     */
    private static HashMap<String, String> attributes = new HashMap<>();

    /**
     * These device UUIDs share their last four groups and differ only in the first group; each one
     * gets a label in the static block.
     */
    static String BLE_E1K_SERVICE                      = "42581000-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_USER_ENROLL                  = "42582001-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_USER_IDENTIFY                = "42582002-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_USER_KEEP_OPEN              = "42582003-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_DATETIME               = "42583001-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_ENROLL                 = "42583002-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_IDENTIFY               = "42583003-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_USERS_MANAGE           = "42583011-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_USERS_LIST_RANGE       = "42583012-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_USERS_LIST_DATA        = "42583013-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_USERS_AC_NA            = "42583014-4E54-4258-4E4B-492D54454348";  // Access-Control NA
    static String BLE_E1K_ADMIN_USERS_AC_PERIOD        = "42583015-4E54-4258-4E4B-492D54454348";  // Access-Control Period
    static String BLE_E1K_ADMIN_USERS_AC_TIMES         = "42583016-4E54-4258-4E4B-492D54454348";  // Access-Control Times
    static String BLE_E1K_ADMIN_USERS_AC_WEEKLY        = "42583017-4E54-4258-4E4B-492D54454348";  // Access-Control Weekly
    static String BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK    = "42583018-4E54-4258-4E4B-492D54454348";  // Access-Control Keypad-Unlock
    static String BLE_E1K_ADMIN_USERS_NICK_NAME        = "42583019-4E54-4258-4E4B-492D54454348";  // Nick-Name
    static String BLE_E1K_ADMIN_USERS_TAG_MANAGE       = "42583020-4E54-4258-4E4B-492D54454348";  // Tag-Manage
    static String BLE_E1K_ADMIN_HISTORY_RANGE          = "42583021-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_HISTORY_DATA           = "42583022-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_CONFIG                 = "42583030-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_DISCONNECT             = "42583031-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_ADMIN_DEVICE_NAME            = "42583032-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_COMMUN_STATUS                = "42585000-4E54-4258-4E4B-492D54454348";
    static String BLE_E1K_FW_VERSION                   = "42589000-4E54-4258-4E4B-492D54454348";
    /**
     * Standard Bluetooth Client Characteristic Configuration descriptor (0x2902) on the Bluetooth
     * base UUID, written in lower case, unlike the entries above.
     */
    static String BLE_CCCD                             = "00002902-0000-1000-8000-00805f9b34fb";

    static {
        // BLE E1000 services.
        attributes.put(BLE_E1K_SERVICE, "BLE E-1000 Service");
        // Each put uses the field's value at class initialization as the key, so assigning a new
        // string to a field later leaves this map keyed by the old value.
        attributes.put(BLE_E1K_USER_ENROLL, "BLE E-1000 User-Enroll");
        attributes.put(BLE_E1K_USER_IDENTIFY, "BLE E-1000 User-Identify");
        attributes.put(BLE_E1K_USER_KEEP_OPEN, "BLE E-1000 User-Keep-Open");
        attributes.put(BLE_E1K_ADMIN_DATETIME, "BLE E-1000 Admin-DateTime");
        attributes.put(BLE_E1K_ADMIN_ENROLL, "BLE E-1000 Admin-Enroll");
        attributes.put(BLE_E1K_ADMIN_IDENTIFY, "BLE E-1000 Admin-Identify");
        attributes.put(BLE_E1K_ADMIN_USERS_MANAGE, "BLE E-1000 Admin-Users-Manage");
        attributes.put(BLE_E1K_ADMIN_USERS_LIST_RANGE, "BLE E-1000 Admin-Users-List-Range");
        attributes.put(BLE_E1K_ADMIN_USERS_LIST_DATA, "BLE E-1000 Admin-Users-List-Data");
        attributes.put(BLE_E1K_ADMIN_USERS_AC_NA, "BLE E-1000 Admin-Users-AC-NA");
        attributes.put(BLE_E1K_ADMIN_USERS_AC_PERIOD, "BLE E-1000 Admin-Users-AC-Period");
        attributes.put(BLE_E1K_ADMIN_USERS_AC_TIMES, "BLE E-1000 Admin-Users-AC-Times");
        attributes.put(BLE_E1K_ADMIN_USERS_AC_WEEKLY, "BLE E-1000 Admin-Users-AC-Weekly");
        attributes.put(BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK, "BLE E-1000 Admin-Users-Keypad-Unlock");
        attributes.put(BLE_E1K_ADMIN_USERS_NICK_NAME, "BLE E-1000 Admin-Users-Nick-Name");
        attributes.put(BLE_E1K_ADMIN_USERS_TAG_MANAGE, "BLE E-1000 Admin-Users-Tag-Manage");
        attributes.put(BLE_E1K_ADMIN_HISTORY_RANGE, "BLE E-1000 Admin-History-Range");
        attributes.put(BLE_E1K_ADMIN_HISTORY_DATA, "BLE E-1000 Admin-History-Data");
        attributes.put(BLE_E1K_ADMIN_DISCONNECT, "BLE E-1000 Admin-Disconnect");
        attributes.put(BLE_E1K_ADMIN_CONFIG, "BLE E-1000 Admin-Config");
        attributes.put(BLE_E1K_ADMIN_DEVICE_NAME, "BLE E-1000 Admin-Device-Name");
        attributes.put(BLE_E1K_COMMUN_STATUS, "BLE E-1000 Commun-Status");
        attributes.put(BLE_E1K_FW_VERSION, "BLE E-1000 FW-Version");
        attributes.put(BLE_CCCD, "Client Characteristic Configuration");
    }

    /**
     * Returns the registered label when the UUID matches a key exactly; otherwise it returns
     * defaultName unchanged, even when that is null.
     */
    public static String lookup(String uuid, String defaultName)
    {
        String name = attributes.get(uuid);
        // HashMap.get returns null both for a key that is absent and for a null uuid, so either
        // case yields defaultName.
        return name == null ? defaultName : name;
    }
}
