// Stand-in (test only) for the BH04 Bluetooth-LE NFC reader: it advertises, takes the GATT
// connection through Robolectric's Bluetooth shadows and answers the app's frames from its own
// state (name, battery, buzzer) and the card in its field, on its own thread.
package standin.bh04;

import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import standin.GattPeripheral;

/**
 * The reader's side of the link. Frames both ways: 02h | CMD | LEN (2 bytes) | DATA | XOR of CMD
 * to DATA; a reply is CMD|80h with a status byte (0 = done) first in DATA; 40h is the card event.
 * A link takes 100 ms to come up, as over the air.
 */
public class Bh04Reader extends GattPeripheral {
    public static final String ADDRESS = "D0:B5:C2:04:00:01";

    public final MifareClassic1k mifareClassic = new MifareClassic1k();
    public final Ntag213 ntag213 = new Ntag213();
    public final Iso15693Tag iso15693 = new Iso15693Tag();
    public final BankCard bankCard = new BankCard();
    public final Em4423t em4423t = new Em4423t();

    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    private volatile String name = "BH04";
    private volatile int batteryMillivolts = 3990;
    private volatile int beeps;
    private volatile Card field;
    private volatile int fieldOffs;
    private Card active;
    private ScheduledFuture<?> autoSearch;
    private int autoSearchMode;

    public Bh04Reader() {
        super(ADDRESS, "BH04", -50, 100);
    }

    /** Puts this card (or none) in the field; the card selected before is gone from the field. */
    public void placeCard(Card card) {
        run(() -> {
            field = card;
            if (active != card) {
                active = null;
            }
            return null;
        });
    }

    public void setBatteryMillivolts(int millivolts) {
        batteryMillivolts = millivolts;
    }

    public String getName() {
        return name;
    }

    public int getBeepCount() {
        return beeps;
    }

    public boolean isAutoSearching() {
        return run(() -> autoSearch != null);
    }

    /** Times the app switched the RF field off (it does so at the end of each card operation). */
    public int getFieldOffCount() {
        return fieldOffs;
    }

    /** Runs a step on the reader's thread and waits for it. */
    private <T> T run(Callable<T> step) {
        try {
            return radio.submit(step).get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Flags, the complete local name, and manufacturer data 01 7F (the mark the app scans for). */
    @Override
    protected byte[] scanRecord() {
        byte[] nameBytes = name.getBytes(Charset.forName("UTF-8"));
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{0x02, 0x01, 0x06}, 0, 3);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        record.write(new byte[]{0x03, (byte) 0xFF, 0x01, 0x7F}, 0, 4);
        return Arrays.copyOf(record.toByteArray(), 62);
    }

    @Override
    protected void onLinkDown() {
        active = null;
        stopAutoSearch();
        received.reset();
    }

    @Override
    protected void onWrite(byte[] chunk) {
        received.write(chunk, 0, chunk.length);
        byte[] buffer = received.toByteArray();
        int start = 0;
        while (buffer.length - start >= 5) {
            if (buffer[start] != 0x02) {
                start++;
                continue;
            }
            int length = ((buffer[start + 2] & 0xFF) << 8) | (buffer[start + 3] & 0xFF);
            if (buffer.length - start < length + 5) {
                break;
            }
            byte check = 0;
            for (int i = start + 1; i < start + 4 + length; i++) {
                check ^= buffer[i];
            }
            if (check == buffer[start + 4 + length]) {
                handle(buffer[start + 1], Arrays.copyOfRange(buffer, start + 4, start + 4 + length));
                start += length + 5;
            } else {
                start++;
            }
        }
        received.reset();
        received.write(buffer, start, buffer.length - start);
    }

    private void handle(byte command, byte[] data) {
        byte[] answer = answer(command, data);
        byte[] reply = new byte[answer == null ? 1 : answer.length + 1];
        reply[0] = (byte) (answer == null ? 1 : 0);
        if (answer != null) {
            System.arraycopy(answer, 0, reply, 1, answer.length);
        }
        send((byte) (command | 0x80), reply);
    }

    /** The reply data after the status byte, or null for a failure (status 1). */
    private byte[] answer(byte command, byte[] data) {
        switch (command) {
            case 0x01:
                return name.getBytes(Charset.forName("UTF-8"));
            case 0x02:
                if (data.length == 0 || data.length > 20) {
                    return null;
                }
                name = new String(data, Charset.forName("UTF-8"));
                shadowOf(device).setName(name);
                return new byte[0];
            case 0x03:
                return new byte[]{(byte) (batteryMillivolts >> 8), (byte) batteryMillivolts};
            case 0x04:
                beeps += data[4] & 0xFF;
                return new byte[0];
            case 0x05:
                active = null;
                fieldOffs++;
                return new byte[0];
            case 0x10:
                return describe(search(data[0]));
            case 0x11:
                stopAutoSearch();
                autoSearchMode = data[1];
                autoSearch = radio.scheduleWithFixedDelay(this::poll, 0, Math.max(1, data[0] & 0xFF) * 10L,
                        TimeUnit.MILLISECONDS);
                return new byte[0];
            case 0x12:
                stopAutoSearch();
                return new byte[0];
            default:
                return cardCommand(command, data);
        }
    }

    private byte[] cardCommand(byte command, byte[] data) {
        Card card = active;
        if (card == null) {
            return null;
        }
        switch (command) {
            case 0x20:
                return card instanceof BankCard ? ((BankCard) card).apdu(data) : null;
            case 0x21:
                if (!(card instanceof MifareClassic1k) || !Arrays.equals(Arrays.copyOfRange(data, 8, data.length), card.uid)) {
                    return null;
                }
                return ((MifareClassic1k) card).authenticate(data[0] & 0xFF, data[1] == 0x0B,
                        Arrays.copyOfRange(data, 2, 8)) ? new byte[0] : null;
            case 0x22:
                return card instanceof MifareClassic1k ? ((MifareClassic1k) card).exchange(data) : null;
            case 0x23:
                return card instanceof Type2Tag ? ((Type2Tag) card).exchange(data) : null;
            case 0x24:
                return card instanceof Type2Tag
                        ? ((Type2Tag) card).fastRead(data[0] & 0xFF, (data[0] & 0xFF) + (data[1] & 0xFF) - 1) : null;
            case 0x25:
            case 0x26: {
                if (!(card instanceof Iso15693Tag)) {
                    return null;
                }
                // Flags: addressed, high data rate, and the option flag when asked.
                byte[] frame = new byte[data.length + 1];
                frame[0] = (byte) (data[9] != 0 ? 0x62 : 0x22);
                frame[1] = (byte) (command == 0x25 ? 0x20 : 0x21);
                System.arraycopy(data, 0, frame, 2, 9);
                System.arraycopy(data, 10, frame, 11, data.length - 10);
                return ((Iso15693Tag) card).transceive(frame);
            }
            case 0x27:
                return card instanceof Iso15693Tag ? ((Iso15693Tag) card).transceive(data) : null;
            default:
                return null;
        }
    }

    /** Mode 1 polls ISO 14443-A only, mode 2 every protocol; the card found is selected. */
    private Card search(byte mode) {
        Card card = field;
        active = card != null && (mode == 2 || card.isIso14443A()) ? card : null;
        if (active != null) {
            active.select();
        }
        return active;
    }

    private static byte[] describe(Card card) {
        if (card == null) {
            return new byte[]{0};
        }
        byte[] data = new byte[2 + card.uid.length + card.ats.length];
        data[0] = (byte) card.type;
        data[1] = (byte) card.uid.length;
        System.arraycopy(card.uid, 0, data, 2, card.uid.length);
        System.arraycopy(card.ats, 0, data, 2 + card.uid.length, card.ats.length);
        return data;
    }

    /** One auto search poll: a card newly in the field (none selected) is selected and reported. */
    private void poll() {
        if (active == null && field != null && search((byte) autoSearchMode) != null) {
            send((byte) 0x40, describe(active));
        }
    }

    private void stopAutoSearch() {
        if (autoSearch != null) {
            autoSearch.cancel(false);
            autoSearch = null;
        }
    }

    private void send(byte command, byte[] data) {
        byte[] frame = new byte[data.length + 5];
        frame[0] = 0x02;
        frame[1] = command;
        frame[2] = (byte) (data.length >> 8);
        frame[3] = (byte) data.length;
        System.arraycopy(data, 0, frame, 4, data.length);
        for (int i = 1; i < frame.length - 1; i++) {
            frame[frame.length - 1] ^= frame[i];
        }
        send(frame);
    }
}
