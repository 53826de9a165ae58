/*
 * Holds one reader reply (type, status byte and data array) with no setters, and returns the data
 * array as stored rather than a copy.
 */
package app.bluetooth.protocol;

public class ReaderFrame {
    private byte status;
    private byte type;
    private byte[] data;

    public ReaderFrame(byte type, byte status, byte[] data) {
        this.type = type;
        this.status = status;
        this.data = data;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getData() {
        return data;
    }

    public byte getType() {
        return type;
    }
}
