// Stand-in for the BU01 Bluetooth-LE UHF reader (test source only): it advertises, accepts the GATT
// connection and answers the app's frames through Robolectric's Bluetooth shadows, from its own state.
package standin.bu01;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import standin.GattPeripheral;

/**
 * The reader. Frames (both ways): 0xBB, type, command/status, u16 length, payload, 0x7E, u16
 * CRC-16/CCITT-FALSE over type..0x7E. Requests have type 0; replies type 1 with the command as
 * status, or status 0xFF and an error code; tag frames of an inventory type 2, the last one type 3;
 * the trigger key sends type 2 status 0xEB [1 pressed / 0 released]. Notifications carry at most
 * 20 bytes, so longer frames arrive split.
 */
public class Bu01Reader extends GattPeripheral {
    public static final int ERR_NO_TAG = 0x15, ERR_PARAMETER = 0x0E, ERR_LOW_BATTERY = 0x1F;
    private static final int LOW_BATTERY = 10;
    private static final int[] BANDS = { 0x11, 0x21, 0x22, 0x31, 0x41, 0x51, 0x52 };

    // what the phone wrote and the reader has not taken yet (radio thread)
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();

    // the reader's own state
    private volatile String name;
    private volatile int battery = 80;
    private volatile int buzzer = 1;
    private final int[] lights = { 1, 1, 1 };
    private final String version = "V2.3.1 BU01 UHF";
    private final long serial = 1903050017L;
    private volatile int band = 0x52;
    private volatile int power = 25;
    private volatile int session = 0, target = 0, q = 4;
    private volatile boolean answering = true;
    private volatile int requests;
    private final List<Bu01Tag> tags = new CopyOnWriteArrayList<>(Bu01Tag.defaultTags());

    public Bu01Reader(String address, String name) {
        super(address, name, -58, 0);
        this.name = name;
    }

    public void pressKey() {
        radio.execute(() -> send(frame(2, 0xEB, 1)));
    }

    public void releaseKey() {
        radio.execute(() -> send(frame(2, 0xEB, 0)));
    }

    /** Sends raw notifications, one per array, as they are (for frame faults). */
    public void sendNotifications(final byte[]... notifications) {
        radio.execute(() -> {
            for (byte[] n : notifications) {
                notifyApp(n);
            }
        });
    }

    /** A reader that hears requests but stops answering (a hung radio). */
    public void setAnswering(boolean answering) {
        this.answering = answering;
    }

    /** Tags in range; a test may change the list. */
    public List<Bu01Tag> tags() {
        return tags;
    }

    public String getName() {
        return name;
    }

    public void setBattery(int battery) {
        this.battery = battery;
    }

    public int getBuzzer() {
        return buzzer;
    }

    public synchronized int[] getLights() {
        return lights.clone();
    }

    public int getBand() {
        return band;
    }

    public int getPower() {
        return power;
    }

    public int[] getQuery() {
        return new int[] { session, target, q };
    }

    /** Requests the reader has taken so far. */
    public int getRequests() {
        return requests;
    }

    /** Waits until the reader has answered everything the phone has written so far. */
    public void sync() {
        try {
            radio.submit(() -> { }).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A frame as the reader sends it. */
    public static byte[] frame(int type, int status, int... payload) {
        byte[] data = new byte[payload.length];
        for (int i = 0; i < payload.length; i++) {
            data[i] = (byte) payload[i];
        }
        return frame(type, status, data);
    }

    public static byte[] frame(int type, int status, byte[] payload) {
        byte[] f = new byte[payload.length + 8];
        f[0] = (byte) 0xBB;
        f[1] = (byte) type;
        f[2] = (byte) status;
        f[3] = (byte) (payload.length >> 8);
        f[4] = (byte) payload.length;
        System.arraycopy(payload, 0, f, 5, payload.length);
        f[5 + payload.length] = 0x7E;
        int crc = crc(f, 1, payload.length + 5);
        f[6 + payload.length] = (byte) (crc >> 8);
        f[7 + payload.length] = (byte) crc;
        return f;
    }

    @Override
    protected void onLinkDown() {
        received.reset();
    }

    @Override
    protected byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[3 + 2 + n.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (n.length + 1);
        record[4] = 0x09;
        System.arraycopy(n, 0, record, 5, n.length);
        return record;
    }

    // ---- the reader's firmware (radio thread) -------------------------------------------------

    @Override
    protected void onWrite(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] buf = received.toByteArray();
        int start = 0;
        while (start < buf.length) {
            if (buf[start] != (byte) 0xBB) {
                start++;
                continue;
            }
            if (buf.length - start < 5) {
                break;
            }
            int size = ((buf[start + 3] & 0xFF) << 8) | (buf[start + 4] & 0xFF);
            if (buf.length - start < size + 8) {
                break;
            }
            byte[] f = Arrays.copyOfRange(buf, start, start + size + 8);
            start += size + 8;
            int crc = ((f[size + 6] & 0xFF) << 8) | (f[size + 7] & 0xFF);
            if (f[1] != 0 || f[size + 5] != 0x7E || crc != crc(f, 1, size + 5)) {
                continue; // not a request the firmware takes: no answer
            }
            requests++;
            byte[] reply = handle(f[2] & 0xFF, Arrays.copyOfRange(f, 5, 5 + size));
            if (answering && reply != null) {
                send(reply);
            }
        }
        received.reset();
        received.write(buf, start, buf.length - start);
    }

    private byte[] handle(int command, byte[] p) {
        switch (command) {
            case 0x03: // version
                return ok(command, version.getBytes(StandardCharsets.US_ASCII));
            case 0x06: // band
                return frame(1, command, band);
            case 0x07:
                if (p.length != 1 || Arrays.binarySearch(BANDS, p[0] & 0xFF) < 0) {
                    return error(ERR_PARAMETER);
                }
                band = p[0] & 0xFF;
                return frame(1, command, 0);
            case 0x0C: // select
                if (battery < LOW_BATTERY) {
                    return error(ERR_LOW_BATTERY);
                }
                return find(p) == null ? error(ERR_NO_TAG) : frame(1, command, 0);
            case 0x0D: // query parameters
                return frame(1, command, 0xE0 | session, (target << 7) | (q << 3));
            case 0x0E:
                if (p.length != 2 || (p[0] & 0xFC) != 0xE0 || (p[1] & 0x07) != 0) {
                    return error(ERR_PARAMETER);
                }
                session = p[0] & 0x03;
                target = (p[1] >> 7) & 0x01;
                q = (p[1] >> 3) & 0x0F;
                return frame(1, command, 0);
            case 0x15: // power, 0.1 dBm
                return frame(1, command, (power * 10) >> 8, power * 10);
            case 0x16: {
                int value = p.length == 2 ? ((p[0] & 0xFF) << 8) | (p[1] & 0xFF) : -1;
                if (value < 50 || value > 330) {
                    return error(ERR_PARAMETER);
                }
                power = value / 10;
                return frame(1, command, 0);
            }
            case 0x22:
                return inventory();
            case 0x29: // read
            case 0x39: // read while the tag's light is on
            case 0x46: // write
                return access(command, p);
            case 0x65: { // kill: pwd, len, epc
                byte[] refused = refuse(p, 0);
                return refused != null ? refused : result(command, addressed(p).kill(u32(p, 0)));
            }
            case 0x82: { // lock: pwd, len, epc, area, action
                byte[] refused = refuse(p, 2);
                if (refused != null) {
                    return refused;
                }
                int area = p[p.length - 2] & 0xFF;
                int action = p[p.length - 1] & 0xFF;
                if (area > 3 || action > 2) {
                    return error(ERR_PARAMETER);
                }
                return result(command, addressed(p).lock(u32(p, 0), area, action));
            }
            case 0xED: { // LED tag: pwd, len, epc, 03, 0001, 0001
                byte[] refused = refuse(p, 5);
                if (refused != null) {
                    return refused;
                }
                return addressed(p).answersLedCommand() ? frame(1, command, 0) : error(ERR_NO_TAG);
            }
            case 0xE2:
                return frame(1, command, battery);
            case 0xE3:
                if (p.length != 1 || (p[0] & 0xFF) > 1) {
                    return error(ERR_PARAMETER);
                }
                buzzer = p[0];
                return frame(1, command, 0);
            case 0xE5: // name
                if (p.length < 1 || p.length > 20) {
                    return error(ERR_PARAMETER);
                }
                name = new String(p, StandardCharsets.ISO_8859_1);
                shadowOf(device).setName(name);
                return frame(1, command, 0);
            case 0xE6:
                return frame(1, command, buzzer);
            case 0xE7:
                if (p.length != 3) {
                    return error(ERR_PARAMETER);
                }
                synchronized (this) {
                    for (int i = 0; i < 3; i++) {
                        lights[i] = p[i] == 0 ? 0 : 1;
                    }
                }
                return frame(1, command, 0);
            case 0xE8:
                synchronized (this) {
                    return frame(1, command, lights[0], lights[1], lights[2]);
                }
            case 0xEA:
                return frame(1, command, (int) (serial >> 24), (int) (serial >> 16), (int) (serial >> 8), (int) serial);
            default:
                return error(ERR_PARAMETER);
        }
    }

    private byte[] inventory() {
        if (battery < LOW_BATTERY) {
            return error(ERR_LOW_BATTERY);
        }
        List<Bu01Tag> seen = new ArrayList<>();
        for (Bu01Tag tag : tags) {
            if (!tag.isKilled()) {
                seen.add(tag);
            }
        }
        if (seen.isEmpty()) {
            return error(ERR_NO_TAG);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < seen.size(); i++) {
            Bu01Tag tag = seen.get(i);
            ByteArrayOutputStream payload = new ByteArrayOutputStream();
            payload.write(tag.getPc(), 0, 2);
            byte[] epc = tag.getEpc();
            payload.write(epc, 0, epc.length);
            payload.write(tag.getSignal(), 0, 4);
            byte[] f = frame(i == seen.size() - 1 ? 3 : 2, 0x22, payload.toByteArray());
            out.write(f, 0, f.length);
        }
        return out.toByteArray();
    }

    /** 0x29/0x39/0x46: pwd, len, epc, bank, u16 pointer, u16 count [, b7, duration | data]. */
    private byte[] access(int command, byte[] p) {
        int at = p.length < 6 ? 6 : 6 + length(p);
        int tail = command == 0x29 ? 5 : command == 0x39 ? 7 : Math.max(5, p.length - at);
        byte[] refused = refuse(p, tail);
        if (refused != null) {
            return refused;
        }
        Bu01Tag tag = addressed(p);
        int bank = p[at] & 0xFF;
        int pointer = ((p[at + 1] & 0xFF) << 8) | (p[at + 2] & 0xFF);
        int count = ((p[at + 3] & 0xFF) << 8) | (p[at + 4] & 0xFF);
        if (command == 0x46) {
            return result(command, tag.write(u32(p, 0), bank, pointer, count, Arrays.copyOfRange(p, at + 5, p.length)));
        }
        List<Byte> data = new ArrayList<>();
        int code = tag.read(u32(p, 0), bank, pointer, count, data);
        if (code != Bu01Tag.OK) {
            return error(code);
        }
        byte[] out = new byte[data.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = data.get(i);
        }
        return ok(command, out);
    }

    /**
     * The error answer for a tag command "pwd(4), u16 length, epc, tail more bytes", or null when
     * the command reaches a live tag.
     */
    private byte[] refuse(byte[] p, int tail) {
        if (p.length < 6 || p.length != 6 + length(p) + tail) {
            return error(ERR_PARAMETER);
        }
        if (battery < LOW_BATTERY) {
            return error(ERR_LOW_BATTERY);
        }
        return addressed(p) == null ? error(ERR_NO_TAG) : null;
    }

    private Bu01Tag addressed(byte[] p) {
        return find(Arrays.copyOfRange(p, 6, 6 + length(p)));
    }

    private static int length(byte[] p) {
        return ((p[4] & 0xFF) << 8) | (p[5] & 0xFF);
    }

    private Bu01Tag find(byte[] epc) {
        for (Bu01Tag tag : tags) {
            if (!tag.isKilled() && Arrays.equals(tag.getEpc(), epc)) {
                return tag;
            }
        }
        return null;
    }

    private static byte[] ok(int command, byte[] data) {
        return frame(1, command, data.length == 0 ? new byte[] { 0 } : data);
    }

    private static byte[] result(int command, int code) {
        return code == Bu01Tag.OK ? frame(1, command, 0) : error(code);
    }

    private static byte[] error(int code) {
        return frame(1, 0xFF, code);
    }

    private static long u32(byte[] p, int at) {
        return ((long) (p[at] & 0xFF) << 24) | ((p[at + 1] & 0xFF) << 16) | ((p[at + 2] & 0xFF) << 8) | (p[at + 3] & 0xFF);
    }

    private static int crc(byte[] buf, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x8000) != 0 ? ((crc << 1) ^ 0x1021) & 0xFFFF : (crc << 1) & 0xFFFF;
            }
        }
        return crc;
    }
}
