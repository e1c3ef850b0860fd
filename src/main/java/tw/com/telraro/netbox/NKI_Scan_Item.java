package tw.com.telraro.netbox;

/**
 * One scanned device: its name, address, averaged RSSI and how many more scan passes it stays
 * alive without a new result.
 */
public class NKI_Scan_Item {

    String dev_name;
    String dev_addr;
    int rssi;
    int alive_cnt;

    public NKI_Scan_Item() {
        this("", "");
    }

    public NKI_Scan_Item(String dev_name, String dev_addr) {
        this(dev_name, dev_addr, -255, 0);
    }

    public NKI_Scan_Item(String dev_name, String dev_addr, int rssi, int alive_cnt) {
        this.dev_name = dev_name;
        this.dev_addr = dev_addr;
        this.rssi = rssi;
        this.alive_cnt = alive_cnt;
    }

    /**
     * Empties the name and address, so the item no longer selects a device.
     */
    public void clear() {
        dev_name = "";
        dev_addr = "";
    }
}
