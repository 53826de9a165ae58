/*
 * Unchecked exception carrying only a message, for audio failures callers need not declare.
 */
package audio;

/**
 * Unchecked audio failure, e.g. an AudioTrack or AudioRecord that cannot be set up.
 */
public class AudioRuntimeException extends RuntimeException {

	public AudioRuntimeException(String message) {
		super(message);
	}
}
