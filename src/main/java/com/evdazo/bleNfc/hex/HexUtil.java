/*
 * Converts byte arrays to uppercase hex strings and back. It also turns a percent-encoded string
 * into bytes: each escape contributes its two hex digits, and each other character contributes the
 * low byte of its code.
 */
package com.evdazo.bleNfc.hex;

public class HexUtil {
    private static byte hexValue(char c) {
        // The character's position in the digit string is its value, e.g. 'A' at 10 and 'F' at 15.
        return (byte)"0123456789ABCDEFabcdef".indexOf(c);
    }

    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        StringBuilder result = new StringBuilder();

        for (byte b : bytes) {
            result.append(String.format("%02X", b & 0xFF));
        }
        return result.toString();
    }

    public static byte[] hexToBytes(String str) {
        if (str == null || str.equals("")) {
            return null;
        }
        str = str.toUpperCase();
        // An odd length drops the last character, e.g. "1a2" gives {0x1A}.
        int byteCount = str.length() / 2;
        char[] chars = str.toCharArray();

        byte[] result = new byte[byteCount];
        
        for (int i = 0; i < byteCount; i++) {
            result[i] = (byte)((hexValue(chars[i * 2]) << 4) | hexValue(chars[i * 2 + 1]));
        }
        return result;
    }

    public static byte[] percentDecode(String str) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < str.length(); ) {
            if (str.charAt(i) == '%') {
                if (i + 2 < str.length()) {
                    result.append(str.substring(i + 1, i + 3));
                }
                i += 3;
            } else {
                // For example, "%41b" becomes "4162" and then {0x41, 0x62}. A '%' without two
                // following characters is skipped together with them, and nothing decoded yields
                // null from hexToBytes.
                result.append(String.format("%02X", str.charAt(i) & 0xFF));
                i++;
            }
        }

        return HexUtil.hexToBytes(result.toString());
    }
}
