/*
 * Command subtype adding nothing beyond the base constructor.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;

public class ControlCommand extends Command {
    public ControlCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }
}
