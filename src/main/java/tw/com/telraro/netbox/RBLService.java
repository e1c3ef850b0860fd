/*
 * Keeps one BluetoothGatt connection to a lock and turns each GATT callback into a broadcast
 * Intent whose action is a plain string, carrying the characteristic's UUID and, for reads and
 * notifications, its value. A client binds through LocalBinder, calls initialize before connect,
 * and after ACTION_GATT_SERVICES_DISCOVERED takes the E1K service to read, write or subscribe to
 * its characteristics. connect, disconnect and close share mBluetoothGatt and
 * mBluetoothDeviceAddress: disconnect keeps the gatt so a connect to the same address can reuse
 * it, while close releases it so the next connect builds a new one.
 */
package tw.com.telraro.netbox;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.UUID;

/**
 * The app's link to one E1K lock over Bluetooth LE. MainActivity binds to it, connects through it,
 * and hears of every GATT event through the broadcasts that makeGattUpdateIntentFilter lists.
 */
public class RBLService extends Service {
    /**
     * Log tag taken from the class name.
     */
    private final static String TAG = RBLService.class.getSimpleName();

    /**
     * Parsed once at class load; UUID.fromString throws IllegalArgumentException on a malformed
     * string, so a bad constant fails the class's initialization rather than a later lookup.
     */
    public final static UUID UUID_BLE_E1K_SERVICE = UUID.fromString(RBLGattAttributes.BLE_E1K_SERVICE);
    public final static UUID UUID_BLE_E1K_USER_ENROLL = UUID.fromString(RBLGattAttributes.BLE_E1K_USER_ENROLL);
    public final static UUID UUID_BLE_E1K_USER_IDENTIFY = UUID.fromString(RBLGattAttributes.BLE_E1K_USER_IDENTIFY);
    public final static UUID UUID_BLE_E1K_USER_KEEP_OPEN = UUID.fromString(RBLGattAttributes.BLE_E1K_USER_KEEP_OPEN);
    public final static UUID UUID_BLE_E1K_ADMIN_DATETIME = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_DATETIME);
    public final static UUID UUID_BLE_E1K_ADMIN_ENROLL = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_ENROLL);
    public final static UUID UUID_BLE_E1K_ADMIN_IDENTIFY = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_IDENTIFY);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_MANAGE = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_MANAGE);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_LIST_RANGE);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_LIST_DATA = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_LIST_DATA);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_AC_NA = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_AC_NA);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_AC_PERIOD = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_AC_PERIOD);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_AC_TIMES = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_AC_TIMES);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_AC_WEEKLY = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_AC_WEEKLY);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_KEYPAD_UNLOCK);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_NICK_NAME = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_NICK_NAME);
    public final static UUID UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_USERS_TAG_MANAGE);
    public final static UUID UUID_BLE_E1K_ADMIN_HISTORY_RANGE = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_HISTORY_RANGE);
    public final static UUID UUID_BLE_E1K_ADMIN_HISTORY_DATA = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_HISTORY_DATA);
    public final static UUID UUID_BLE_E1K_ADMIN_CONFIG = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_CONFIG);
    public final static UUID UUID_BLE_E1K_ADMIN_DISCONNECT = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_DISCONNECT);
    public final static UUID UUID_BLE_E1K_ADMIN_DEVICE_NAME = UUID.fromString(RBLGattAttributes.BLE_E1K_ADMIN_DEVICE_NAME);
    public final static UUID UUID_BLE_E1K_COMMUN_STATUS = UUID.fromString(RBLGattAttributes.BLE_E1K_COMMUN_STATUS);
    public final static UUID UUID_BLE_E1K_FW_VERSION = UUID.fromString(RBLGattAttributes.BLE_E1K_FW_VERSION);

    /**
     * Queue command name (not a characteristic): turns TAG_MANAGE notifications on.
     */
    public final static String BLE_E1K_ADMIN_USERS_TAG_MANAGE_NOTIFICATION = "BLE_E1K_ADMIN_USERS_TAG_MANAGE_NOTIFICATION";

    private BluetoothManager mBluetoothManager;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Address passed to the last connectGatt; connect compares against it to decide whether to
     * reuse mBluetoothGatt, and close leaves it set.
     */
    private String mBluetoothDeviceAddress;
    /**
     * Null until connect and again after close; every GATT call below checks it and does nothing
     * when it is null.
     */
    private BluetoothGatt mBluetoothGatt;

    /**
     * Each event is forwarded as a broadcast; a non-success status is dropped silently, except in
     * onServicesDiscovered, which logs it.
     */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Discovery starts as soon as the link is up, so a successful discovery always follows
            // ACTION_GATT_CONNECTED; the connecting and disconnecting states broadcast nothing,
            // and status is not checked here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Log.i(TAG, "Connected to GATT server.");
                broadcastUpdate("ACTION_GATT_CONNECTED");
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.i(TAG, "Disconnected from GATT server.");
                broadcastUpdate("ACTION_GATT_DISCONNECTED");
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery only logs, so a receiver waiting for
            // ACTION_GATT_SERVICES_DISCOVERED hears nothing.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_SERVICES_DISCOVERED");
            } else {
                Log.w(TAG, "onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read replies go out as ACTION_DATA_AVAILABLE, kept apart from notifications so a
            // receiver can tell a reply from a push.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_DATA_AVAILABLE", characteristic);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Notifications carry no status, so every change is broadcast as ACTION_DATA_CHANGED
            // with the value.
            broadcastUpdate("ACTION_DATA_CHANGED", characteristic);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only the UUID is sent on a write success, not the value written.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate("ACTION_GATT_WRITE_SUCCESS", characteristic.getUuid());
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The UUID is that of the characteristic owning the descriptor, so the receiver
                // learns which subscription finished.
                broadcastUpdate("ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS", descriptor.getCharacteristic().getUuid());
            }
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Only the event is broadcast; the rssi value itself is not put in the Intent.
                broadcastUpdate("ACTION_GATT_RSSI");
            }
        }
    };

    private void broadcastUpdate(final String action) {
        sendBroadcast(new Intent(action));
    }

    private void broadcastUpdate(final String action, final UUID uuid) {
        final Intent intent = new Intent(action);
        intent.putExtra("UUID", uuid.toString());
        sendBroadcast(intent);
    }

    /**
     * EXTRA_DATA holds what getValue returns at callback time; UUID is the characteristic's, as a
     * string.
     */
    private void broadcastUpdate(final String action, final BluetoothGattCharacteristic characteristic) {
        final Intent intent = new Intent(action);
        intent.putExtra("EXTRA_DATA", characteristic.getValue());
        intent.putExtra("UUID", characteristic.getUuid().toString());
        sendBroadcast(intent);
    }

    /**
     * In-process binding; getService is package-private, so only callers in this package reach the
     * service.
     */
    public class LocalBinder extends Binder {
        RBLService getService() {
            return RBLService.this;
        }
    }

    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        // The same binder is returned on every bind.
        return mBinder;
    }

    /**
     * Takes the Bluetooth adapter from the system; false when there is none.
     */
    public boolean initialize() {
        // The manager is cached after the first success, but the adapter is fetched again on every
        // call.
        if (mBluetoothManager == null) {
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * Connects to the lock at this address; a gatt still open to the same address is reconnected.
     */
    public boolean connect(final String address) {
        // Returns false without touching the gatt when initialize has not found an adapter or the
        // address is null.
        if (mBluetoothAdapter == null || address == null) {
            Log.w(TAG, "BluetoothAdapter not initialized or unspecified address.");
            return false;
        }

        // Same address with a gatt still held reconnects it instead of building a new one; the
        // platform's result is returned.
        if (address.equals(mBluetoothDeviceAddress) && mBluetoothGatt != null) {
            Log.d(TAG, "Trying to use an existing mBluetoothGatt for connection.");
            return mBluetoothGatt.connect();
        }

        // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
        // Bluetooth address.
        final BluetoothDevice device = mBluetoothAdapter.getRemoteDevice(address);
        // The old gatt is closed before it is replaced, so only one client is held at a time.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
        }
        // autoConnect false asks for a direct attempt; true returned here means only that the
        // attempt started, and the outcome arrives in onConnectionStateChange.
        mBluetoothGatt = device.connectGatt(this, false, mGattCallback);
        mBluetoothDeviceAddress = address;
        return true;
    }

    /**
     * The gatt is kept after disconnect, so connect with the same address can reuse it.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * Nulling the field makes every later GATT call a no-op until connect runs again; the address
     * is kept.
     */
    public void close() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
    }

    public String getBluetoothDeviceAddress() {
        return mBluetoothDeviceAddress;
    }

    /**
     * The E1K service of the open gatt, or null.
     */
    public BluetoothGattService getSupportedGattService() {
        // Null before connect and after close; getService also gives null until discovery has
        // finished.
        if (mBluetoothGatt == null)
            return null;
        return mBluetoothGatt.getService(UUID_BLE_E1K_SERVICE);
    }

    /**
     * The platform's boolean result is not passed back; the reply arrives as
     * ACTION_DATA_AVAILABLE.
     */
    public void readCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null)
            mBluetoothGatt.readCharacteristic(characteristic);
    }

    /**
     * The caller sets the characteristic's value first; completion arrives as
     * ACTION_GATT_WRITE_SUCCESS.
     */
    public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        if (mBluetoothGatt != null)
            mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Turns notifications of the characteristic on or off, here and in the lock's BLE_CCCD.
     */
    public void setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if (mBluetoothGatt == null)
            return;
        // The local flag routes changes to onCharacteristicChanged, and the descriptor write below
        // asks the lock to send them; both are needed for notifications to arrive.
        mBluetoothGatt.setCharacteristicNotification(characteristic, enabled);

        // A characteristic without a BLE_CCCD descriptor gets only the local flag.
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(RBLGattAttributes.BLE_CCCD));
        if (descriptor != null) {
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            // Completion arrives as ACTION_GATT_DESCRIPTOR_WRITE_SUCCESS.
            mBluetoothGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * The result arrives as ACTION_GATT_RSSI.
     */
    public void readRssi() {
        if (mBluetoothGatt != null)
            mBluetoothGatt.readRemoteRssi();
    }
}
