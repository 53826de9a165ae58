/*
 * Command subtype with only the base constructor and no behaviour of its own.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;

public class QueryCommand extends Command {
    public QueryCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }
}
