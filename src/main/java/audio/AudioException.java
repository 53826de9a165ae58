/*
 * Checked exception that carries an integer error code with its message; service methods return
 * getCode() as their status.
 */
package audio;

public class AudioException extends Exception
{
	public AudioException(int code, String message) {
		super(message);
		setCode(code);
	}
	public int getCode() {
		return code;
	}
	public void setCode(int code) {
		this.code = code;
	}
	private int code;

}
