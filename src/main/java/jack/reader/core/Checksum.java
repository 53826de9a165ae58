/*
 * Adds buffer[offset] through buffer[offset+length-1] as signed bytes and keeps the low 8 bits:
 * 0xF0 and 0x20 give 0x10.
 */
package jack.reader.core;

/**
 * Frame checksum of the audio-jack readers: the 8-bit sum of the bytes, modulo 256, the same
 * rule as a command frame's check byte (command + length).
 */
public class Checksum {

	public static byte compute(byte[] buffer, int offset, int length) {
		int sum = 0;
		for (int i = offset; i < offset + length; i++) {
			sum += buffer[i];
		}
		return (byte) sum;
	}
}
