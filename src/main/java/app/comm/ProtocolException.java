/*
 * Carries a numeric reader error code beside the message, so callers can branch on getCode instead
 * of on text.
 */
package app.comm;

/**
 * A reader error: code is negative (-2 no Bluetooth, -101 invalid parameter, -201 not opened,
 * -202 busy, -204 no tag or failed, -205 low power, -301 timeout, -303 communication failed).
 */
public class ProtocolException extends Exception {
    private int code;

    public ProtocolException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
