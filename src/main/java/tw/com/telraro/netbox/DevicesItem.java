/*
 * Holds one nearby device's display state: name, address, last signal reading, target level, a
 * liveness counter, and enrolled and admin flags. The list adapters read it per row and turn
 * rssi_current into a level through NKI_E1K_FUNCS.
 */
package tw.com.telraro.netbox;

public class DevicesItem {
    String  dev_name="";
    String  dev_addr="";
    int     rssi_target_level =0;
    /**
     * Starts at -255 until a reading is set; the adapters feed this raw value into
     * Convert_RSSI_to_LEVEL for both the level text and the signal icon.
     */
    int     rssi_current=-255;
    int     alive_cnt=0;
    boolean isEnrolled=false;
    boolean isAdmin=false;

    public DevicesItem() {
    }

    public DevicesItem(String dev_name, String dev_addr, int rssi_current, int alive_cnt) {
        this.dev_name = dev_name;
        this.dev_addr = dev_addr;
        this.rssi_current = rssi_current;
        this.alive_cnt = alive_cnt;
    }

    public boolean isEnrolled() {
        return isEnrolled;
    }

    public void setEnrolled(boolean isEnrolled) {
        this.isEnrolled = isEnrolled;
    }

    public String getDev_name() {
        return dev_name;
    }


    public String getDev_addr() {
        return dev_addr;
    }

    public void setDev_addr(String dev_addr) {
        this.dev_addr = dev_addr;
    }

    public int getRssi_current() {
        return rssi_current;
    }

    /**
     * With true the text is E1K_DEVICES_BLE_RSSI_LEVEL_MAX minus the converted level, so the scale
     * runs the other way; with false it is the converted level itself.
     */
    public String getRssi_current_level_text(boolean isConvert_to_InnerLevel){
        if(isConvert_to_InnerLevel){
            return Integer.toString(NKI_E1K_FUNCS.E1K_DEVICES_BLE_RSSI_LEVEL_MAX-NKI_E1K_FUNCS.Convert_RSSI_to_LEVEL(rssi_current));
        }
        else{
            return Integer.toString(NKI_E1K_FUNCS.Convert_RSSI_to_LEVEL(rssi_current));
        }

    }

    public void setRssi_current(int rssi_current) {
        this.rssi_current = rssi_current;
    }

    public int getRssi_target_level() {
        return rssi_target_level;
    }

    public String getRssi_target_level_text() {
        return Integer.toString(rssi_target_level);
    }

    public void setRssi_target_level(int rssi) {
        this.rssi_target_level = rssi;
    }

    public int getAlive_cnt() {
        return alive_cnt;
    }

    public void setAlive_cnt(int alive_cnt) {
        this.alive_cnt = alive_cnt;
    }

    public boolean isAdmin() {
        return isAdmin;
    }

    public void setAdmin(boolean admin) {
        isAdmin = admin;
    }
}
