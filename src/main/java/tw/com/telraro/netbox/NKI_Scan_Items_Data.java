package tw.com.telraro.netbox;

import java.util.ArrayList;

/**
 * The devices found by the scan, kept strongest first by the scan callback.
 */
public class NKI_Scan_Items_Data {

    ArrayList<NKI_Scan_Item> scanItems = new ArrayList<>();

    public int size() {
        return scanItems.size();
    }

    public void clear() {
        scanItems.clear();
    }

    /**
     * Returns the index of the first item with this address, or -1 when none has it.
     */
    public int check_device_exist_by_addr(String devAddr) {
        for (int i = 0; i < scanItems.size(); i++) {
            if (scanItems.get(i).dev_addr.equals(devAddr))
                return i;
        }
        return -1;
    }
}
