/*
 * Tracks a history transfer: the packet ids still awaited and a cancel flag. clear_all_flags()
 * resets both so a new transfer can start.
 */
package tw.com.telraro.netbox;

import java.io.Serializable;
import java.util.ArrayList;

public class NKI_E1K_HISTORY_DATA implements Serializable {

    ArrayList<Integer> data_Need_Received;
    boolean isCancel;

    public NKI_E1K_HISTORY_DATA(){
        data_Need_Received = new ArrayList<>();
        isCancel = false;
    }

    public void clear_all_flags(){
        data_Need_Received.clear();
        isCancel = false;
    }
}
