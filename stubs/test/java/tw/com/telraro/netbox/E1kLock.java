/*
 * Stand-in for an E1K door lock (a device, which is not rebuilt here). Under Robolectric it
 * advertises the E1K service to the phone's scans, offers that service with every characteristic
 * of RBLGattAttributes when the app connects, and records each write before the app hears of it.
 * A write to USERS_LIST_RANGE or HISTORY_RANGE puts the page its driver gave for that range (or an
 * empty one) into USERS_LIST_DATA or HISTORY_DATA; a write to TAG_MANAGE puts the driver's reply,
 * if any, into TAG_MANAGE; any other characteristic keeps what was written. The lock never builds
 * user or history records itself: its driver gives those bytes.
 */
package tw.com.telraro.netbox;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import static org.robolectric.Shadows.shadowOf;

public class E1kLock {
    static final int USERS_PAGE_SIZE = 2 + 4 * 54;
    static final int HISTORY_PAGE_SIZE = 2 + 7 * 20;

    public final String name;
    public final String address;
    public final BluetoothDevice device;
    private final BluetoothGattService service;
    private volatile int rssi;
    private volatile boolean advertising;
    private volatile BluetoothGatt gatt;
    private volatile byte[] tagReply;
    private final Map<Integer, byte[]> usersPages = new ConcurrentHashMap<>();
    private final Map<Integer, byte[]> historyPages = new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Every write the lock received, in order. */
    public final List<Write> writes = Collections.synchronizedList(new ArrayList<>());

    public static class Write {
        public final UUID uuid;
        public final byte[] data;

        Write(UUID uuid, byte[] data) {
            this.uuid = uuid;
            this.data = data;
        }
    }

    public E1kLock(String name, String address, int rssi) {
        this.name = name;
        this.address = address;
        this.rssi = rssi;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        service = new BluetoothGattService(RBLService.UUID_BLE_E1K_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        try {
            for (Field f : RBLGattAttributes.class.getDeclaredFields()) {
                if (!f.getName().startsWith("BLE_E1K_") || f.getName().equals("BLE_E1K_SERVICE"))
                    continue;
                BluetoothGattCharacteristic ch = new BluetoothGattCharacteristic(UUID.fromString((String) f.get(null)),
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                ch.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(RBLGattAttributes.BLE_CCCD),
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                ch.setValue(new byte[0]);
                service.addCharacteristic(ch);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        shadowOf(device).setGattConnectionInterceptor(this::onNewGatt);
    }

    /** Sets what a read of this characteristic returns until the next write to it. */
    public E1kLock set(UUID uuid, byte[] value) {
        service.getCharacteristic(uuid).setValue(value);
        return this;
    }

    public E1kLock config(boolean doorSensor, int lockType, int delay, int admKey, int irSensor) {
        return set(RBLService.UUID_BLE_E1K_ADMIN_CONFIG, ByteBuffer.allocate(7).order(ByteOrder.LITTLE_ENDIAN)
                .put((byte) (doorSensor ? 1 : 0)).put((byte) lockType).putShort((short) delay)
                .putShort((short) admKey).put((byte) irSensor).array());
    }

    public E1kLock deviceName(String deviceName) {
        byte[] text = deviceName.getBytes(StandardCharsets.UTF_8);
        byte[] value = new byte[17];
        Arrays.fill(value, (byte) ' ');
        value[0] = (byte) text.length;
        System.arraycopy(text, 0, value, 1, text.length);
        return set(RBLService.UUID_BLE_E1K_ADMIN_DEVICE_NAME, value);
    }

    public E1kLock firmware(int major, int minor) {
        return set(RBLService.UUID_BLE_E1K_FW_VERSION, new byte[]{(byte) major, (byte) minor});
    }

    /** The page (range byte, max byte, four 54-byte records) a users range write brings. */
    public E1kLock usersPage(int range, byte[] page) {
        usersPages.put(range, page);
        return this;
    }

    /** The page (2-byte range, seven 20-byte records) a history range write brings. */
    public E1kLock historyPage(int range, byte[] page) {
        historyPages.put(range, page);
        return this;
    }

    /** What TAG_MANAGE holds after the next writes to it; null keeps what was written. */
    public E1kLock tagReply(byte[] reply) {
        tagReply = reply;
        return this;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    /** Delivers a scan result to each active scan every 300 ms until stop(). */
    public void advertise() {
        advertising = true;
        handler.post(advertiseTick);
    }

    /** Goes out of range: no more advertising. */
    public void stop() {
        advertising = false;
        handler.removeCallbacks(advertiseTick);
    }

    /** The lock ends the link on its side. */
    public void drop() {
        handler.post(() -> {
            if (gatt != null)
                gatt.disconnect();
        });
    }

    public List<byte[]> writesTo(UUID uuid) {
        List<byte[]> out = new ArrayList<>();
        synchronized (writes) {
            for (Write w : writes)
                if (w.uuid.equals(uuid))
                    out.add(w.data);
        }
        return out;
    }

    public byte[] lastWrite(UUID uuid) {
        List<byte[]> all = writesTo(uuid);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    private final Runnable advertiseTick = new Runnable() {
        @Override
        public void run() {
            if (!advertising)
                return;
            List<ScanCallback> callbacks;
            try {
                callbacks = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
            } catch (ConcurrentModificationException e) {
                callbacks = Collections.emptyList();
            }
            for (ScanCallback callback : callbacks) {
                callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES,
                        new ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, SystemClock.elapsedRealtimeNanos()));
            }
            handler.postDelayed(this, 300);
        }
    };

    private byte[] advertisement() {
        ByteArrayOutputStream adv = new ByteArrayOutputStream();
        adv.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(RBLService.UUID_BLE_E1K_SERVICE.getLeastSignificantBits());
        uuid.putLong(RBLService.UUID_BLE_E1K_SERVICE.getMostSignificantBits());
        adv.write(17);
        adv.write(0x07);
        adv.write(uuid.array(), 0, 16);
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        adv.write(text.length + 1);
        adv.write(0x09);
        adv.write(text, 0, text.length);
        return adv.toByteArray();
    }

    private void onNewGatt(BluetoothGatt newGatt) {
        gatt = newGatt;
        shadowOf(newGatt).setGattCallback(new Link(shadowOf(newGatt).getGattCallback()));
        shadowOf(newGatt).addDiscoverableService(service);
        handler.post(newGatt::connect);
    }

    private void received(BluetoothGattCharacteristic ch) {
        UUID uuid = ch.getUuid();
        byte[] data = ch.getValue().clone();
        writes.add(new Write(uuid, data));
        if (uuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_RANGE)) {
            set(RBLService.UUID_BLE_E1K_ADMIN_USERS_LIST_DATA, page(usersPages, data[0] & 0xff, data, 1, USERS_PAGE_SIZE));
        } else if (uuid.equals(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_RANGE)) {
            int range = (data[0] & 0xff) | ((data[1] & 0xff) << 8);
            set(RBLService.UUID_BLE_E1K_ADMIN_HISTORY_DATA, page(historyPages, range, data, 2, HISTORY_PAGE_SIZE));
        } else if (uuid.equals(RBLService.UUID_BLE_E1K_ADMIN_USERS_TAG_MANAGE) && tagReply != null) {
            ch.setValue(tagReply.clone());
        }
    }

    private static byte[] page(Map<Integer, byte[]> pages, int range, byte[] rangeBytes, int rangeLength, int size) {
        byte[] page = pages.get(range);
        if (page != null)
            return page.clone();
        byte[] empty = new byte[size];
        System.arraycopy(rangeBytes, 0, empty, 0, rangeLength);
        return empty;
    }

    /** Sits between the phone's gatt and the app's callback, so the lock sees each write first. */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Link(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            app.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            app.onCharacteristicRead(g, ch, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
            received(ch);
            app.onCharacteristicWrite(g, ch, status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic ch) {
            app.onCharacteristicChanged(g, ch);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            app.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            app.onReadRemoteRssi(g, rssi, status);
        }
    }
}
