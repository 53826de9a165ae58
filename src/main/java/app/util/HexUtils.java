/*
 * Converts byte arrays to uppercase hex text in three layouts and parses hex strings back into
 * bytes.
 */
package app.util;

public class HexUtils {
    /**
     * Two uppercase digits per byte with no separators; a negative byte such as -85 prints as
     * "AB".
     */
    public static String toHex(byte[] bb) {
        StringBuilder stringBuilder = new StringBuilder();

        for(byte b : bb)
            stringBuilder.append(String.format("%02X", b));

        return stringBuilder.toString();
    }

    /**
     * Adds two spaces after every fourth byte: {01,02,03,04,05} gives "01020304  05", and trim
     * removes the gap left after a final full group.
     */
    public static String toHexGrouped(byte[] bb) {
        StringBuilder stringBuilder = new StringBuilder();

        for(int i = 0; i < bb.length; ) {
            stringBuilder.append(String.format("%02X", bb[i]));
            i++;
            if (i % 4 == 0)
                stringBuilder.append("  ");
        }

        return stringBuilder.toString().trim();
    }

    /**
     * One space between bytes, as in "01 AB FF"; trim drops the trailing one.
     */
    public static String toHexSpaced(byte[] bb) {
        StringBuilder stringBuilder = new StringBuilder();

        for(int i = 0; i < bb.length; i++) {
            stringBuilder.append(String.format("%02X", bb[i]) + " ");
        }

        return stringBuilder.toString().trim();
    }

    /**
     * Ignores spaces, throws an exception on an odd digit count, and parses each pair in base 16
     * before narrowing to byte, so "FF" becomes -1; a pair that is not hex throws
     * NumberFormatException.
     */
    public static byte[] parseHex(String hexStr) {
        hexStr = hexStr.replace(" ", "");

        if (hexStr.length() % 2 != 0) {
            throw new IllegalThreadStateException("hex error");
        }

        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < hexStr.length() / 2; i++) {
            String subStr = hexStr.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }

    /**
     * Same parsing without the length check: an odd trailing digit is dropped, so "ABC" gives the
     * single byte 0xAB.
     */
    public static byte[] parseHexUnchecked(String hexStr) {
        hexStr = hexStr.replace(" ", "");

        byte[] bytes = new byte[hexStr.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            String subStr = hexStr.substring(i * 2, i * 2 + 2);
            bytes[i] = (byte) Integer.parseInt(subStr, 16);
        }
        return bytes;
    }
}
