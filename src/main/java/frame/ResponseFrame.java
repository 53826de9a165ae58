/*
 * Parses a reply frame into public fields that Rh06Device reads after exchange returns 0. The
 * frame is made of a status byte, a length byte, a command byte, the payload and a checksum.
 */
package frame;

import jack.reader.core.Checksum;
import protocol.Transceiver;

public class ResponseFrame implements Transceiver {

	private int parse(byte[] buffer) {
		// The error codes are: -1 when the buffer is shorter than three bytes, -2 for an unknown
		// status byte, -3 for a truncated payload and -4 for a checksum mismatch.
		if (buffer.length < 3) {
			return -1;
		}

		// A status of -2 marks a no-ask reply, which is accepted without reading length, cmd or
		// payload.
		if (buffer[0] == -2) {
			status = buffer[0];
			return 0;
		} else if (buffer[0] != 1) {
			return -2;
		}

		if (buffer[1] != 0) {
			int length = buffer[1] & 0xff;
			// Length n needs n + 4 bytes. The checksum is computed from index 1 over n + 2 bytes
			// and compared with the byte at n + 3.
			if (buffer.length < length + 4) {
				return -3;
			}

			if (buffer[length + 3] != Checksum
					.compute(buffer, 1, length + 2)) {
				return -4;
			}
		}

		status = buffer[0];
		length = buffer[1] & 0xff;
		cmd = buffer[2];
		// payload is assigned only when length is positive. A zero-length reply leaves it
		// unchanged, which is null on a new frame.
		if (length > 0) {
			payload = new byte[length];
			System.arraycopy(buffer, 3, payload, 0, length);
		}
		return 0;
	}

	// On failure, retry as if the status byte was corrupted or dropped.
	@Override
	public int exchange(byte[] buffer) {
		int result = parse(buffer);
		byte[] modified;
		if (result != 0) {
			modified = new byte[buffer.length];
			System.arraycopy(buffer, 0, modified, 0, buffer.length);
			modified[0] = 1;
			if (parse(modified) == 0) {
				return 0;
			}
		}

		if (result != 0) {
			// The second retry puts a 1 in front of the whole buffer, shifting every original byte
			// right by one.
			modified = new byte[buffer.length + 1];
			modified[0] = 1;
			System.arraycopy(buffer, 0, modified, 1, buffer.length);
			if (parse(modified) == 0) {
				return 0;
			}
		}

		// When both retries fail, the error code from the first parse is returned.
		return result;
	}

	public boolean isNoAsk() {
		return status == -2;
	}

	public byte status;
	public int length;
	public byte cmd;
	public byte[] payload;
}
