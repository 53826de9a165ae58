/*
 * Wraps card authentication and two-byte card read and write requests around DeviceManager's
 * asynchronous authenticate and sendCardData calls, and gives each a blocking twin. The async
 * methods pass each reply to the callback handed to that call. The sync methods supply their own
 * callback, which stores the outcome in a one-element array and releases a Semaphore. Meanwhile
 * the calling thread waits on that Semaphore for up to 2000 ms. writeAsync chains two
 * sendDataAsync calls, and the second starts only after the first reports success. The public
 * callback fields record the last callback passed to each async method.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Authentication and card data exchange. Each async method keeps its callback in a field too,
 * but a reply goes to the callback of the call that sent it.
 */
public class AuthCommand extends Command {
    public StatusCallback statusCallback;
    public ValueCallback valueCallback;
    public DoneCallback doneCallback;
    /**
     * Also overwritten by the sendDataAsync calls that readAsync and writeAsync make, so after
     * either of those it holds their inner wrapper callback rather than anything the caller
     * passed.
     */
    public DataCallback dataCallback;

    public AuthCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }

    /**
     * The block, key type, key and this.payload are handed to DeviceManager.authenticate; the
     * outcome is only success or failure.
     */
    public void sendAsync(byte block, byte keyType, byte[] key, final StatusCallback callback) {
        this.statusCallback = callback;
        device.authenticate(block, keyType, key, this.payload, new DeviceManager.AuthenticateCallback() {
            @Override
            public void onResult(boolean isSuccess) {
                // A null callback is allowed; the outcome is then dropped.
                if (callback != null) {
                    callback.onStatus(isSuccess);
                }
            }
        });
    }

    /**
     * Sends the two-byte request {0x30, block} and passes the card's reply through unchanged.
     */
    public void readAsync(byte block, final ValueCallback callback) {
        this.valueCallback = callback;
        byte[] request = new byte[2];
        request[0] = 0x30;
        request[1] = block;
        sendDataAsync(request, new DataCallback() {
            @Override
            public void onData(boolean isSuccess, byte[] data) {
                if (callback != null) {
                    callback.onValue(isSuccess, data);
                }
            }
        });
    }

    /**
     * Two exchanges: the header {0xa0, block}, then data as given. The callback gets false when
     * the header is refused, otherwise the outcome of the data exchange; the reply bytes of both
     * are ignored. data is captured by reference, so changes made to the array before the header
     * reply arrives are what gets sent.
     */
    public void writeAsync(byte block, final byte[] data, final DoneCallback callback) {
        this.doneCallback = callback;
        byte[] request = new byte[2];
        request[0] = (byte)0xa0;
        request[1] = block;
        // Send the write command first, then the data once it is accepted
        sendDataAsync(request, new DataCallback() {
            @Override
            public void onData(boolean isSuccess, byte[] result) {
                if (isSuccess) {
                    // The second reply goes to this nested callback, so the outer one is not run
                    // again.
                    sendDataAsync(data, new DataCallback() {
                        @Override
                        public void onData(boolean isSuccess, byte[] result) {
                            if (callback != null) {
                                callback.onDone(isSuccess);
                            }
                        }
                    });
                } else {
                    if (callback != null) {
                        callback.onDone(isSuccess);
                    }
                }
            }
        });
    }

    /**
     * Shared by readAsync and writeAsync; each reply goes to the callback of its own call.
     */
    public void sendDataAsync(byte[] data, final DataCallback callback) {
        this.dataCallback = callback;
        device.sendCardData(data, new DeviceManager.CardDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                if (callback != null) {
                    callback.onData(isSuccess, result);
                }
            }
        });
    }

    /**
     * Waits up to 2000 ms for the authentication outcome. A timeout leaves success[0] at its
     * default false, so it returns false just as a refusal does; only an interrupt throws
     * CommandException.
     */
    public boolean sendSync(byte block, byte keyType, byte[] key) throws CommandException {
        // One-element array so the anonymous callback, which can only capture effectively final
        // locals, can write the outcome back to this thread.
        final boolean[] success = new boolean[1];
        // Zero permits, so the waiting thread blocks until the callback releases one.
        Semaphore semaphore = new Semaphore(0);
        sendAsync(block, keyType, key, new StatusCallback() {
            @Override
            public void onStatus(boolean isSuccess) {
                if (isSuccess) {
                    success[0] = true;
                } else {
                    success[0] = false;
                }
                semaphore.release();
            }
        });
        try {
            // A reply arriving after the 2000 ms still runs the callback, but nothing reads its
            // result any more.
            semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw new CommandException("no response");
        }
        return success[0];
    }

    /**
     * Both exchanges of writeAsync must finish within this one 2000 ms wait; a timeout returns
     * false.
     */
    public boolean writeSync(byte block, byte[] data) throws CommandException {
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        writeAsync(block, data, new DoneCallback() {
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
     * Unlike the boolean sync methods, a timeout here throws "command failed", because success[0]
     * stays false. A successful reply returns the card's bytes exactly as received.
     */
    public byte[] readSync(byte block) throws CommandException {
        final byte[][] result = new byte[1][1];
        final boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        result[0] = null;
        readAsync(block, new ValueCallback() {
            @Override
            public void onValue(boolean isSuccess, byte[] data) {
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
        }
        return result[0];
    }

    /**
     * Reply of one sendCardData exchange.
     */
    public interface DataCallback {
        public void onData(boolean isSuccess, byte[] data);
    }

    /**
     * Authentication outcome only, with no reply bytes.
     */
    public interface StatusCallback {
        public void onStatus(boolean isSuccess);
    }

    /**
     * Reply to readAsync, the same bytes the inner DataCallback received.
     */
    public interface ValueCallback {
        public void onValue(boolean isSuccess, byte[] data);
    }

    /**
     * Outcome of a whole writeAsync, both exchanges included.
     */
    public interface DoneCallback {
        public void onDone(boolean isSuccess);
    }
}
