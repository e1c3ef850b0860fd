/*
 * Maps between a signal strength level from 0 to 20 and a BLE RSSI in dBm using the line rssi =
 * -4*level - 35. Level 0 is therefore -35, the strongest, and level 20 is -115, the weakest; the
 * constants below are derived from these ends.
 */
package tw.com.telraro.netbox;

public class NKI_E1K_FUNCS {

    final static public int E1K_DEVICES_BLE_RSSI_LEVEL_DEFAULT = 10;
    final static public int E1K_DEVICES_BLE_RSSI_LEVEL_MAX = 20;
    final static public int E1K_DEVICES_BLE_RSSI_LEVEL_MIN = 0;
    final static public int E1K_DEVICES_BLE_RSSI_LEVEL_CONVERT_BASE = 4;
    final static public int E1K_DEVICES_BLE_RSSI_LEVEL_SCALE = (E1K_DEVICES_BLE_RSSI_LEVEL_MAX - E1K_DEVICES_BLE_RSSI_LEVEL_MIN);

    /**
     * With base 4 this is -35 for MAX and -(80+35) = -115 for MIN, so the RSSI scale is 80.
     */
    final static public int E1K_DEVICES_BLE_RSSI_MAX = - (E1K_DEVICES_BLE_RSSI_LEVEL_CONVERT_BASE * E1K_DEVICES_BLE_RSSI_LEVEL_MIN + 35);
    final static public int E1K_DEVICES_BLE_RSSI_MIN = - (E1K_DEVICES_BLE_RSSI_LEVEL_CONVERT_BASE * E1K_DEVICES_BLE_RSSI_LEVEL_MAX + 35);
    final static public int E1K_DEVICES_BLE_RSSI_SCALE = (E1K_DEVICES_BLE_RSSI_MAX - E1K_DEVICES_BLE_RSSI_MIN);

    /**
     * Computed during class initialisation: level 10 gives -75.
     */
    final static public int E1K_DEVICES_BLE_RSSI_DETECT_DEFAULT = Convert_LEVEL_to_RSSI(E1K_DEVICES_BLE_RSSI_LEVEL_DEFAULT);

    /**
     * Inverse of the line below with integer division: -75 gives (40)/4 = 10, and -73 gives 42/4 =
     * 10 too, so the RSSI values inside each 4 dBm step fall to the same level.
     */
    static public int Convert_RSSI_to_LEVEL(int rssi){

        return (rssi + 115)/E1K_DEVICES_BLE_RSSI_LEVEL_CONVERT_BASE;
    }

    static public int Convert_LEVEL_to_RSSI(int level){

        return (- E1K_DEVICES_BLE_RSSI_LEVEL_CONVERT_BASE * level - 35);
    }
}
