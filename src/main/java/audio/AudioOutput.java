/*
 * Sink for 16-bit mono PCM samples: init once, write, then release.
 */
package audio;

/**
 * Where a reader's samples go: 16-bit mono PCM at 44100 Hz.
 */
public interface AudioOutput {
	public void init();

	public void write(short[] data);

	public void release();
}
