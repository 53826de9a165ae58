/*
 * Builds an outgoing request frame from a command byte, a length byte, a check byte, optional data
 * and a checksum. Call setData before toBytes for a frame that carries data. Without setData,
 * length stays 0 and toBytes emits only the three header bytes, with check equal to the command.
 */
package frame;

import jack.reader.core.Checksum;

public class CommandFrame
{
	public CommandFrame(byte command) {
		this.command = command;
		this.check = command;
	}

	public void setData(byte[] data) {
		this.data = data;
		// length counts the data plus the checksum byte. For example, two data bytes give a length
		// of 3 and a 6-byte frame, and check becomes command + 3, truncated to a byte.
		this.length = (byte) (data.length + 1);
		this.check = (byte) (this.command + this.length);
		this.checksum = Checksum.compute(data, 0, data.length);
	}

	// Layout: command, length, check, data..., checksum
	public byte[] toBytes() {
		if (length == 0) {
			return new byte[] { command, length, check };
		}

		byte[] buffer = new byte[length + 3];

		buffer[0] = command;
		buffer[1] = length;
		buffer[2] = check;
		System.arraycopy(data, 0, buffer, 3, data.length);
		buffer[buffer.length - 1] = checksum;

		return buffer;
	}

	public byte command;
	public byte length;
	public byte check;
	public byte[] data;
	public byte checksum;
}
