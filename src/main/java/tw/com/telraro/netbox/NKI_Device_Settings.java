/*
 * Holds one door controller's settings: the door sensor option, lock mode, delay seconds, an admin
 * enroll key bit mask, a tamper sensor bit mask, and the device name and firmware text. The
 * no-argument constructor and clear() load the same defaults. The other constructors and
 * set_config() overwrite the five numeric or boolean options. The name and firmware strings are
 * changed only through their own setters.
 */
package tw.com.telraro.netbox;

import java.io.Serializable;

public class NKI_Device_Settings implements Serializable {

    /**
     * One bit per keypad key, so any set of keys can be combined with | into adm_enroll_key.
     */
    static final public int E1K_ADM_ENROLL_KEY_0 = 1 << 0;
    static final public int E1K_ADM_ENROLL_KEY_1 = 1 << 1;
    static final public int E1K_ADM_ENROLL_KEY_2 = 1 << 2;
    static final public int E1K_ADM_ENROLL_KEY_3 = 1 << 3;

    static final public int E1K_ADM_ENROLL_KEY_4 = 1 << 4;
    static final public int E1K_ADM_ENROLL_KEY_5 = 1 << 5;
    static final public int E1K_ADM_ENROLL_KEY_6 = 1 << 6;
    static final public int E1K_ADM_ENROLL_KEY_7 = 1 << 7;

    static final public int E1K_ADM_ENROLL_KEY_8 = 1 << 8;
    static final public int E1K_ADM_ENROLL_KEY_9 = 1 << 9;
    static final public int E1K_ADM_ENROLL_KEY_STAR = 1 << 10;
    static final public int E1K_ADM_ENROLL_KEY_SHARP = 1 << 11;

    /**
     * Values for lock_type; they are ints here while the field is a byte, so callers narrow them.
     */
    static final public int E1K_LOCK_TYPE_DELAY_TIME = 0;
    static final public int E1K_LOCK_TYPE_ALWAYS_OPEN = 1;
    static final public int E1K_LOCK_TYPE_ALWAYS_CLOSED = 2;

    /**
     * Tamper options are bits, so both sensors together is IR | FRONT = 3.
     */
    static final public byte E1K_TAMPER_SENSOR_NONE = 0;
    static final public byte E1K_TAMPER_SENSOR_IR = 1 << 0;
    static final public byte E1K_TAMPER_SENSOR_FRONT = 1 << 1;
    static final public byte E1K_TAMPER_SENSOR_ALL = (byte)(E1K_TAMPER_SENSOR_IR | E1K_TAMPER_SENSOR_FRONT);


    final static public String E1K_DEVICE_NAME = "NET.BOX";
    final static public String E1K_FW_VESION = "XX.XX";


    boolean door_sensor_opt;			//門已關/門未關
    byte lock_type;						//延時/常開/常關
    int delay_secs;						//持續幾秒
    int adm_enroll_key;					//ALL + 0..9, RFU:*, #
    byte tamper_sensor_opt;				//無/IR/前/IR+前

    String dev_name;
    String fw_version;

    /**
     * Default adm_enroll_key 14 is binary 1110, the same bits as KEY_1 | KEY_2 | KEY_3 above;
     * delay starts at 5 seconds.
     */
    public NKI_Device_Settings(){
        door_sensor_opt = false;            //門已關/門未關
        lock_type = 0;                      //延時/常開/常關
        delay_secs = 5;                     //持續幾秒
        adm_enroll_key = 14;				//ALL + 0..9, RFU:*, #
        tamper_sensor_opt = 0;				//無/IR/前/IR+前

        dev_name = E1K_DEVICE_NAME;
        fw_version = E1K_FW_VESION;
    }

    /**
     * Copies every argument as given, with no range or null checks.
     */
    public NKI_Device_Settings(boolean door_sensor_opt, byte lock_type, int delay_secs, int adm_enroll_key, byte tamper_sensor_opt, String dev_name, String fw_version){
        this.door_sensor_opt = door_sensor_opt;             //門已關/門未關
        this.lock_type = lock_type;                         //延時/常開/常關
        this.delay_secs = delay_secs;                        //持續幾秒
        this.adm_enroll_key = adm_enroll_key;				//ALL + 0..9, RFU:*, #
        this.tamper_sensor_opt = tamper_sensor_opt;			//無/IR/前/IR+前
        this.dev_name = dev_name;
        this.fw_version = fw_version;
    }

    /**
     * Leaves dev_name and fw_version null, unlike the no-argument constructor, so callers must set
     * them with the setters if they need them.
     */
    public NKI_Device_Settings(boolean door_sensor_opt, byte lock_type, int delay_secs, int adm_enroll_key, byte tamper_sensor_opt){
        this.door_sensor_opt = door_sensor_opt;             //門已關/門未關
        this.lock_type = lock_type;                         //延時/常開/常關
        this.delay_secs = delay_secs;                        //持續幾秒
        this.adm_enroll_key = adm_enroll_key;				//ALL + 0..9, RFU:*, #
        this.tamper_sensor_opt = tamper_sensor_opt;			//無/IR/前/IR+前
    }

    public void setDev_name(String dev_name) {
        this.dev_name = dev_name;
    }

    public void setFw_version(String fw_version) {
        this.fw_version = fw_version;
    }

    /**
     * Leaves dev_name and fw_version untouched, so a config update does not reset the identity
     * strings.
     */
    public void set_config(boolean door_sensor_opt, byte lock_type, int delay_secs, int adm_enroll_key, byte tamper_sensor_opt){
        this.door_sensor_opt = door_sensor_opt;             //門已關/門未關
        this.lock_type = lock_type;                         //延時/常開/常關
        this.delay_secs = delay_secs;                     //持續幾秒
        this.adm_enroll_key = adm_enroll_key;				//ALL + 0..9, RFU:*, #
        this.tamper_sensor_opt = tamper_sensor_opt;			//無/IR/前/IR+前
    }

    /**
     * Restores exactly the values the no-argument constructor sets, including the name and
     * firmware strings.
     */
    public void clear(){
        door_sensor_opt = false;            //門已關/門未關
        lock_type = 0;                      //延時/常開/常關
        delay_secs = 5;                     //持續幾秒
        adm_enroll_key = 14;				//ALL + 0..9, RFU:*, #
        tamper_sensor_opt = 0;				//無/IR/前/IR+前

        dev_name = E1K_DEVICE_NAME;
        fw_version = E1K_FW_VESION;
    }

}
