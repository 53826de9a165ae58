/*
 * Reads and writes tag blocks through DeviceManager's readBlock and writeBlock, passing
 * this.payload along with the block number and option, and sends raw block commands through
 * sendBlockCommand. Async methods forward each reply to the caller's callback, dropping the first
 * byte of block-read replies. Sync methods wait on a Semaphore released by their own callback:
 * 4000 ms for block reads and writes, 2000 ms for raw block commands. readBlocks and writeBlocks
 * loop the sync single-block calls over consecutive block numbers.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Block read, block write and raw block commands. Each async method stores its callback in a
 * public field too, but a reply goes to the callback of the call that sent it.
 */
public class BlockCommand extends Command {
    public DataCallback dataCallback;
    public DoneCallback doneCallback;
    public BlockCallback blockCallback;

    public BlockCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }

    public void sendAsync(byte blockNumber, byte option, final DataCallback callback) {
        this.dataCallback = callback;
        device.readBlock(payload, blockNumber, option, new DeviceManager.ReadBlockCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                // Null replies and replies shorter than 5 bytes are reported as failure whatever
                // isSuccess says. For example, a 5-byte reply passes and yields 4 data bytes after
                // its first byte is dropped.
                if (result == null || result.length < 5) {
                    if(callback != null) {
                        callback.onData(false, result);
                    }
                }
                else {
                    if(callback != null) {
                        // Drop the leading status byte
                        byte[] realResult = new byte[result.length - 1];
                        System.arraycopy(result, 1, realResult, 0, realResult.length);
                        // isSuccess passes through as given, so a reply of 5 or more bytes flagged
                        // as failed still reaches the callback, trimmed.
                        callback.onData(isSuccess, realResult);
                    }
                }
            }
        });
    }
	
    /**
     * data goes to writeBlock unchanged; only a success flag comes back.
     */
    public void sendWithDataAsync(byte blockNumber, byte option, byte[] data, final DoneCallback callback) {
        this.doneCallback = callback;
        device.writeBlock(payload, blockNumber, option, data, new DeviceManager.WriteBlockCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                if(callback != null) {
                    callback.onDone(isSuccess);
                }
            }
        });
    }

    /**
     * Uses the payload argument, not this.payload, and forwards the reply untrimmed.
     */
    public void sendBlockAsync(byte[] payload, final BlockCallback callback) {
        this.blockCallback = callback;
        device.sendBlockCommand(payload, new DeviceManager.BlockDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                if(callback != null) {
                    callback.onBlock(isSuccess, result);
                }
            }
        });
    }

    /**
     * Waits up to 4000 ms. A timeout leaves success[0] false and returns false like a refused
     * write; only an interrupt throws.
     */
    public boolean sendWithDataSync(byte blockNumber, byte option, byte[] data) throws CommandException {
        // A one-element array lets the anonymous callback hand the result back to this thread.
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        sendWithDataAsync(blockNumber, option, data, new DoneCallback() {
            @Override
            public void onDone(boolean isSuccess) {
                if (isSuccess) {
                    success[0] = true;
                } else {
                    success[0] = false;
                }
                semaphore.release();
            }
        });
        try {
             semaphore.tryAcquire(4000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }
        return success[0];
    }

    /**
     * Returns the trimmed bytes from sendAsync. A failure, a reply shorter than 5 bytes or a 4000
     * ms timeout all throw "command failed".
     */
    public byte[] readSync(byte blockNumber, byte option) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;
        sendAsync(blockNumber, option, new DataCallback() {
            @Override
            public void onData(boolean isSuccess, byte[] data) {
                if (isSuccess) {
                    result[0] = data;
                    success[0] = true;
                } else {
                    result[0] = null;
                    success[0] = false;
                }
                semaphore.release();
            }
        });
        try {
            semaphore.tryAcquire(4000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }
        if (!success[0]) {
            throw new CommandException("command failed");
        }
        return result[0];
    }

    /**
     * Builds a new array, so the caller's payload is left as it was. For example, {0x01, 0x02}
     * goes out as {0x22, 0x01, 0x02}. The reply is returned as the device sent it, with no byte
     * dropped.
     */
    public byte[] sendBlockSync(byte[] payload) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;

        // Prefix the payload with the 0x22 flag byte
        byte[] realPayload = new byte[payload.length + 1];
        realPayload[0] = 0x22;
        System.arraycopy(payload, 0, realPayload, 1, payload.length);

        sendBlockAsync(realPayload, new BlockCallback() {
            @Override
            public void onBlock(boolean isSuccess, byte[] data) {
                if (isSuccess) {
                    result[0] = data;
                    success[0] = true;
                } else {
                    result[0] = null;
                    success[0] = false;
                }
                semaphore.release();
            }
        });
        try {
            // Half the wait allowed to block reads and writes; a timeout ends in "command failed".
            semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }

        if (!success[0]) {
            throw new CommandException("command failed");
        } else {
            return result[0];
        }
    }

    /**
     * Reads quantity blocks from firstBlock, one read single block each, and joins their data,
     * e.g. 2 blocks of 4 bytes give 8 bytes. Throws at the first block that fails.
     */
    public byte[] readBlocks(byte firstBlock, byte quantity) throws CommandException {
        ByteArrayOutputStream blocks = new ByteArrayOutputStream();
        // quantity & 0xFF reads the count as unsigned, so (byte)0x80 means 128 blocks. Block
        // numbers wrap at 8 bits: firstBlock 0xFE with quantity 3 reads 0xFE, 0xFF, then 0x00.
        for (int i = 0; i < (quantity & 0xFF); i++) {
            byte[] block = readSync((byte) (firstBlock + i), (byte) 0);
            blocks.write(block, 0, block.length);
        }
        // A quantity of 0 returns an empty array without sending anything.
        return blocks.toByteArray();
    }

    /**
     * Writes data to quantity blocks from firstBlock, an equal share of it to each, one write
     * single block each. False at the first block that fails.
     */
    public boolean writeBlocks(byte firstBlock, byte quantity, byte[] data) throws CommandException {
        // Each block gets data.length / count bytes and any remainder is not written. For example,
        // 10 bytes over 3 blocks writes bytes 0 to 8 as three 3-byte pieces. A quantity of 0
        // throws ArithmeticException here.
        int count = quantity & 0xFF;
        int size = data.length / count;
        for (int i = 0; i < count; i++) {
            // A refused or timed-out block stops the loop; blocks written before it stay written.
            if (!sendWithDataSync((byte) (firstBlock + i), (byte) 0, Arrays.copyOfRange(data, i * size, (i + 1) * size))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Block-read reply with its first byte removed.
     */
    public interface DataCallback {
        public void onData(boolean isSuccess, byte[] data);
    }

    /**
     * Block-write outcome only.
     */
    public interface DoneCallback {
        public void onDone(boolean isSuccess);
    }

    /**
     * Raw reply to a block command.
     */
    public interface BlockCallback {
        public void onBlock(boolean isSuccess, byte[] data);
    }
}
