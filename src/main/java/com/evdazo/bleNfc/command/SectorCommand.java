/*
 * Builds short sector-level frames and sends them through DeviceManager.sendSectorCommand, and
 * reads many blocks at once through DeviceManager.readSectors. The async methods pass replies to
 * the caller's callback. The sync methods wrap them with a Semaphore-releasing callback and
 * one-element result arrays, waiting 2000 ms, or 10000 ms for readSector. The methods that return
 * boolean give false on a timeout, while those that return bytes throw CommandException.
 * ReadRangeCommand builds its chunked reads on readSector.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

public class SectorCommand extends Command {
    public ResponseCallback responseCallback;
    public DoneCallback doneCallback;
    public DataCallback dataCallback;

    public SectorCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }

    /**
     * Reply bytes from a range request.
     */
    public interface ResponseCallback {
        void onResponse(boolean isSuccess, byte[] data);
    }

    /**
     * Outcome of a value send; the reply bytes are dropped.
     */
    public interface DoneCallback {
        void onDone(boolean isSuccess);
    }

    /**
     * Reply to a sector write, checked by writeSectorSync.
     */
    public interface DataCallback {
        void onData(boolean isSuccess, byte[] data);
    }

    public void sendRangeAsync(byte startSector, byte endSector, final ResponseCallback callback) {
        this.responseCallback = callback;
        // Compares signed bytes, so values from 0x80 up count as negative. Start 0x10 with end
        // 0x90 is refused without sending, while start 0x90 with end 0x10 is sent.
        if (startSector > endSector) {
            if(callback != null) {
                // The refusal arrives synchronously, inside this call, with null data.
                callback.onResponse(false, null);
            }
        } else {
            byte[] payload = new byte[3];
            payload[0] = 0x3a;
            payload[1] = startSector;
            payload[2] = endSector;
            device.sendSectorCommand(payload, new DeviceManager.SectorCommandCallback() {
                @Override
                public void onResult(boolean isSuccess, byte[] data) {
                    if (callback != null) {
                        callback.onResponse(isSuccess, data);
                    }
                }
            });
        }
    }

    /**
     * Sends the frame {0xa2, sector, data[0..3]}. For example, sector 4 with {1, 2, 3, 4} gives
     * {0xa2, 0x04, 0x01, 0x02, 0x03, 0x04}. Bytes past the fourth are ignored, and fewer than four
     * throw ArrayIndexOutOfBoundsException before anything is sent.
     */
    public void writeSectorAsync(byte sector, byte[] data, final DataCallback callback) {
        this.dataCallback = callback;
        byte[] payload = new byte[6];
        payload[0] = (byte)0xa2;
        payload[1] = sector;
        payload[2] = data[0];
        payload[3] = data[1];
        payload[4] = data[2];
        payload[5] = data[3];
        device.sendSectorCommand(payload, new DeviceManager.SectorCommandCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] data) {
                if(callback != null) {
                    callback.onData(isSuccess, data);
                }
            }
        });
    }

    /**
     * Sends the frame {0x1b, data[0..3]} and needs exactly four bytes. Any other length reports
     * false at once, inside this call, and sends nothing.
     */
    public void sendValueAsync(byte[] data, final DoneCallback callback) {
        this.doneCallback = callback;
        if (data.length != 4) {
            if (callback != null) {
                callback.onDone(false);
            }
        } else {
            byte[] payload = new byte[5];
            payload[0] = 0x1b;
            payload[1] = data[0];
            payload[2] = data[1];
            payload[3] = data[2];
            payload[4] = data[3];
            device.sendSectorCommand(payload, new DeviceManager.SectorCommandCallback() {
                @Override
                public void onResult(boolean isSuccess, byte[] data) {
                    if (callback != null) {
                        callback.onDone(isSuccess);
                    }
                }
            });
        }
    }

    /**
     * For example, a reply starting 0x0A or 0x1A counts as written, and one starting 0x00 does
     * not. A timeout returns false.
     */
    public boolean writeSectorSync(byte sector, byte[] data) throws CommandException {
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        writeSectorAsync(sector, data, new DataCallback() {
            @Override
            public void onData(boolean isSuccess, byte[] data) {
                // The write is acknowledged when the low nibble of the reply is 0x0A
                if (isSuccess)
                    if (data == null || (data[0] & 0x0f) != 0x0a)
                        success[0] = false;
                    else
                        success[0] = true;
                else
                    success[0] = false;
                semaphore.release();
            }
        });

        try {
            semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }
        return success[0];
    }

    /**
     * A wrong length makes sendValueAsync release the semaphore before tryAcquire runs, so the
     * call returns false at once without waiting.
     */
    public boolean sendValueSync(byte[] data) throws CommandException {
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        sendValueAsync(data, new DoneCallback() {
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
            semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }
        return success[0];
    }

    /**
     * A start sector past the end fails at once in sendRangeAsync and surfaces here as "command
     * failed".
     */
    public byte[] sendRangeSync(byte startSector, byte endSector) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;

        sendRangeAsync(startSector, endSector, new ResponseCallback() {
            @Override
            public void onResponse(boolean isSuccess, byte[] data) {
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
     * count goes to readSectors as an int; ReadRangeCommand passes at most 48. A failure, or no
     * reply within 10000 ms, throws "command failed".
     */
    public byte[] readSector(byte startSector, int count) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;

        device.readSectors(startSector, count, new DeviceManager.ReadSectorsCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] data) {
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
            semaphore.tryAcquire(10000, TimeUnit.MILLISECONDS);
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
     * Sends payload exactly as given through sendSectorCommand, with no header byte added, and
     * returns the reply bytes.
     */
    public byte[] sendRaw(byte[] payload) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;
        device.sendSectorCommand(payload, new DeviceManager.SectorCommandCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] data) {
                if (isSuccess) {
                    result[0] = data;
                    success[0] = true;
                } else  {
                    result[0] = null;
                    success[0] = false;
                }
                semaphore.release();
            }
        });

        try {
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
}
