/*
 * Reads an inclusive range of blocks through SectorCommand.readSector, in chunks of at most 48
 * blocks, and copies 4 bytes per block into one result array.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;

public class ReadRangeCommand extends SectorCommand {
    public ReadRangeCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }

    public byte[] readRange(byte startBlock, byte endBlock) throws CommandException {
        int start = startBlock & 0xff;
        int end = endBlock & 0xff;
        // Both ends are compared as unsigned, so 0x80 counts as 128, not as a negative value.
        if (start > end) {
            throw new CommandException("Start Address must be smaller than end Address");
        }

        // For example, blocks 0 to 99 give count 100: two full chunks at 0 and 48, then 100 % 48 =
        // 4 blocks at 96, filling 400 bytes in all.
        int count = end - start + 1;
        byte[] result = new byte[count * 4];
        int position = 0;
        int max = 48;
        int chunkEnd = start + max - 1;

        byte[] block;

        // Read full chunks of 48 blocks first, then the remainder
        if (count >= max) {
            while (chunkEnd <= end) {
                block = readSector((byte)start, max);
                System.arraycopy(block, 0, result, position, block.length);
                position += max * 4;
                start = chunkEnd + 1;
                chunkEnd += max;
            }
        }

        if (count % max != 0) {
            block = readSector((byte)(start & 0xFF), count % max);
            System.arraycopy(block, 0, result, position, (count % max) * 4);
        }

        return result;
    }
}
