/*
 * Pairs a command string with its byte payload as one entry for a command queue.
 */
package tw.com.telraro.netbox;

public class NKI_Queue_Item {

    String cmd_str;
    byte[] data;

    public NKI_Queue_Item(String cmd_str, byte[] data){

        this.cmd_str = cmd_str;
        this.data = data;
    }

}
