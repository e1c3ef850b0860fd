package tw.com.telraro.netbox;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/** Builds the users pages a lock's driver gives: range, max, four 54-byte records. */
class Users {

    /** One record: MAC, password 6, name 6, keypad, limit type, start 7, end 7, times, weekly, nick 12, tag MAC. */
    static byte[] record(String name, String password, String nick) {
        return record(name, password, nick, 1, 0, new int[]{2026, 1, 2, 8, 0, 0}, new int[]{2026, 12, 31, 18, 30, 0}, 0, 0,
                new byte[]{0, 0, 0, 0, 0, 0});
    }

    static byte[] record(String name, String password, String nick, int keypad, int type, int[] start, int[] end,
                         int times, int weekly, byte[] tag) {
        ByteBuffer b = ByteBuffer.allocate(54).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{0x11, 0x22, 0x33, 0x44, 0x55, (byte) (name.hashCode() & 0x7f)});
        b.put(padded(password, 6)).put(padded(name, 6)).put((byte) keypad).put((byte) type);
        for (int[] t : Arrays.asList(start, end))
            b.putShort((short) t[0]).put((byte) t[1]).put((byte) t[2]).put((byte) t[3]).put((byte) t[4]).put((byte) t[5]);
        b.put((byte) times).put((byte) weekly).put(Arrays.copyOf(nick.getBytes(), 12)).put(tag);
        return b.array();
    }

    /** A page of up to four records; missing slots are zeros. */
    static byte[] page(int range, byte[]... records) {
        byte[] page = new byte[E1kLock.USERS_PAGE_SIZE];
        page[0] = (byte) range;
        page[1] = 25;
        for (int i = 0; i < records.length; i++)
            System.arraycopy(records[i], 0, page, 2 + 54 * i, 54);
        return page;
    }

    static byte[] padded(String text, int size) {
        byte[] out = new byte[size];
        Arrays.fill(out, (byte) ' ');
        System.arraycopy(text.getBytes(), 0, out, 0, Math.min(size, text.length()));
        return out;
    }
}
