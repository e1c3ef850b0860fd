/*
 * Bundles a device's settings and user list with flags that record which parts are current, plus a
 * list of packet ids still awaited and a cancel flag for a transfer. clear_all_flags() resets the
 * flags, the pending list and the user list, but keeps the settings object.
 */
package tw.com.telraro.netbox;

import java.io.Serializable;
import java.util.ArrayList;

public class NKI_E1K_DB_DATA implements Serializable {

    final static public String E1K_SETTINGS_FILE_NAME = "E1198_Setting.e1k";

    NKI_Device_Settings device_Settings;
    ArrayList<NKI_Users_Item> users_items;

    boolean isNewest_Config;
    boolean isNewest_Device_Name;
    boolean isNewest_FW_Version;
    boolean isNewest_Users;

    /**
     * Count of packets in a full transfer; nothing here fills data_Need_Received with it.
     */
    final static public int E1K_NEED_PROCESS_PACKETS = 28;
    ArrayList<Integer> data_Need_Received;
    boolean isCancel;

    /**
     * Tags for the three settings sections, spaced a hundred apart.
     */
    final static public int E1K_SETTINGS_CONFIG = 100;
    final static public int E1K_SETTINGS_DEVICE_NAME = 200;
    final static public int E1K_SETTINGS_FW_VERSION = 300;



    /**
     * Stores the given settings object and list by reference, so later changes by the caller show
     * through here.
     */
    public NKI_E1K_DB_DATA(NKI_Device_Settings device_Settings, ArrayList<NKI_Users_Item> users_items){
        this.device_Settings = device_Settings;
        this.users_items = users_items;

        this.isNewest_Config = false;
        this.isNewest_Device_Name = false;
        this.isNewest_FW_Version = false;

        isNewest_Users = false;
        data_Need_Received = new ArrayList<>();
        isCancel = false;
    }

    public NKI_E1K_DB_DATA(){
        device_Settings = new NKI_Device_Settings();
        users_items = new ArrayList<>();

        this.isNewest_Config = false;
        this.isNewest_Device_Name = false;
        this.isNewest_FW_Version = false;

        isNewest_Users = false;
        data_Need_Received = new ArrayList<>();
        isCancel = false;
    }

    /**
     * Also empties users_items, so user data must be reloaded after this call.
     */
    public void clear_all_flags(){
        this.isNewest_Config = false;
        this.isNewest_Device_Name = false;
        this.isNewest_FW_Version = false;

        users_items.clear();
        isNewest_Users = false;
        data_Need_Received.clear();
        isCancel = false;
    }
}
