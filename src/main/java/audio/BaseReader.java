/*
 * Runs a request/reply link over the audio jack. open() starts an output track and a recorder,
 * then a receiver thread that feeds every recorded sample to a Demodulator; each finished burst
 * goes into a queue that all instances share. send() turns a frame into tone samples and writes
 * them out, and receive() takes bursts from that queue until the ProtocolRegistry accepts one.
 * ensureIdle() and endCommand() bracket one command at a time. open() must come before send() or
 * receive(), and close() ends any continuous read before release() stops the thread and frees the
 * hardware.
 */
package audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import app.util.HexUtils;
import log.Logger;
import protocol.Transceiver;

/**
 * A reader on the audio jack. Frames go out on an AudioTrack and come back on an AudioRecord, both
 * 44100 Hz mono PCM16, as binary FSK:
 * - a bit is 32 samples (1378 baud) of a sine with whole cycles: 1 (mark) and 0 (space) are 2 and
 *   4 cycles (2756 / 5513 Hz) for the unnamed reader (ru01), 6 and 8 cycles (8269 / 11025 Hz)
 *   for a named one (rh06). Each kind hears only its own pair, so a probe reaches only its kind.
 * - a burst is 16 mark bits, then each byte as start bit 0, 8 data bits LSB first, stop bit 1,
 *   then 2 mark bits and 4 bit times of silence. One burst carries one frame.
 * - the receiver correlates the last 32 samples with both tones. A tone pair holding at least a
 *   quarter of the window's energy is a carrier; a bit of mark starts a burst, a space edge a
 *   byte, which is sampled bit by bit 1.5 bits later; the burst ends when the carrier goes.
 * Received bursts that no registered Transceiver accepts are noise: receive() keeps waiting, and
 * returns the last of them when the wait runs out; with nothing heard it fails with -303.
 */
public abstract class BaseReader {

	/** Receive timeout of a ru01 command, in ms. */
	public static final int REPLY_TIMEOUT = 1000;

	private static final int RATE = 44100;
	/**
	 * Samples per bit; every tone table, the correlation window and the demodulator's countdowns
	 * are measured in it.
	 */
	private static final int BIT = 32;
	/**
	 * Peak of a generated tone before tone() multiplies it by volume.
	 */
	private static final int AMPLITUDE = 16000;
	/** Smallest correlation power taken as a tone: amplitude 500 over one bit. */
	private static final double MIN_POWER = Math.pow(500.0 * BIT / 2, 2);

	/** Bursts heard on the jack, oldest first. */
	private static final BlockingQueue<byte[]> bursts = new LinkedBlockingQueue<byte[]>();

	/** Receive timeout of an rh06 command, in ms. */
	protected int replyTimeout = 1000;

	/**
	 * Scales AMPLITUDE in every generated sample.
	 */
	private final int volume;
	/**
	 * Whole sine cycles per bit for a 1 and for a 0; the constructor picks them, and both
	 * modulate() and the Demodulator use them.
	 */
	private final int markCycles;
	private final int spaceCycles;
	private AudioOutput output;
	/**
	 * Read only by the receiver thread; open() and release() create and free it under the instance
	 * lock.
	 */
	private AudioRecord record;
	private Thread receiver;
	/**
	 * Volatile because the receiver thread polls it in listen() and receive() checks it on the
	 * calling thread; setting it false ends both.
	 */
	private volatile boolean active;
	/**
	 * Claimed by ensureIdle() and cleared by endCommand() or release(); true means a command is in
	 * progress.
	 */
	private boolean busy;

	public BaseReader(Context context, int volume, String name, String version) {
		this.volume = volume;
		// A null or empty name selects the ru01 tone pair; any other name selects the rh06 pair.
		boolean named = name != null && name.length() > 0;
		markCycles = named ? 6 : 2;
		spaceCycles = named ? 8 : 4;
	}

	/**
	 * Readers register the reply parsers they use; a burst is a frame when one of them accepts it.
	 */
	public static class ProtocolRegistry {
		/**
		 * Static, so every reader instance shares one list.
		 */
		private static final List<Transceiver> transceivers = new ArrayList<Transceiver>();

		public static synchronized void register(Transceiver transceiver) {
			for (Transceiver t : transceivers) {
				// Classes must match exactly: a second instance of a class already registered is
				// ignored, and the first one stays.
				if (t.getClass() == transceiver.getClass()) {
					return;
				}
			}
			transceivers.add(transceiver);
		}

		static synchronized boolean accepts(byte[] burst) {
			for (Transceiver t : transceivers) {
				// A return of 0 from exchange() counts as acceptance, and the first transceiver
				// that accepts ends the search; with none registered, no burst is ever accepted.
				if (t.exchange(burst) == 0) {
					return true;
				}
			}
			return false;
		}
	}

	/**
	 * Set while a continuous read streams frames unasked; then send() keeps the frames already
	 * heard.
	 */
	public static class ReadStatus {
		/**
		 * send() reads it without the lock, so volatile keeps the latest value visible.
		 */
		private static volatile boolean reading;

		public static void setReading(boolean value) {
			reading = value;
		}

		public static void reset() {
			reading = false;
			// Drops queued bursts as well, so frames streamed during the read are not taken as a
			// later reply.
			bursts.clear();
		}
	}

	public synchronized void open() {
		// A second open() does nothing while the receiver runs.
		if (active) {
			return;
		}
		output = new AudioPlayer() {
			@Override
			public void init() {
				super.init();
				// The track is started once here, so each later write plays at once.
				track.play();
			}

			// PCM16 little-endian bytes.
			@Override
			protected void writeSamples(short[] data) {
				byte[] pcm = new byte[data.length * 2];
				for (int i = 0; i < data.length; i++) {
					// Low byte first, then high byte: for example, sample 0x1234 becomes the bytes
					// 34 12.
					pcm[2 * i] = (byte) data[i];
					pcm[2 * i + 1] = (byte) (data[i] >> 8);
				}
				track.write(pcm, 0, pcm.length);
			}
		};
		output.init();
		// AudioRecord sizes its buffer in bytes, so the 2048-byte floor is 1024 samples, twice the
		// 512-sample blocks that listen() reads.
		int size = Math.max(AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT), BIT * 64);
		record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE,
				AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
		if (record.getState() != AudioRecord.STATE_INITIALIZED) {
			// The track is freed before throwing, so a failed open holds neither device and active
			// stays false.
			output.release();
			output = null;
			throw new AudioInitException("AudioRecord init failed.");
		}
		record.startRecording();
		// Cleared before active is set, so bursts from an earlier session cannot answer a new
		// command.
		bursts.clear();
		active = true;
		receiver = new Thread("jack-receiver") {
			@Override
			public void run() {
				// Runs until release() clears active or a read fails.
				listen(record);
			}
		};
		receiver.start();
	}

	public void close() {
		// Ending the continuous read first empties the burst queue; release() then stops the
		// thread and the hardware.
		stop();
		release();
	}

	public boolean isActive() {
		return active;
	}

	/** Ends a continuous read. */
	public synchronized void stop() {
		ReadStatus.reset();
	}

	/** Stops the receiver and frees the AudioTrack and AudioRecord. */
	public synchronized void release() {
		// Clearing active first lets listen() leave its loop after its current read, and makes a
		// waiting receive() fail with -301.
		active = false;
		busy = false;
		if (receiver != null) {
			try {
				// Waits at most one second, then frees the recorder whether or not the thread has
				// ended.
				receiver.join(1000);
			} catch (InterruptedException e) {
				Logger.warn("receiver join interrupted");
			}
			receiver = null;
		}
		if (record != null) {
			record.stop();
			record.release();
			record = null;
		}
		if (output != null) {
			output.release();
			output = null;
		}
	}

	protected synchronized void ensureIdle() throws AudioException {
		// Not open is reported before busy, so a closed device never claims the flag.
		if (!active) {
			throw new AudioException(-301, "device not open");
		}
		if (busy) {
			throw new AudioException(-202, "device is busy");
		}
		// Each successful call must be paired with endCommand(); otherwise later commands fail
		// with -202 until release().
		busy = true;
	}

	protected void endCommand() {
		busy = false;
	}

	/** The audio link has no mode to try, keep or restore: these three have nothing to do. */
	protected void beginCommand(byte mode) {
	}

	protected void finishCommand() {
	}

	protected void abortCommand() {
	}

	protected void checkStatus(byte[] status) throws AudioException {
		// Needs at least two status bytes, and both must be zero.
		if (status[0] != 0 || status[1] != 0) {
			throw new AudioException(-204, "device failed: " + HexUtils.toHex(status));
		}
	}

	protected void checkLength(int actual, int expected) throws AudioException {
		if (actual != expected) {
			throw new AudioException(-302, "invalid len: " + actual + " expect: " + expected);
		}
	}

	protected void expectByte(int actual, int min) throws AudioException {
		// Unlike checkLength(), this sets only a lower bound, so longer data passes.
		if (actual < min) {
			throw new AudioException(-302, "invalid len: " + actual + " expect at least: " + min);
		}
	}

	protected void send(byte[] frame) throws AudioException {
		// Read once, so a concurrent release() cannot null the output between the check and the
		// write.
		AudioOutput out = output;
		if (!active || out == null) {
			throw new AudioException(-301, "device not open");
		}
		// Outside a continuous read, queued bursts came before this frame and cannot be its reply,
		// so they are dropped.
		if (!ReadStatus.reading) {
			bursts.clear();
		}
		Logger.debug("send %s", HexUtils.toHex(frame));
		out.write(modulate(frame));
	}

	protected byte[] receive(int timeout) throws AudioException {
		long deadline = System.currentTimeMillis() + timeout;
		byte[] last = null;
		while (true) {
			if (!active) {
				throw new AudioException(-301, "device not open");
			}
			long wait = deadline - System.currentTimeMillis();
			// Example: with timeout 1000 and only rejected bursts heard, the last of them is
			// returned after about 1000 ms; with nothing heard, the call fails with -303.
			if (wait <= 0) {
				if (last == null) {
					throw new AudioException(-303, "no reply");
				}
				return last;
			}
			byte[] burst;
			try {
				// Polls for at most 100 ms at a time, so active is rechecked at least that often
				// and a close is noticed quickly.
				burst = bursts.poll(Math.min(wait, 100), TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a missing reply.
				throw new AudioException(-303, "no reply");
			}
			if (burst == null) {
				continue;
			}
			if (ProtocolRegistry.accepts(burst)) {
				Logger.debug("heard %s", HexUtils.toHex(burst));
				return burst;
			}
			Logger.warn("dropped burst %s", HexUtils.toHex(burst));
			// Kept only as the fallback for the deadline; each later rejected burst replaces it.
			last = burst;
		}
	}

	private short[] modulate(byte[] frame) {
		// The preamble is 16 bits, each byte takes 10, and 2 trailing mark bits and 4 silent bits
		// follow, each bit BIT samples long; a 3-byte frame gives (16 + 30 + 2 + 4) × 32 = 1664
		// samples.
		short[] samples = new short[(16 + frame.length * 10 + 2 + 4) * BIT];
		int n = 0;
		for (int i = 0; i < 16; i++) {
			n = tone(samples, n, true);
		}
		for (byte b : frame) {
			n = tone(samples, n, false);
			for (int i = 0; i < 8; i++) {
				n = tone(samples, n, ((b >> i) & 1) != 0);
			}
			n = tone(samples, n, true);
		}
		// These are the two trailing mark bits. The 4 bit times after them stay zero, and that
		// silence lets the receiver's carrier drop.
		tone(samples, n, true);
		tone(samples, n + BIT, true);
		return samples;
	}

	private int tone(short[] samples, int n, boolean mark) {
		int cycles = mark ? markCycles : spaceCycles;
		for (int i = 0; i < BIT; i++) {
			// Whole cycles per bit make each bit start and end at phase zero, so adjacent bits
			// join without a jump.
			samples[n + i] = (short) (AMPLITUDE * volume * Math.sin(2 * Math.PI * cycles * i / BIT));
		}
		return n + BIT;
	}

	private void listen(AudioRecord source) {
		Demodulator demodulator = new Demodulator(markCycles, spaceCycles);
		// 512 samples per read, which is 16 bit times.
		short[] buffer = new short[BIT * 16];
		while (active) {
			int n = source.read(buffer, 0, buffer.length);
			// A negative count is an AudioRecord error code; the thread then stops, and receive()
			// hears nothing more.
			if (n < 0) {
				Logger.error("audio read failed: %d", n);
				break;
			}
			for (int i = 0; i < n; i++) {
				byte[] burst = demodulator.feed(buffer[i]);
				if (burst != null) {
					// The queue is unbounded, so offer() never drops a burst.
					bursts.offer(burst);
				}
			}
		}
	}

	private static class Demodulator {
		/**
		 * HUNT looks for one bit of steady mark, SYNC waits for a start bit between bytes, and
		 * BYTE samples the data bits.
		 */
		private static final int HUNT = 0, SYNC = 1, BYTE = 2;

		private final double[] markCos = new double[BIT], markSin = new double[BIT];
		private final double[] spaceCos = new double[BIT], spaceSin = new double[BIT];
		/**
		 * Circular buffer of the last BIT samples; position is the next slot to write, which is
		 * also where the oldest sample sits.
		 */
		private final short[] window = new short[BIT];
		private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		/**
		 * countdown counts samples to the next bit's sampling point, bitIndex counts the data bits
		 * taken, and current is the byte being built.
		 */
		private int position, filled, markRun, countdown, bitIndex, current;
		private int state = HUNT;

		Demodulator(int markCycles, int spaceCycles) {
			for (int i = 0; i < BIT; i++) {
				// Reference tables for one bit period; correlating with both cos and sin makes the
				// power the same whatever the phase of the received tone.
				markCos[i] = Math.cos(2 * Math.PI * markCycles * i / BIT);
				markSin[i] = Math.sin(2 * Math.PI * markCycles * i / BIT);
				spaceCos[i] = Math.cos(2 * Math.PI * spaceCycles * i / BIT);
				spaceSin[i] = Math.sin(2 * Math.PI * spaceCycles * i / BIT);
			}
		}

		/** Takes one sample; returns the burst's bytes when a burst ends, else null. */
		byte[] feed(short sample) {
			window[position] = sample;
			position = (position + 1) % BIT;
			// No decision is made until the window has held BIT samples once.
			if (filled < BIT) {
				filled++;
				return null;
			}
			double mc = 0, ms = 0, sc = 0, ss = 0, energy = 0;
			for (int i = 0; i < BIT; i++) {
				// Oldest sample first, lined up with table index 0.
				double x = window[(position + i) % BIT];
				mc += x * markCos[i];
				ms += x * markSin[i];
				sc += x * spaceCos[i];
				ss += x * spaceSin[i];
				energy += x * x;
			}
			// Example: a clean tone of amplitude 1000 gives power 1000² × 256 = 2.56e8, above
			// MIN_POWER's 6.4e7. Its energy is 1.6e7, so 4 × power = 1.02e9 exceeds energy × 16 =
			// 2.56e8, and it counts as carrier.
			double mark = mc * mc + ms * ms;
			double space = sc * sc + ss * ss;
			// A full tone of amplitude a gives power (a * BIT / 2)^2 against energy a^2 * BIT / 2.
			boolean carrier = mark + space > MIN_POWER && (mark + space) * 4 > energy * BIT / 2;
			switch (state) {
			case HUNT:
				// Counts consecutive carrier samples in which mark dominates; any other sample
				// restarts the count, so 32 in a row, one mark bit, are needed.
				markRun = carrier && mark > space ? markRun + 1 : 0;
				if (markRun >= BIT) {
					state = SYNC;
				}
				return null;
			case SYNC:
				if (!carrier) {
					// Losing the carrier between bytes ends the burst; the two trailing mark bits
					// keep the carrier up through the last stop bit.
					return end();
				}
				if (space > mark) {
					// The window is half into the start bit; data bit 0 fills it 1.5 bits later.
					state = BYTE;
					countdown = BIT + BIT / 2;
					bitIndex = 0;
					current = 0;
				}
				return null;
			default:
				if (!carrier) {
					// Losing the carrier inside a byte drops the unfinished byte and returns only
					// the whole ones.
					return end();
				}
				if (--countdown > 0) {
					return null;
				}
				// Later bits are sampled one bit time apart, each when the window is filled by
				// that bit.
				countdown = BIT;
				// Example: a space edge seen at sample s gets bit 0 sampled at s+48, bit 7 at
				// s+272 and the stop bit at s+304.
				if (bitIndex < 8) {
					if (mark > space) {
						current |= 1 << bitIndex;
					}
					bitIndex++;
				} else {
					// stop bit
					bytes.write(current);
					// The stop bit's value is not examined; the byte is kept and SYNC waits for
					// the next start bit.
					state = SYNC;
				}
				return null;
			}
		}

		private byte[] end() {
			state = HUNT;
			// filled is not reset, so the next burst is tracked from the very next sample.
			markRun = 0;
			// A burst with no complete byte, such as a preamble alone, yields nothing.
			if (bytes.size() == 0) {
				return null;
			}
			byte[] burst = bytes.toByteArray();
			bytes.reset();
			return burst;
		}
	}
}
