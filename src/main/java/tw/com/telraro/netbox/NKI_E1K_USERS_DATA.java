package tw.com.telraro.netbox;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tracks a user list transfer: the packet ids still awaited and a cancel flag. clear_all_flags()
 * resets both before a new run.
 */
public class NKI_E1K_USERS_DATA implements Serializable {

    ArrayList<Integer> data_Need_Received;
    boolean isCancel;

    public NKI_E1K_USERS_DATA(){
        data_Need_Received = new ArrayList<>();
        isCancel = false;
    }

    public void clear_all_flags(){
        data_Need_Received.clear();
        isCancel = false;
    }
}
