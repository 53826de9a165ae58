/*
 * Contract for converting raw audio bytes into 16-bit samples, plus a name.
 */
package audio;

public interface AudioDecoder {
	public short[] decode(byte[] audioData, int length, int offset);
	public String getName();
}
