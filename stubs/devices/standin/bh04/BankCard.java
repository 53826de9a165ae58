// Stand-in (test only): a contactless bank card (ISO 14443-4, EMV / PBOC) in the field of the
// stand-in BH04 reader: one UnionPay debit application (AID A000000333010101) with a transaction
// log in SFI 11, each record a record template (70) of EMV data objects. Status words per ISO 7816-4.
package standin.bh04;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BankCard extends Card {
    static final byte[] AID = bytes(0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01);
    static final int LOG_SFI = 11;
    final List<byte[]> log = new ArrayList<>();
    private boolean selected;

    public BankCard() {
        super(1, bytes(0x08, 0x5B, 0x31, 0xC7), bytes(0x78, 0x80, 0x70, 0x02));
        addTransaction("240318", "123005", 2580, "Coffee House");
        addTransaction("240317", "081542", 300, "Metro Line 2");
        addTransaction("240315", "190211", 12850, "Supermarket");
    }

    /** Newest first, as in a log; date YYMMDD, time HHMMSS, amount in cents (CNY). */
    public void addTransaction(String date, String time, long cents, String merchant) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlv(body, 0x9A, bcd(date));
        tlv(body, 0x9F21, bcd(time));
        tlv(body, 0x9F02, bcd(String.format("%012d", cents)));
        tlv(body, 0x5F2A, bcd("0156"));
        tlv(body, 0x9F4E, Arrays.copyOf(merchant.getBytes(Charset.forName("GBK")), 20));
        tlv(body, 0x9C, new byte[1]);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        tlv(record, 0x70, body.toByteArray());
        log.add(record.toByteArray());
    }

    @Override
    void select() {
        selected = false;
    }

    /** One command APDU and the response APDU (data, SW1 SW2). */
    byte[] apdu(byte[] command) {
        if (command.length < 4) {
            return bytes(0x67, 0x00);
        }
        if (command[0] != 0x00) {
            // Only CLA 00 is accepted, so commands that an EMV card takes with CLA 80, such as GET
            // PROCESSING OPTIONS, get 6E00 here.
            return bytes(0x6E, 0x00);
        }
        int p1 = command[2] & 0xFF;
        int p2 = command[3] & 0xFF;
        switch (command[1]) {
            case (byte) 0xA4:
                if (p1 != 0x04 || command.length < 5 || command.length < 5 + (command[4] & 0xFF)) {
                    return bytes(0x6A, 0x86);
                }
                selected = Arrays.equals(Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xFF)), AID);
                return selected ? withStatus(fci()) : bytes(0x6A, 0x82);
            case (byte) 0xB2:
                if (!selected) {
                    return bytes(0x69, 0x85);
                }
                if ((p2 & 0x07) != 0x04) {
                    return bytes(0x6A, 0x86);
                }
                if (p2 >> 3 != LOG_SFI) {
                    return bytes(0x6A, 0x82);
                }
                if (p1 < 1 || p1 > log.size()) {
                    return bytes(0x6A, 0x83);
                }
                return withStatus(log.get(p1 - 1));
            default:
                return bytes(0x6D, 0x00);
        }
    }

    /** File control information: 6F with the DF name (84) and the proprietary template (A5). */
    private byte[] fci() {
        ByteArrayOutputStream proprietary = new ByteArrayOutputStream();
        tlv(proprietary, 0x50, "PBOC DEBIT".getBytes(Charset.forName("US-ASCII")));
        tlv(proprietary, 0x87, bytes(0x01));
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        tlv(body, 0x84, AID);
        tlv(body, 0xA5, proprietary.toByteArray());
        ByteArrayOutputStream fci = new ByteArrayOutputStream();
        tlv(fci, 0x6F, body.toByteArray());
        return fci.toByteArray();
    }

    private static byte[] withStatus(byte[] data) {
        byte[] response = Arrays.copyOf(data, data.length + 2);
        response[data.length] = (byte) 0x90;
        return response;
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag);
        // The length is always written as one byte. BER-TLV, as EMV uses it, writes lengths above
        // 127 as 81 followed by the length byte, so a value longer than 127 bytes would be encoded
        // differently here.
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] bcd(String digits) {
        byte[] result = new byte[digits.length() / 2];
        for (int i = 0; i < result.length; i++) {
            result[i] = (byte) Integer.parseInt(digits.substring(i * 2, i * 2 + 2), 16);
        }
        return result;
    }
}
