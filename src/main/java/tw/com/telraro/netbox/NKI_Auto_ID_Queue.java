/*
 * A first-in, first-out queue of devices, backed by a LinkedList. Callers add entries through
 * overloads that fill in defaults, take them back in order with get, and can test whether an
 * address is already queued.
 */
package tw.com.telraro.netbox;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

public class NKI_Auto_ID_Queue {

    Queue<Auto_ID_Queue_Item> autoIdQueueItems = new LinkedList<Auto_ID_Queue_Item>();

    public void add(String devName, String devAddr,long expectInterval_ms,int rssi){
        Auto_ID_Queue_Item item = new Auto_ID_Queue_Item(devName,devAddr,expectInterval_ms,rssi);
        autoIdQueueItems.offer(item);
    }

    /**
     * The shorter overloads leave expect_interval_ms at 0 and rssi at -255, and add(devAddr) also
     * passes an empty name.
     */
    public void add(String devName, String devAddr,long expectInterval_ms){
        Auto_ID_Queue_Item item = new Auto_ID_Queue_Item(devName,devAddr,expectInterval_ms);
        autoIdQueueItems.offer(item);
    }

    public void add(String devName, String devAddr){
        Auto_ID_Queue_Item item = new Auto_ID_Queue_Item(devName,devAddr);
        autoIdQueueItems.offer(item);
    }
    public void add(String devAddr){
        Auto_ID_Queue_Item item = new Auto_ID_Queue_Item("",devAddr);
        autoIdQueueItems.offer(item);
    }

    public void add(Auto_ID_Queue_Item item){
        autoIdQueueItems.offer(item);
    }

    /**
     * poll removes the head, so each item is returned once; on an empty queue it returns null
     * instead of throwing.
     */
    public Auto_ID_Queue_Item get(){
        return autoIdQueueItems.poll();
    }


    public void clear(){
        autoIdQueueItems.clear();
    }

    public int getItemsCount(){
        return autoIdQueueItems.size();
    }

    /**
     * Auto_ID_Queue_Item does not override equals, so this matches only the same object, not
     * another item with the same address.
     */
    public boolean isContains(Auto_ID_Queue_Item item){
        return autoIdQueueItems.contains(item);
    }

    /**
     * Compares by dev_addr with equals: a null devAddr gives false, while an item holding a null
     * dev_addr would throw NullPointerException.
     */
    public boolean check_device_exist_by_addr(String devAddr){

        // Iterate over a snapshot of the queue
        ArrayList<Auto_ID_Queue_Item> tmplist = new ArrayList<Auto_ID_Queue_Item>(autoIdQueueItems);

        for (Auto_ID_Queue_Item item: tmplist) {
            if(item.dev_addr.equals(devAddr))
                return true;
        }

        return false;
    }

    /**
     * A non-static inner class, so building one outside this queue needs an instance, as in
     * queue.new Auto_ID_Queue_Item(...).
     */
    public class Auto_ID_Queue_Item{
        String dev_name;
        String dev_addr;
        long expect_interval_ms;
        /**
         * Holds SystemClock.uptimeMillis taken at construction, a time since boot in milliseconds
         * that does not advance during deep sleep.
         */
        long create_interval_ms;
        int rssi;

        public Auto_ID_Queue_Item(String dev_name, String dev_addr) {
            this.dev_name = dev_name;
            this.dev_addr = dev_addr;
            this.expect_interval_ms = 0;
            this.create_interval_ms = SystemClock.uptimeMillis();
            this.rssi = -255;
        }

        public Auto_ID_Queue_Item(String dev_name, String dev_addr, long expect_interval_ms) {
            this.dev_name = dev_name;
            this.dev_addr = dev_addr;
            this.expect_interval_ms = expect_interval_ms;
            this.create_interval_ms = SystemClock.uptimeMillis();
            this.rssi = -255;
        }

        public Auto_ID_Queue_Item(String dev_name, String dev_addr, long expect_interval_ms, int rssi) {
            this.dev_name = dev_name;
            this.dev_addr = dev_addr;
            this.expect_interval_ms = expect_interval_ms;
            this.rssi = rssi;
            this.create_interval_ms = SystemClock.uptimeMillis();
        }
    }
}
