/*
 * Computes a 16-bit CRC bit by bit, most significant bit first, over buf[offset, offset+length).
 * FrameAssembler uses it on the bytes between the head and the checksum.
 */
package app.bluetooth.protocol;

/**
 * Frame check of the reader link: CRC-16/CCITT-FALSE (polynomial 0x1021, initial value 0xFFFF).
 */
public class Checksum {

    public static int compute(byte[] buf, int offset, int length) {
        int crc = 0xFFFF;
        for (int i = offset; i < offset + length; i++) {
            crc ^= (buf[i] & 0xFF) << 8;
            for (int bit = 0; bit < 8; bit++) {
                if ((crc & 0x8000) != 0) {
                    crc = (crc << 1) ^ 0x1021;
                } else {
                    crc <<= 1;
                }
            }
            // Masks off the bits that the left shifts carried past bit 15.
            crc &= 0xFFFF;
        }
        return crc;
    }
}
