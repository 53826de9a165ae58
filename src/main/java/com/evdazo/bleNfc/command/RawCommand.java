/*
 * Sends arbitrary byte payloads through DeviceManager.sendRawData, either with a callback or by
 * blocking until the reply arrives. sendAndWait holds this object's lock for the whole exchange,
 * so blocking sends on one instance run one at a time. It also clears device.pendingCallback once
 * its wait ends.
 */
package com.evdazo.bleNfc.command;

import com.evdazo.bleNfc.device.DeviceManager;
import com.evdazo.bleNfc.error.CommandException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Sends payloads through DeviceManager.sendRawData; each reply goes to the callback of its own
 * send.
 */
public class RawCommand extends Command {
    public ResultCallback callback;

    public interface ResultCallback {
        void onResult(boolean isSuccess, byte[] result);
    }

    public RawCommand(DeviceManager device, byte[] payload, byte[] ats) {
        super(device, payload, ats);
    }

    public void send(byte[] payload, ResultCallback callback) {
        this.callback = callback;
        device.sendRawData(payload, new DeviceManager.RawDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                // The reply goes to this send's callback, even when a later send() has replaced the
                // field.
                ResultCallback current = callback;
                if(current != null) {
                    current.onResult(isSuccess, result);
                }
            }
        });
    }

    /**
     * A null or empty payload throws before anything is sent. A reply within 2000 ms returns its
     * bytes. A failure or a timeout throws "command failed", and an interrupt throws "no
     * response".
     */
    public byte[] sendAndWait(byte[] payload) throws CommandException {
        byte[][] result = new byte[1][1];
        boolean[] success = new boolean[1];
        Semaphore semaphore = new Semaphore(0);
        // Only sendAndWait takes this lock, so a plain send() from another thread is not held back
        // by it.
        synchronized (this) {
            if (payload == null || payload.length == 0) {
                throw new CommandException("数据不能为null");
            }

            result[0] = null;
            send(payload, new ResultCallback() {
                @Override
                public void onResult(boolean isSuccess, byte[] data) {
                    if(isSuccess) {
                        result[0] = data;
                        success[0] = true;
                    }
                    else {
                        result[0] = null;
                        success[0] = false;
                    }
                    semaphore.release();
                }
            });
            try {
                semaphore.tryAcquire(2000, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
                device.pendingCallback = null;
                e.printStackTrace();
                throw new CommandException("no response");
            }
            // Reached after a reply or a timeout, and the interrupt path clears the same field
            // before throwing. So every exit after the wait resets it before the result is
            // checked.
            device.pendingCallback = null;

            if(!success[0]) {
                throw new CommandException("command failed");
            }
            return result[0];
        }
    }
}
