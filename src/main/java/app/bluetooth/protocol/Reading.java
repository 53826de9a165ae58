/*
 * Holds the EPC and signal strength of one inventory hit; the PC word passed in is discarded.
 */
package app.bluetooth.protocol;

/**
 * One tag seen by an inventory: its EPC and signal strength.
 */
public class Reading {
    private byte[] data;
    private float value;

    /**
     * @param pc   the tag's protocol-control word (not kept)
     * @param epc  the EPC without the PC word
     * @param rssi signal strength in dB
     */
    public Reading(byte[] pc, byte[] epc, float rssi) {
        // The array is stored as given, not copied.
        this.data = epc;
        this.value = rssi;
    }

    public byte[] getData() {
        return data;
    }

    public float getValue() {
        return value;
    }
}
