/*
 * Keeps the table of known devices, saved under a file name with a check mark and a version pair.
 * Each entry records a name, an address, an expected signal level, enrollment and auto flags,
 * credentials and the last identify time. Lookups compare the address or the name by equality. The
 * by-address setters and getters all find the entry through check_device_exist_by_addr() and do
 * nothing, or return a sentinel, when it is absent.
 */
package tw.com.telraro.netbox;

import java.io.Serializable;
import java.util.ArrayList;

public class NKI_E1K_DEVICES_DATA implements Serializable {

    /**
     * Check mark compared against E1K_DEVICES_TABLE_FILE_CHK_MARK when a table is read back; the
     * no-argument constructor fills it with that value.
     */
    String mark;            // NET_BOX_DEV
    int major_ver;
    int minor_ver;

    ArrayList<device> deviceArrayList;

    final static public String E1K_DEVICES_TABLE_FILE_NAME = "NET_BOX.dev";
    final static public String E1K_DEVICES_TABLE_FILE_CHK_MARK = "NET_BOX_DEV";
    /**
     * Version 1.5 written by the no-argument constructor.
     */
    final static public int E1K_DEVICES_TABLE_FILE_VER_MAJOR = 1;
    final static public int E1K_DEVICES_TABLE_FILE_VER_MINOR = 5;

    /**
     * A non-static inner class: each device is created through a table instance and keeps a
     * reference to it, which Java serialization writes out along with the device.
     */
    public class device implements Serializable{

        /**
         * Defaults each constructor writes first; later assignments in the same constructor
         * overwrite the ones it receives as arguments.
         */
        private final int E1K_DEVICES_RANGE_DEFAULT = 10;
        private final boolean E1K_DEVICES_IS_ALLOW_AUTO_DEFAULT = true;
        private final boolean E1K_DEVICES_IS_ENROLLED_DEFAULT = false;
        private final int E1K_DEVICES_LAST_IDENTIFY_TICKS_DEFAULT = 0;

        public int getExpect_rssi_level() {
            return expect_rssi_level;
        }

        public void setExpect_rssi_level(int expect_rssi_level) {
            this.expect_rssi_level = expect_rssi_level;
        }

        /**
         * Level on the 0 to 20 scale of NKI_E1K_FUNCS, not a raw RSSI.
         */
        int expect_rssi_level;

        public boolean isEnrolled() {
            return isEnrolled;
        }

        public void setEnrolled(boolean enrolled) {
            isEnrolled = enrolled;
        }

        boolean isEnrolled;

        public boolean isAllowAuto() {
            return isAllowAuto;
        }

        public void setAllowAuto(boolean allowAuto) {
            isAllowAuto = allowAuto;
        }

        boolean isAllowAuto;    // enable/disable by user

        public long getLast_identify_ticks_ms() {
            return last_identify_ticks_ms;
        }

        public void setLast_identify_ticks_ms(long last_identify_ticks_ms) {
            this.last_identify_ticks_ms = last_identify_ticks_ms;
        }

        /**
         * Milliseconds since the epoch when set by the one-argument stamping method; 0 means never
         * identified.
         */
        long last_identify_ticks_ms;

        String name;
        String addr;

        String Enrolled_id;
        String Enrolled_password;


        /**
         * isAllowAuto stays true and last_identify_ticks_ms stays 0; the other defaults are
         * overwritten by the arguments.
         */
        public device(String name, String addr, int expect_rssi_level, boolean isEnrolled, String enrolled_id, String enrolled_password){
            this.expect_rssi_level = E1K_DEVICES_RANGE_DEFAULT;
            this.isAllowAuto = E1K_DEVICES_IS_ALLOW_AUTO_DEFAULT;
            this.isEnrolled = E1K_DEVICES_IS_ENROLLED_DEFAULT;
            this.last_identify_ticks_ms = E1K_DEVICES_LAST_IDENTIFY_TICKS_DEFAULT;

            this.name = name;
            this.addr = addr;
            this.expect_rssi_level = expect_rssi_level;
            this.isEnrolled = isEnrolled;
            this.Enrolled_id = enrolled_id;
            this.Enrolled_password = enrolled_password;
        }

        /**
         * Only last_identify_ticks_ms keeps its default of 0.
         */
        public device(String name, String addr, int expect_rssi_level, boolean isAllowAuto, boolean isEnrolled, String enrolled_id, String enrolled_password){
            this.expect_rssi_level = E1K_DEVICES_RANGE_DEFAULT;
            this.isAllowAuto = E1K_DEVICES_IS_ALLOW_AUTO_DEFAULT;
            this.isEnrolled = E1K_DEVICES_IS_ENROLLED_DEFAULT;
            this.last_identify_ticks_ms = E1K_DEVICES_LAST_IDENTIFY_TICKS_DEFAULT;

            this.name = name;
            this.addr = addr;
            this.expect_rssi_level = expect_rssi_level;
            this.isAllowAuto = isAllowAuto;
            this.isEnrolled = isEnrolled;
            this.Enrolled_id = enrolled_id;
            this.Enrolled_password = enrolled_password;
        }

        /**
         * Every field is taken from the arguments, so the defaults written first have no lasting
         * effect.
         */
        public device(String name, String addr, int expect_rssi_level, boolean isAllowAuto, boolean isEnrolled, String enrolled_id, String enrolled_password, long last_identify_ticks_ms){
            this.expect_rssi_level = E1K_DEVICES_RANGE_DEFAULT;
            this.isAllowAuto = E1K_DEVICES_IS_ALLOW_AUTO_DEFAULT;
            this.isEnrolled = E1K_DEVICES_IS_ENROLLED_DEFAULT;
            this.last_identify_ticks_ms = E1K_DEVICES_LAST_IDENTIFY_TICKS_DEFAULT;

            this.name = name;
            this.addr = addr;
            this.expect_rssi_level = expect_rssi_level;
            this.isAllowAuto = isAllowAuto;
            this.isEnrolled = isEnrolled;
            this.Enrolled_id = enrolled_id;
            this.Enrolled_password = enrolled_password;
            this.last_identify_ticks_ms = last_identify_ticks_ms;
        }

        /**
         * expect_rssi_level keeps the default level 10, which converts to an RSSI of -75.
         */
        public device(String name, String addr, boolean isEnrolled, String enrolled_id, String enrolled_password){
            this.expect_rssi_level = E1K_DEVICES_RANGE_DEFAULT;
            this.isAllowAuto = E1K_DEVICES_IS_ALLOW_AUTO_DEFAULT;
            this.isEnrolled = E1K_DEVICES_IS_ENROLLED_DEFAULT;
            this.last_identify_ticks_ms = E1K_DEVICES_LAST_IDENTIFY_TICKS_DEFAULT;

            this.name = name;
            this.addr = addr;
            this.isEnrolled = isEnrolled;
            this.Enrolled_id = enrolled_id;
            this.Enrolled_password = enrolled_password;
        }

    }

    /**
     * Uses the given list itself, not a copy.
     */
    public NKI_E1K_DEVICES_DATA(String mark, int major_ver, int minor_ver, ArrayList<device> deviceArrayList){
        this.mark = mark;
        this.major_ver = major_ver;
        this.minor_ver = minor_ver;
        this.deviceArrayList = deviceArrayList;
    }

    public NKI_E1K_DEVICES_DATA(){
        mark = E1K_DEVICES_TABLE_FILE_CHK_MARK;
        major_ver = E1K_DEVICES_TABLE_FILE_VER_MAJOR;
        minor_ver = E1K_DEVICES_TABLE_FILE_VER_MINOR;
        deviceArrayList = new ArrayList<>();
    }

    public NKI_E1K_DEVICES_DATA(String mark, int major_ver, int minor_ver){
        this.mark = mark;
        this.major_ver = major_ver;
        this.minor_ver = minor_ver;
        this.deviceArrayList = new ArrayList<>();
    }

    /**
     * The loop does not stop at a match, so with duplicate names the index of the last one is
     * returned; -1 means no match.
     */
    public int check_device_exist_by_name(String str_name) {

        int idx = -1;

        for (int i = 0; i < deviceArrayList.size(); i++){
            if (deviceArrayList.get(i).name.equals(str_name))
                idx = i;
        }

        return idx;
    }

    /**
     * Returns the last matching index like the name lookup; every by-address accessor below relies
     * on it.
     */
    public int check_device_exist_by_addr(String str_mac_address) {

        int idx = -1;

        for (int i = 0; i < deviceArrayList.size(); i++){
            if (deviceArrayList.get(i).addr.equals(str_mac_address))
                idx = i;
        }

        return idx;
    }

    /**
     * Stops at the first address match, so with duplicate addresses it can report a different
     * entry than the index lookup.
     */
    public boolean check_device_exist_and_enrolled_by_addr(String str_mac_address) {

        for (int i = 0; i < deviceArrayList.size(); i++){
            if (deviceArrayList.get(i).addr.equals(str_mac_address))
                return deviceArrayList.get(i).isEnrolled;
        }

        return false;
    }

    /**
     * Unknown addresses are ignored silently.
     */
    public void set_device_enrolled_by_addr(String str_mac_address, boolean isEnrolled) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            set_device_enrolled_by_idx(idx, isEnrolled);
    }

    public void set_device_enrolled_by_idx(int idx, boolean isEnrolled) {
        if (idx >= 0)
            deviceArrayList.get(idx).setEnrolled(isEnrolled);
    }

    /**
     * Returns -1 for an unknown address, which is outside the valid 0 to 20 range.
     */
    public int get_device_expect_rssi_level_by_addr(String str_mac_address) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            return deviceArrayList.get(idx).expect_rssi_level;

        return -1;
    }

    /**
     * Converts the stored level: level 10 gives -4*10-35 = -75. An unknown address yields the
     * weakest RSSI, -115.
     */
    public int get_device_expect_rssi_by_addr(String str_mac_address) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            return NKI_E1K_FUNCS.Convert_LEVEL_to_RSSI(deviceArrayList.get(idx).expect_rssi_level);

        return NKI_E1K_FUNCS.E1K_DEVICES_BLE_RSSI_MIN;
    }

    public void set_device_expect_rssi_level_by_addr(String str_mac_address, int expect_rssi_level) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            deviceArrayList.get(idx).expect_rssi_level = expect_rssi_level;
    }

    /**
     * -1 marks an unknown address, distinct from 0 for a known but never identified device.
     */
    public long get_device_last_identify_ticks_ms_by_addr(String str_mac_address) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            return deviceArrayList.get(idx).last_identify_ticks_ms;

        return -1;
    }

    public void set_device_last_identify_ticks_ms_by_addr(String str_mac_address, long last_identify_ticks_ms) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            deviceArrayList.get(idx).last_identify_ticks_ms = last_identify_ticks_ms;
    }

    /**
     * Stamps the matching entry with the current wall clock time in milliseconds.
     */
    public void set_device_last_identify_ticks_ms_by_addr(String str_mac_address) {

        int idx = check_device_exist_by_addr(str_mac_address);

        if (idx >= 0)
            deviceArrayList.get(idx).last_identify_ticks_ms = System.currentTimeMillis();
    }
}
