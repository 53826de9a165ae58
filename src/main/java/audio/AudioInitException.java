/*
 * Error raised by AudioPlayer.init when the AudioTrack cannot be set up; it carries only a
 * message.
 */
package audio;

public class AudioInitException extends AudioRuntimeException {

	public AudioInitException(String message) {
		super(message);
	}
}
