/*
 * Drives a Bluetooth LE device from an activity. getGattService looks up the device's
 * characteristics once its service is found, and the identify methods build a 14-byte payload from
 * the current local time, the phone's Bluetooth address and a mode flag. Most writes are not sent
 * at once: they are offered to nki_queue as NKI_Queue_Item entries, often followed by the
 * NKI_CMD_DO_DISCONNECT marker, and isNeedConnect is raised at the same time. The wrappers without
 * arguments read mSYS_BLE_MAC_Address_RAW, so update_system_ble_mac_addrss must run before them.
 * Small helpers convert between byte arrays, hex text, UUID text and MAC text.
 */
package tw.com.telraro.netbox;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.Locale;
import java.util.Queue;

public class MainActivity extends AppCompatActivity {
    private static final String TAG;
    private static String OWN_APP_UUID = "";

    /**
     * Six raw address bytes parsed from getBluetoothMacAddress by update_system_ble_mac_addrss; it
     * stays null until that method has run.
     */
    byte[] mSYS_BLE_MAC_Address_RAW;
    /**
     * Static, so every instance of this activity shares one service reference; only
     * set_E1k_User_Identify_OneTime_RAW writes through it directly in this class.
     */
    private static RBLService mBluetoothLeService;
    /**
     * Set to true by every identify method right before work is queued or written, marking that a
     * connection is wanted for it.
     */
    private boolean isNeedConnect;

    private BluetoothGattCharacteristic ble_ch_User_Enroll;
    private BluetoothGattCharacteristic ble_ch_User_Identify;
    private BluetoothGattCharacteristic ble_ch_User_Keep_Open;
    private BluetoothGattCharacteristic ble_ch_Admin_DateTime;
    private BluetoothGattCharacteristic ble_ch_Admin_Enroll;
    private BluetoothGattCharacteristic ble_ch_Admin_Identify;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Manage;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_List_Range;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_List_Data;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_NA;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Period;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Times;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_AC_Weekly;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Keypad_Unlock;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Nick_Name;
    private BluetoothGattCharacteristic ble_ch_Admin_Users_Tag_Manage;
    private BluetoothGattCharacteristic ble_ch_Admin_History_Range;
    private BluetoothGattCharacteristic ble_ch_Admin_History_Data;
    private BluetoothGattCharacteristic ble_ch_Admin_Config;
    private BluetoothGattCharacteristic ble_ch_Admin_Disconnect;
    private BluetoothGattCharacteristic ble_ch_Admin_Device_Name;
    private BluetoothGattCharacteristic ble_ch_Commun_Status;
    private BluetoothGattCharacteristic ble_ch_FW_Version;

    /**
     * Marker used in place of a characteristic UUID in a queue item with null data, telling the
     * queue consumer to disconnect instead of writing.
     */
    private static String NKI_CMD_DO_DISCONNECT = "NKI_CMD_DO_DISCONNECT";
    /**
     * Cleared by the user identify methods when a new identify starts; the admin identify leaves
     * it unchanged.
     */
    private boolean isUserIdentidfyDone;
    /**
     * FIFO of pending writes and commands; each item pairs a UUID string with a payload, or with
     * null for a bare command.
     */
    private Queue<NKI_Queue_Item> nki_queue;


    /**
     * Caches characteristics from the given service into the ble_ch_ fields. Each one the device
     * lacks stays null and shows one toast naming it, so a device with several missing features
     * shows several toasts. Admin fields are looked up only when is_admin is true; otherwise they
     * keep whatever an earlier call stored. The three user fields are refreshed on every call. A
     * null service only logs a warning and changes no field.
     */
    public void getGattService(BluetoothGattService gattService, boolean is_admin) {
        if (gattService == null) {
            Log.w(TAG, "gattService is null !!");
        } else {
            if (is_admin) {
                /* Admin */
                ble_ch_Admin_DateTime = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DATETIME);
                ble_ch_Admin_Enroll = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_ENROLL);
                ble_ch_Admin_Identify = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY);
                ble_ch_Admin_Users_Manage = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_MANAGE);
                ble_ch_Admin_Users_List_Range = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE);
                ble_ch_Admin_Users_List_Data = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA);
                ble_ch_Admin_Users_AC_NA = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_NA);
                ble_ch_Admin_Users_AC_Period = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD);
                ble_ch_Admin_Users_AC_Times = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_TIMES);
                ble_ch_Admin_Users_AC_Weekly = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY);
                ble_ch_Admin_Users_Keypad_Unlock = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK);
                ble_ch_Admin_Users_Nick_Name = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_NICK_NAME);
                ble_ch_Admin_Users_Tag_Manage = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE);
                ble_ch_Admin_History_Range = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE);
                ble_ch_Admin_History_Data = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA);
                ble_ch_Admin_Config = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_CONFIG);
                ble_ch_Admin_Disconnect = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DISCONNECT);
                ble_ch_Admin_Device_Name = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME);
                ble_ch_Commun_Status = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_COMMUN_STATUS);
                ble_ch_FW_Version = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_FW_VERSION);

                /* Admin */
                if (ble_ch_Admin_DateTime == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-DateTime]功能");
                }
                if (ble_ch_Admin_Enroll == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Enroll]功能");
                }
                if (ble_ch_Admin_Identify == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Identify]功能");
                }
                if (ble_ch_Admin_Users_Manage == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Manage]功能");
                }
                if (ble_ch_Admin_Users_List_Range == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-List-Range]功能");
                }
                if (ble_ch_Admin_Users_List_Data == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-List-Data]功能");
                }
                if (ble_ch_Admin_Users_AC_NA == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-NA]功能");
                }
                if (ble_ch_Admin_Users_AC_Period == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Period]功能");
                }
                if (ble_ch_Admin_Users_AC_Times == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Times]功能");
                }
                if (ble_ch_Admin_Users_AC_Weekly == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-AC-Weekly]功能");
                }
                if (ble_ch_Admin_Users_Keypad_Unlock == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Keypad-Unlock]功能");
                }
                if (ble_ch_Admin_Users_Nick_Name == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Nick-Name]功能");
                }
                if (ble_ch_Admin_Users_Tag_Manage == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Users-Tag-Manage]功能");
                }
                if (ble_ch_Admin_History_Range == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-History-Range]功能");
                }
                if (ble_ch_Admin_History_Data == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-History-Data]功能");
                }
                if (ble_ch_Admin_Config == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Config]功能");
                }
                if (ble_ch_Admin_Disconnect == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Disconnect]功能");
                }
                if (ble_ch_Admin_Device_Name == null) {
                    nki_show_toast_msg("此裝置不支援[Admin-Device-Name]功能");
                }
                if (ble_ch_Commun_Status == null) {
                    nki_show_toast_msg("此裝置不支援[Commun-Status]功能");
                }
                if (ble_ch_FW_Version == null) {
                    nki_show_toast_msg("此裝置不支援[FW-Version]功能");
                }
            }

            /* User */
            ble_ch_User_Enroll = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_ENROLL);
            ble_ch_User_Identify = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_IDENTIFY);
            ble_ch_User_Keep_Open = gattService.getCharacteristic(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN);

            /* User */
            if (ble_ch_User_Enroll == null) {
                nki_show_toast_msg("此裝置不支援[User-Enroll]功能");
            }
            if (ble_ch_User_Identify == null) {
                nki_show_toast_msg("此裝置不支援[User-Identify]功能");
            }
            if (ble_ch_User_Keep_Open == null) {
                nki_show_toast_msg("此裝置不支援[User-Keep-Open]功能");
            }
        }
    }
    /**
     * A receiver registered with this filter gets only these eight action names; a broadcast under
     * any other name is not delivered to it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("ACTION_GATT_CONNECTED");
        intentFilter.addAction("ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("ACTION_DATA_AVAILABLE");
        intentFilter.addAction("ACTION_DATA_CHANGED");
        intentFilter.addAction("ACTION_GATT_RSSI");
        intentFilter.addAction("ACTION_GATT_WRITE_SUCCESS");
        intentFilter.addAction("ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS");
        return intentFilter;
    }

    /**
     * Returns a new array in reverse order, leaving the input untouched; for example {1,2,3} gives
     * {3,2,1}, and an empty array gives an empty array.
     */
    private byte[] bytesToReverse(byte[] bytes) {
        byte[] reverse_bytes = new byte[bytes.length];

        for (int i = 0 ; i < bytes.length ; i++) {
            reverse_bytes[i] = bytes[(bytes.length - 1) - i];
        }

        return reverse_bytes;
    }
    /**
     * Each byte becomes two lowercase hex digits, high nibble first. The & 0xFF keeps negative
     * bytes from sign-extending, so (byte)0xFF gives "ff" rather than an index error;
     * {0x0A,(byte)0xFF} gives "0aff".
     */
    private String bytesToHex(byte[] bytes) {
        char[] hexChars = new char[bytes.length * 2];
        char[] hexArray = {'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
        int v;
        for ( int j = 0; j < bytes.length; j++ ) {
            v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2+1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }

    /**
     * Upper-cases a 32-digit hex string and splits it 8-4-4-4-12 with dashes. A shorter input
     * throws StringIndexOutOfBoundsException, and characters past index 32 are dropped.
     */
    private String stringToUuidString(String uuid) {
        String UUID_STRING = "";

        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(0,8);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(8,12);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(12,16);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(16,20);
        UUID_STRING += "-";
        UUID_STRING += uuid.toUpperCase(Locale.ENGLISH).substring(20,32);

        return UUID_STRING;
    }
    /**
     * Takes the first 12 characters as six upper-case pairs joined by colons, so "a1b2c3d4e5f6"
     * gives "A1:B2:C3:D4:E5:F6". An input shorter than 12 throws StringIndexOutOfBoundsException.
     */
    private String hexStringToMacString(String hexString) {
        String mac_addr = "";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(0,2);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(2,4);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(4,6);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(6,8);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(8,10);
        mac_addr += ":";
        mac_addr += hexString.toUpperCase(Locale.ENGLISH).substring(10,12);

        return mac_addr;

    }
    /**
     * Reverses stringToUuidString's dashes, though any upper-casing stays.
     */
    private String UuidStringToRawString(String uuidString) {
        return uuidString.replace("-","");
    }
    /**
     * Reads the string two characters at a time into one byte, high digit first: "0aff" gives
     * {0x0A,(byte)0xFF}. An odd length throws at charAt(i+1) on the last pair.
     */
    public static byte[] hexStringToByteArray(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte) ((Character.digit(s.charAt(i), 16) << 4)
                    + Character.digit(s.charAt(i+1), 16));
        }
        return data;
    }

    /**
     * Builds the 14-byte identify payload and queues it rather than writing it. Bytes 0-1 hold the
     * year little-endian (low byte first), bytes 2-6 hold month, day, hour, minute and second,
     * bytes 7-12 hold the first six bytes of mac_address, and byte 13 holds the flag. is_keep
     * picks both the flag and the target characteristic, and a disconnect marker always follows in
     * the queue.
     */
    private void set_E1k_User_Identify_Direct(byte[] mac_address, boolean is_keep) {

        // 2 + 5 + 6 + 1 = 14 bytes, so the buffer is exactly full after the last put and
        // bb.array() has no unused tail.
        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0;
        if (is_keep) {
            // 0x11 goes with the keep-open characteristic, 0x01 with the one-time identify
            // characteristic.
            KEEPOPEN = 0x11;
        } else {
            KEEPOPEN = 0x01;
        }
        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);
        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);
        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);

        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], OPEN = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Identify = " + printMAC);

        // Both flags change before anything is queued, so a consumer that checks them sees the new
        // state along with the new items.
        isNeedConnect = true;
        isUserIdentidfyDone = false;
        if (!is_keep) {
            nki_queue_add(RBLService.UUID_BLE_E1K_USER_IDENTIFY.toString(), bb.array());
        } else {
            nki_queue_add(RBLService.UUID_BLE_E1K_USER_KEEP_OPEN.toString(), bb.array());
        }
        // Queued after the identify write, so with FIFO order the disconnect runs only once that
        // write has been dequeued.
        nki_queue_add(MainActivity.NKI_CMD_DO_DISCONNECT);
    }
    /**
     * Both wrappers use mSYS_BLE_MAC_Address_RAW, so a null field there throws when the payload is
     * built.
     */
    private void set_E1k_User_Identify_OneTime() { set_E1k_User_Identify_Direct(mSYS_BLE_MAC_Address_RAW, false); }
    private void set_E1k_User_Identify_KeepOpen() { set_E1k_User_Identify_Direct(mSYS_BLE_MAC_Address_RAW, true); }
    /**
     * Builds the same 14-byte payload as set_E1k_User_Identify_Direct but writes it straight away
     * through mBluetoothLeService, skipping the queue. Only the disconnect marker is queued.
     * getGattService must already have stored the matching characteristic, since setValue is
     * called on the field directly.
     */
    private void set_E1k_User_Identify_OneTime_RAW(byte[] mac_address, boolean is_keep) {

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0;
        if (is_keep) {
            KEEPOPEN = 0x11;
        } else {
            KEEPOPEN = 0x01;
        }

        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);

        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);

        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);
        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], OPEN = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Identify = " + printMAC);

        isNeedConnect = true;
        isUserIdentidfyDone = false;

        if (!is_keep) {
            ble_ch_User_Identify.setValue(bb.array());
            mBluetoothLeService.writeCharacteristic(ble_ch_User_Identify);
        } else {
            ble_ch_User_Keep_Open.setValue(bb.array());
            mBluetoothLeService.writeCharacteristic(ble_ch_User_Keep_Open);
        }
        // The direct write is already under way, so only the disconnect goes through the queue,
        // behind any items queued earlier.
        nki_queue_add(MainActivity.NKI_CMD_DO_DISCONNECT);
    }
    /**
     * Same layout as the user payload, but the last byte is always 0x11 and it goes to the admin
     * identify characteristic. No disconnect marker is queued and isUserIdentidfyDone is not
     * touched, so the connection stays open for later admin items.
     */
    private void set_E1k_Admin_Identify(byte[] mac_address) {

        ByteBuffer bb = ByteBuffer.allocate(14);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        int KEEPOPEN = 0x11;

        Calendar calendar = Calendar.getInstance();
        int Year = calendar.get(Calendar.YEAR);
        int Month = calendar.get(Calendar.MONTH) + 1;	// Note: zero based!
        int Day = calendar.get(Calendar.DAY_OF_MONTH);
        int Hour = calendar.get(Calendar.HOUR_OF_DAY);
        int Min = calendar.get(Calendar.MINUTE);
        int Sec = calendar.get(Calendar.SECOND);
        bb.putShort((short) Year);
        bb.put((byte) Month);
        bb.put((byte) Day);
        bb.put((byte) Hour);
        bb.put((byte) Min);
        bb.put((byte) Sec);
        bb.put(mac_address[0]);
        bb.put(mac_address[1]);
        bb.put(mac_address[2]);
        bb.put(mac_address[3]);
        bb.put(mac_address[4]);
        bb.put(mac_address[5]);
        bb.put((byte) KEEPOPEN);

        String printMAC = String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d, mac = [%02X:%02X:%02X:%02X:%02X:%02X], TYPE = %d",
                Year, Month, Day, Hour, Min, Sec, mac_address[0], mac_address[1], mac_address[2], mac_address[3], mac_address[4], mac_address[5], (byte) KEEPOPEN);
        Log.v(TAG, "Admin Identify = " + printMAC);

        isNeedConnect = true;
        nki_queue_add(RBLService.UUID_BLE_E1K_ADMIN_IDENTIFY.toString(), bb.array());

    }

    /**
     * Turns "AA:BB:CC:DD:EE:FF" into "AABBCCDDEEFF" and then into six raw bytes for the identify
     * payloads. Anything other than colons in the address text must already be hex.
     */
    private void update_system_ble_mac_addrss() {
        String blu_mac_addr = getBluetoothMacAddress();
        mSYS_BLE_MAC_Address_RAW = hexStringToByteArray(blu_mac_addr.replaceAll(":",""));
        Log.v(TAG, "update_system_ble_mac_addrss(): " + blu_mac_addr);
    }

    // Defaults to an address derived from the app UUID; on API 23+ it is read
    // through the adapter's hidden service when that is reachable.
    private String getBluetoothMacAddress() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // The default takes characters from index 24 onward, so at least 12 must remain there for
        // hexStringToMacString to succeed.
        String bluetoothMacAddress = hexStringToMacString(OWN_APP_UUID.substring(24));

        if (Build.VERSION.SDK_INT >= 23) {
            try {
                // Reads the adapter's private mService field and calls getAddress on that object.
                // If the field is null, or any of the caught reflection errors occurs, the
                // UUID-derived default is returned unchanged.
                Field mServiceField = bluetoothAdapter.getClass().getDeclaredField("mService");
                mServiceField.setAccessible(true);

                Object btManagerService = mServiceField.get(bluetoothAdapter);

                if (btManagerService != null) {
                    bluetoothMacAddress = (String) btManagerService.getClass().getMethod("getAddress").invoke(btManagerService);
                }
            } catch (NoSuchFieldException e) {

            } catch (NoSuchMethodException e) {

            } catch (IllegalAccessException e) {

            } catch (InvocationTargetException e) {

            }
        } else {
            // Below API 23 the public adapter getter is used, and the UUID-derived default is
            // always replaced.
            bluetoothMacAddress = bluetoothAdapter.getAddress();
        }

        return bluetoothMacAddress;
    }

    /**
     * Accepts an optional sign, optional digits and an optional dot, ending in at least one digit:
     * "-1.5", "+3" and ".5" match, while "5." and "" do not.
     */
    public boolean isNumeric(String str){
        return str.matches("[-+]?\\d*\\.?\\d+");
    }


    /*
        Utility - Create New NKI QUEUE Item
     */
    private void nki_queue_add(String uuid, byte[] data) {
        // offer on the queue appends at the tail, so items are handled in the order the identify
        // methods add them.
        NKI_Queue_Item item = new NKI_Queue_Item(uuid, data);
        nki_queue.offer(item);
    }
    private void nki_queue_add(String uuid) {
        // A null payload marks a command item such as NKI_CMD_DO_DISCONNECT rather than a
        // characteristic write.
        NKI_Queue_Item item = new NKI_Queue_Item(uuid, null);
        nki_queue.offer(item);
    }
    private void nki_queue_add(NKI_Queue_Item item) {
        // Lets a caller re-queue a prepared item as it is, with no copy made here.
        nki_queue.offer(item);
    }
}
