/*
 * Drives an rh06 reader over the audio link by sending CommandFrame requests and parsing
 * ResponseFrame replies. Each public operation calls ensureIdle, sends one frame and reads the
 * reply through receiveReply. It calls endCommand in a finally block, so that step runs even when
 * an AudioException escapes. Reply validation is the same for every operation, which keeps the
 * error codes consistent across them.
 */
package device.legacy;

import android.content.Context;

import audio.AudioException;
import audio.BaseReader;
import jack.reader.core.DataParser;
import jack.reader.core.ReplyParser;
import jack.reader.core.StatusParser;
import frame.CommandFrame;
import frame.ResponseFrame;

public class Rh06Device extends BaseReader {

	public Rh06Device(Context context, int volume) {
		// The constructor registers one ResponseFrame, ReplyParser, StatusParser and DataParser
		// with ProtocolRegistry every time a device is constructed.
		super(context, volume, "rh06", "3v6");

		ProtocolRegistry.register(new ResponseFrame());
		ProtocolRegistry.register(new ReplyParser());
		ProtocolRegistry.register(new StatusParser());
		ProtocolRegistry.register(new DataParser());
	}

	/**
	 * Checks are applied in order. A parse failure gives -303, a no-ask status gives -203 and
	 * reply command 0x02 gives -205. Any other command that differs from expectation gives -302,
	 * so a 0x02 reply reports -205 even when 0x02 was expected.
	 */
	private ResponseFrame receiveReply(int timeout, byte expectation)
			throws AudioException {
		byte[] reply = receive(timeout);
		ResponseFrame replyFrame = new ResponseFrame();

		int code = replyFrame.exchange(reply);
		if (code != 0) {
			throw new AudioException(-303,
					"communicate failed: " + code);
		}

		if (replyFrame.isNoAsk()) {
			throw new AudioException(-203, "reply noask");
		}

		if (replyFrame.cmd == (byte) 0x02) {
			throw new AudioException(-205, "battery low");
		}

		if (replyFrame.cmd != expectation) {
			throw new AudioException(-302,
					"wrong cmd: " + replyFrame.cmd + " expect: " + expectation);
		}

		return replyFrame;
	}

	/**
	 * Sends command 8 with page and count as its two data bytes, and returns the reply payload
	 * once its length is checked.
	 */
	public byte[] sendCommand(byte page, byte count) throws AudioException {

		ensureIdle();
		ResponseFrame replyFrame;

		try {
			CommandFrame question = new CommandFrame((byte) 8);
			question.setData(new byte[] { page, count });

			send(question.toBytes());
			replyFrame = receiveReply(replyTimeout, question.command);
			// An empty first reply is read once more with the same timeout. The second reply is
			// used whatever its length.
			if (replyFrame.length == 0) {
				replyFrame = receiveReply(replyTimeout, question.command);
			}
			// A two-byte reply goes to checkStatus before the length check, so a status code can
			// surface as its own error.
			if (replyFrame.length == 2) {
				checkStatus(replyFrame.payload);
			}

			// Payload size is checked against count * 4, e.g. count = 3 expects 12 bytes.
			checkLength(replyFrame.payload.length, count * 4);
			return replyFrame.payload;
		} finally {
			endCommand();
		}
	}

	public byte[] readPayload(byte[] statusId) throws AudioException {
		ensureIdle();
		ResponseFrame replyFrame;

		boolean allZero = true;

		try {
			CommandFrame question = new CommandFrame((byte) 3);
			question.setData(new byte[] { 4 });

			send(question.toBytes());
			replyFrame = receiveReply(replyTimeout, question.command);
			if (replyFrame.length == 0) {
				// The second read here uses a fixed 6000 timeout instead of replyTimeout.
				replyFrame = receiveReply(6000, question.command);
			}
			for (byte tmp : replyFrame.payload) {
				if (tmp != 0) {
					allZero = false;
					break;
				}
			}

			// A payload made only of zero bytes returns null in place of data.
			if (allZero)
				return null;
			// A four-byte reply is returned whole. Otherwise byte 0 is a status that is copied
			// into statusId[0], and the rest is returned. For example, a reply of length 5 gives 4
			// data bytes.
			if (replyFrame.length == 4)
				return replyFrame.payload;
			if (statusId != null) {
				statusId[0] = replyFrame.payload[0];
			}
			byte[] data = new byte[replyFrame.length - 1];
			System.arraycopy(replyFrame.payload, 1, data, 0, replyFrame.length - 1);
			return data;
		} finally {
			endCommand();
		}
	}

	public int readCounter() throws AudioException {
		ensureIdle();
		int counter = 0;

		beginCommand((byte) 1);

		try {
			CommandFrame frame = new CommandFrame((byte) 1);
			send(frame.toBytes());

			ResponseFrame result = receiveReply(replyTimeout, frame.command);
			// Any length other than 4 is rejected before the payload is indexed, so the loop below
			// cannot run past its end.
			if (result.length != 4) {
				throw new AudioException(-302,
						"invalid len: " + result.length);
			}

			// Big-endian 32-bit counter
			for (int i = 0; i < 4; i++) {
				// For example, payload 00 00 01 02 gives (1 << 8) | 2 = 258. The & 0xff stops
				// bytes above 0x7f from sign-extending into the higher bits.
				counter |= ((result.payload[i] & 0xff) << (24 - i * 8));
			}

			// finishCommand runs only after a valid read. abortCommand runs on every path that enters
			// the try.
			finishCommand();
		} finally {
			abortCommand();
			endCommand();
		}

		return counter;
	}
}
