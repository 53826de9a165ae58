/*
 * Base of the command classes. It holds the DeviceManager that subclasses send through and the
 * payload given at construction, and renders that payload as lowercase hex, or as null when it is
 * null or empty.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;

public class Command {
    public byte[] payload;
    public DeviceManager device;

    public Command(DeviceManager device, byte[] payload, byte[] ats) {
        this.device = device;
        this.payload = payload;
    }

    public String toHexString() {
        if (payload == null || payload.length == 0) {
            return null;
        }

        StringBuffer stringBuffer = new StringBuffer();

        for (int i = 0; i < payload.length; i++) {
            // For a byte, %02x formats the unsigned value, so (byte)0xAB gives "ab", not a
            // negative number.
            stringBuffer.append(String.format("%02x", payload[i]));
        }
        return stringBuffer.toString();
    }
}
