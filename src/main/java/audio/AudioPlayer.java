/*
 * Plays mono 16-bit PCM at 44100 Hz through an Android AudioTrack in stream mode. init must run
 * before write or release, because both use the track and the buffer size that init sets. write
 * pads short blocks and then hands them to the subclass's writeSamples.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public abstract class AudioPlayer implements AudioOutput {

	public void release() {
		track.release();
		track = null;
	}

	public void write(short[] data) {
		// bufferSize is in bytes, so half of it is a sample count. For example, a 4096-byte
		// minimum pads any block shorter than 2048 samples with trailing zeros.
		if (data.length < bufferSize / 2) {
			short[] temp = new short[bufferSize / 2];
			System.arraycopy(data, 0, temp, 0, data.length);
			data = temp;
		}
		writeSamples(data);
	}

	public void init() {
		bufferSize = AudioTrack.getMinBufferSize(44100,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);
		track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, bufferSize,
				AudioTrack.MODE_STREAM);
		if (track.getState() == AudioTrack.STATE_UNINITIALIZED) {

			throw new AudioInitException("AudioTrack init failed.");
		}

		track.setStereoVolume(1.0f, 1.0f);
	}

	protected abstract void writeSamples(short[] data);

	public interface SampleSink {
		public void onSamples(short[] buffer, int offset, int length);
	}

	protected AudioTrack track;
	protected int bufferSize;
}
