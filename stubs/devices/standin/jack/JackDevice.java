// Stand-in for a reader plugged into the phone's audio jack (the part the ru01 and rh06 stand-ins
// share): it hears the app through ShadowAudioTrack and answers through ShadowAudioRecord.
package standin.jack;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * The reader's side of the jack link, as audio.BaseReader describes it: binary FSK at 44100 Hz,
 * 32 samples a bit, a burst of 16 mark bits, bytes as start bit, 8 data bits LSB first and stop
 * bit, 2 mark bits and silence. Commands come in as [cmd, len, cmd+len, data, sum(data)] (or
 * [cmd, 0, cmd]); answers go out as [0x01, len, cmd, payload, sum(len..payload)] (or
 * [0x01, 0, cmd]), a garbled command gets the no-ack [0xFE, cmd, 0].
 */
public abstract class JackDevice {

	private static final int RATE = 44100;
	private static final int BIT = 32;
	private static final int AMPLITUDE = 12000;

	private final int markCycles;
	private final int spaceCycles;
	private final Demodulator ear;
	private final ArrayDeque<Short> mouth = new ArrayDeque<Short>();
	private volatile boolean plugged;

	private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, pcm, format) -> hear(pcm);

	private final ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource() {
		@Override
		public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
			speak(buffer, offset, size);
			// The microphone delivers in real time.
			try {
				Thread.sleep(size * 1000L / RATE);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return size;
		}
	};

	protected JackDevice(int markCycles, int spaceCycles) {
		this.markCycles = markCycles;
		this.spaceCycles = spaceCycles;
		ear = new Demodulator(markCycles, spaceCycles);
	}

	/** Plugs the reader in: audio hooks, then the sticky HEADSET_PLUG broadcast with state 1. */
	public void plugIn(Context context) {
		ShadowAudioTrack.addAudioDataListener(listener);
		ShadowAudioRecord.setSourceProvider(record -> source);
		plugged = true;
		context.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
	}

	/** Pulls the reader out: HEADSET_PLUG with state 0; the microphone goes quiet. */
	public void unplug(Context context) {
		plugged = false;
		ShadowAudioTrack.removeAudioDataListener(listener);
		context.sendStickyBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
	}

	/** One command frame heard from the app; data is empty when the frame has none. */
	protected abstract void onCommand(byte cmd, byte[] data);

	/** A frame the reader sends without being asked, or null; called when it has nothing to say. */
	protected byte[] unasked() {
		return null;
	}

	/** Sends [0x01, len, cmd, payload, checksum], or [0x01, 0, cmd] for an empty payload. */
	protected void answer(byte cmd, byte[] payload) {
		send(frame(cmd, payload));
	}

	static byte[] frame(byte cmd, byte[] payload) {
		if (payload.length == 0) {
			return new byte[] { 1, 0, cmd };
		}
		byte[] frame = new byte[payload.length + 4];
		frame[0] = 1;
		frame[1] = (byte) payload.length;
		frame[2] = cmd;
		System.arraycopy(payload, 0, frame, 3, payload.length);
		frame[frame.length - 1] = sum(frame, 1, payload.length + 2);
		return frame;
	}

	/** Plays one burst carrying these bytes as they are. */
	protected synchronized void send(byte[] bytes) {
		for (int i = 0; i < 16; i++) {
			tone(true);
		}
		for (byte b : bytes) {
			tone(false);
			for (int i = 0; i < 8; i++) {
				tone(((b >> i) & 1) != 0);
			}
			tone(true);
		}
		tone(true);
		tone(true);
		pause(3);
	}

	/** Silence on the line, in ms. */
	protected synchronized void pause(int ms) {
		for (int i = ms * RATE / 1000; i > 0; i--) {
			mouth.add((short) 0);
		}
	}

	private void tone(boolean mark) {
		int cycles = mark ? markCycles : spaceCycles;
		for (int i = 0; i < BIT; i++) {
			mouth.add((short) (AMPLITUDE * Math.sin(2 * Math.PI * cycles * i / BIT)));
		}
	}

	private synchronized void speak(short[] buffer, int offset, int size) {
		if (mouth.isEmpty() && plugged) {
			byte[] frame = unasked();
			if (frame != null) {
				pause(100);
				send(frame);
			}
		}
		for (int i = 0; i < size; i++) {
			Short sample = plugged ? mouth.poll() : null;
			buffer[offset + i] = sample == null ? 0 : sample;
		}
	}

	private synchronized void hear(byte[] pcm) {
		if (!plugged) {
			return;
		}
		for (int i = 0; i + 1 < pcm.length; i += 2) {
			byte[] burst = ear.feed((short) ((pcm[i] & 0xff) | (pcm[i + 1] << 8)));
			if (burst != null) {
				onBurst(burst);
			}
		}
	}

	private void onBurst(byte[] b) {
		if (b.length < 3) {
			return;
		}
		int len = b[1] & 0xff;
		boolean valid = (byte) (b[0] + b[1]) == b[2]
				&& (len == 0 ? b.length == 3 : b.length == len + 3 && sum(b, 3, len - 1) == b[len + 2]);
		if (!valid) {
			send(new byte[] { (byte) 0xFE, b[0], 0 });
			return;
		}
		onCommand(b[0], len == 0 ? new byte[0] : Arrays.copyOfRange(b, 3, len + 2));
	}

	static byte sum(byte[] b, int offset, int length) {
		int s = 0;
		for (int i = offset; i < offset + length; i++) {
			s += b[i];
		}
		return (byte) s;
	}

	/** The reader's FSK receiver: one bit of mark starts a burst, a space edge a byte, silence ends it. */
	private static class Demodulator {
		private final double[][] ref = new double[4][BIT];
		private final short[] window = new short[BIT];
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		private int position, filled, markRun, countdown, bitIndex, current;
		private boolean inBurst, inByte;

		Demodulator(int markCycles, int spaceCycles) {
			for (int i = 0; i < BIT; i++) {
				ref[0][i] = Math.cos(2 * Math.PI * markCycles * i / BIT);
				ref[1][i] = Math.sin(2 * Math.PI * markCycles * i / BIT);
				ref[2][i] = Math.cos(2 * Math.PI * spaceCycles * i / BIT);
				ref[3][i] = Math.sin(2 * Math.PI * spaceCycles * i / BIT);
			}
		}

		byte[] feed(short sample) {
			window[position] = sample;
			position = (position + 1) % BIT;
			if (filled < BIT) {
				filled++;
				return null;
			}
			double[] c = new double[4];
			double energy = 0;
			for (int i = 0; i < BIT; i++) {
				double x = window[(position + i) % BIT];
				for (int k = 0; k < 4; k++) {
					c[k] += x * ref[k][i];
				}
				energy += x * x;
			}
			double mark = c[0] * c[0] + c[1] * c[1];
			double space = c[2] * c[2] + c[3] * c[3];
			boolean carrier = mark + space > Math.pow(500.0 * BIT / 2, 2) && (mark + space) * 4 > energy * BIT / 2;
			if (!inBurst) {
				markRun = carrier && mark > space ? markRun + 1 : 0;
				inBurst = markRun >= BIT;
				return null;
			}
			if (!carrier) {
				inBurst = inByte = false;
				markRun = 0;
				byte[] burst = bytes.toByteArray();
				bytes.reset();
				return burst.length > 0 ? burst : null;
			}
			if (!inByte) {
				if (space > mark) {
					inByte = true;
					countdown = BIT + BIT / 2;
					bitIndex = 0;
					current = 0;
				}
				return null;
			}
			if (--countdown > 0) {
				return null;
			}
			countdown = BIT;
			if (bitIndex < 8) {
				if (mark > space) {
					current |= 1 << bitIndex;
				}
				bitIndex++;
			} else {
				bytes.write(current);
				inByte = false;
			}
			return null;
		}
	}
}
