package tw.com.telraro.netbox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Builds the history pages a lock's driver gives: a 2-byte range, then seven 20-byte records. */
class History {

    /** One record: year (LE), month, day, hour, minute, second, phone name 12, open type. */
    static byte[] record(int year, int month, int day, int hour, int minute, String name, int type) {
        return ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).putShort((short) year).put((byte) month)
                .put((byte) day).put((byte) hour).put((byte) minute).put((byte) 0)
                .put(Arrays.copyOf(name.getBytes(), 12)).put((byte) type).array();
    }

    static byte[] page(int range, byte[]... records) {
        byte[] page = new byte[E1kLock.HISTORY_PAGE_SIZE];
        page[0] = (byte) range;
        page[1] = (byte) (range >> 8);
        for (int i = 0; i < records.length; i++)
            System.arraycopy(records[i], 0, page, 2 + 20 * i, 20);
        return page;
    }

    /** Range 0: Android, keypad and a rear tamper alarm; range 5: tag, iOS and the Supervisor. */
    static void give(E1kLock lock) {
        lock.historyPage(0, page(0, record(2026, 3, 1, 10, 0, "Ann", 1), record(2026, 3, 2, 11, 0, "Bob", 3),
                record(2026, 3, 3, 12, 0, "Door", 0x30)));
        lock.historyPage(5, page(5, record(2026, 3, 5, 9, 0, "Cat", 4), record(2026, 3, 6, 9, 30, "Dan", 2),
                record(2026, 3, 4, 8, 0, "Supervisor", 1)));
    }
}
