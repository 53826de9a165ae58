/*
 * Builds SELECT and READ RECORD commands for the card's payment applications and formats one
 * transaction log record as a line of text. parseRecord checks the status word and collects
 * primitive tag values into a map through the recursive parseTlv. It then appends the date, time,
 * amount, currency and merchant in that order, skipping any tag that is absent.
 */
package app.card;

import com.evdazo.bleNfc.hex.HexUtil;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Command APDUs that read a contactless bank card (EMV / PBOC) and the text of its transaction
 * records. A record is BER-TLV, optionally inside a record template (tag 70).
 */
public class BankCardApdu {
    /** UnionPay debit application. */
    private static final byte[] PRIMARY_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01};
    /** UnionPay credit application. */
    private static final byte[] ALTERNATE_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x02};
    /** The transaction log file, SFI 11: P2 = SFI << 3 | 4 (read record number P1). */
    private static final byte LOG_RECORD_P2 = 0x5C;

    private static final int TAG_DATE = 0x9A;
    private static final int TAG_TIME = 0x9F21;
    private static final int TAG_AMOUNT = 0x9F02;
    private static final int TAG_CURRENCY = 0x5F2A;
    private static final int TAG_MERCHANT = 0x9F4E;

    public static byte[] selectPrimaryApplication() {
        return select(PRIMARY_AID);
    }

    public static byte[] selectAlternateApplication() {
        return select(ALTERNATE_AID);
    }

    /** SELECT by AID: 00 A4 04 00 Lc AID 00. */
    private static byte[] select(byte[] aid) {
        // The new array is zero-filled, which supplies CLA 00, P2 00 and the final Le 00. An
        // 8-byte AID gives a 14-byte command.
        byte[] apdu = new byte[aid.length + 6];
        apdu[1] = (byte) 0xA4;
        apdu[2] = 0x04;
        apdu[4] = (byte) aid.length;
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        return apdu;
    }

    /** READ RECORD of log record number: 00 B2 number 5C 00. */
    public static byte[] readRecord(byte number) {
        return new byte[]{0x00, (byte) 0xB2, number, LOG_RECORD_P2, 0x00};
    }

    /**
     * One line for a record read with status 9000: date, time, amount with its currency code and
     * the merchant, e.g. "2024-03-18 12:30:05  25.80 (0156)  Coffee\r\n". Any other reply, such as
     * 6A83 (no such record), gives "".
     */
    public static String parseRecord(byte[] response) {
        int length = response == null ? 0 : response.length;
        // A reply of two bytes or fewer holds at most a status word and no record.
        if (length <= 2 || response[length - 2] != (byte) 0x90 || response[length - 1] != 0x00) {
            return "";
        }
        Map<Integer, byte[]> values = new HashMap<>();
        // The two status bytes are excluded from parsing.
        parseTlv(response, 0, length - 2, values);

        StringBuilder line = new StringBuilder();
        byte[] date = values.get(TAG_DATE);
        if (date != null) {
            String digits = HexUtil.bytesToHex(date);
            // The date is three BCD bytes YY MM DD shown as hex digits, so it is written as
            // 20YY-MM-DD.
            line.append("20").append(digits, 0, 2).append('-').append(digits, 2, 4).append('-').append(digits, 4, 6);
        }
        byte[] time = values.get(TAG_TIME);
        if (time != null) {
            // The time is three BCD bytes hh mm ss, written as hh:mm:ss.
            String digits = HexUtil.bytesToHex(time);
            line.append(' ').append(digits, 0, 2).append(':').append(digits, 2, 4).append(':').append(digits, 4, 6);
        }
        byte[] amount = values.get(TAG_AMOUNT);
        if (amount != null) {
            // The amount is BCD read as a decimal count of minor units: 00 00 00 00 25 80 gives
            // 2580, printed as 25.80.
            long cents = Long.parseLong(HexUtil.bytesToHex(amount));
            line.append("  ").append(String.format("%d.%02d", cents / 100, cents % 100));
        }
        byte[] currency = values.get(TAG_CURRENCY);
        if (currency != null) {
            // The currency code is shown as its raw digits in parentheses.
            line.append(" (").append(HexUtil.bytesToHex(currency)).append(')');
        }
        byte[] merchant = values.get(TAG_MERCHANT);
        if (merchant != null) {
            // PBOC writes merchant names in GBK; trailing padding is dropped.
            line.append("  ").append(new String(merchant, Charset.forName("GBK")).trim());
        }
        return line.append("\r\n").toString();
    }

    /** Puts the value of every primitive tag in data[start, end) into values; templates are opened. */
    private static void parseTlv(byte[] data, int start, int end, Map<Integer, byte[]> values) {
        // Walks objects until end. Each value is clamped to end, so a declared length past the
        // buffer yields a shorter value instead of an exception.
        int i = start;
        while (i < end) {
            // 00 and FF are padding between objects.
            if (data[i] == 0x00 || data[i] == (byte) 0xFF) {
                i++;
                continue;
            }
            // Bit 6 of the first tag byte marks a constructed object, whose value holds further
            // TLVs.
            boolean constructed = (data[i] & 0x20) != 0;
            int tag = data[i] & 0xFF;
            // When the low five bits are all set, the tag continues while the following bytes have
            // bit 8 set: 9F 21 gives 0x9F21.
            if ((data[i++] & 0x1F) == 0x1F) {
                do {
                    tag = (tag << 8) | (data[i] & 0xFF);
                } while ((data[i++] & 0x80) != 0 && i < end);
            }
            // A tag with no length byte left ends parsing.
            if (i >= end) {
                return;
            }
            int valueLength = data[i] & 0xFF;
            i++;
            // A length byte above 0x80 gives the count of the length bytes that follow: 81 C8
            // means 200.
            if (valueLength > 0x80) {
                int lengthBytes = valueLength & 0x7F;
                valueLength = 0;
                for (int k = 0; k < lengthBytes && i < end; k++) {
                    valueLength = (valueLength << 8) | (data[i++] & 0xFF);
                }
            }
            int valueEnd = Math.min(end, i + valueLength);
            // Templates such as 70 are opened in place, so their children land in the same map.
            if (constructed) {
                parseTlv(data, i, valueEnd, values);
            } else {
                // A tag seen twice keeps its last value.
                values.put(tag, Arrays.copyOfRange(data, i, valueEnd));
            }
            i = valueEnd;
        }
    }
}
