/*
 * Keeps compute as inherited; toHex prints buffer[offset] up to, but not including,
 * buffer[offset+length] through HexUtils.
 */
package sdk.core.common;

import java.util.Arrays;

import app.util.HexUtils;

/**
 * The reader checksum (jack.reader.core.Checksum) plus hex printing for log messages.
 */
public class Checksum extends jack.reader.core.Checksum {

    public static String toHex(byte[] buffer, int offset, int length) {
        return HexUtils.toHex(Arrays.copyOfRange(buffer, offset, offset + length));
    }
}
