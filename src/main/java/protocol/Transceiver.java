/*
 * Single-method contract that takes received bytes and returns 0 on success or an error code, as
 * ResponseFrame does.
 */
package protocol;

public interface Transceiver {
	public int exchange(byte[] buffer);
}
