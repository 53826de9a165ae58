/*
 * Turns each reader command into one request/reply exchange over a link that subclasses supply.
 * request() takes the single slot and records the command, callback and a timeout timer under the
 * lock, then hands the encoded frame to writeFrame(). Link bytes enter onReceive(), which cuts out
 * frames and passes them to onFrame(). A matching reply, the timer, a failed write or
 * cancelRequest() all end in finishRequest(), which lets exactly one of them run the callback and
 * free the slot. call() wraps request() in a blocking form.
 */
package com.evdazo.bleNfc.device;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import com.evdazo.bleNfc.error.ResponseException;

/**
 * Frame engine of the reader link. Every frame, both ways, is
 * STX(0x02) | CMD | LEN (2 bytes, big-endian) | DATA | BCC (XOR of CMD, LEN and DATA).
 * A reply carries CMD|0x80 and starts its DATA with a status byte (0 = done); CMD 0x40 is the
 * card event the reader sends by itself while auto searching. One request is in flight at a time:
 * a later request waits for the reply or the timeout of the earlier one. The reply goes to the
 * callback held in pendingCallback, on the thread that received it (never the main looper).
 */
public abstract class DeviceManager {
    public static final int STATE_DISCONNECTED = 0;
    public static final int STATE_CONNECTING = 1;
    public static final int STATE_CONNECTED = 2;

    static final byte STX = 0x02;
    static final byte CMD_GET_NAME = 0x01;
    static final byte CMD_SET_NAME = 0x02;
    static final byte CMD_GET_BATTERY = 0x03;
    static final byte CMD_BEEP = 0x04;
    static final byte CMD_CLOSE_RF = 0x05;
    static final byte CMD_SEARCH_CARD = 0x10;
    static final byte CMD_AUTO_SEARCH_START = 0x11;
    static final byte CMD_AUTO_SEARCH_STOP = 0x12;
    static final byte CMD_APDU = 0x20;
    static final byte CMD_MIFARE_AUTH = 0x21;
    static final byte CMD_MIFARE_DATA = 0x22;
    static final byte CMD_TYPE2_EXCHANGE = 0x23;
    static final byte CMD_TYPE2_READ_PAGES = 0x24;
    static final byte CMD_ISO15693_READ_BLOCK = 0x25;
    static final byte CMD_ISO15693_WRITE_BLOCK = 0x26;
    static final byte CMD_ISO15693_RAW = 0x27;
    static final byte EVENT_CARD = 0x40;
    /**
     * Set on the command byte of every reply; onFrame() masks it off with 0x7F to match the
     * request.
     */
    static final int REPLY_FLAG = 0x80;

    /** Below the 2-second waits of the command classes, so they see a timeout as a failure. */
    static final int REPLY_TIMEOUT = 1500;
    /** A multi-page read of up to 255 pages; below SectorCommand.readSector's 10 seconds. */
    static final int LONG_REPLY_TIMEOUT = 8000;

    /**
     * The callback of the request in flight. Cleared when its reply arrives; a command that stops
     * waiting may clear it too, so a late reply is dropped.
     */
    public RawDataCallback pendingCallback;
    /**
     * getState() reads it without locking, so volatile keeps changes visible.
     */
    protected volatile int state = STATE_DISCONNECTED;

    /**
     * One permit: request() takes it and only finishRequest() returns it; fairness makes waiting
     * requests go in arrival order.
     */
    private final Semaphore requestSlot = new Semaphore(1, true);
    /** One daemon timer thread for every instance; it lives as long as the process. */
    private static final ScheduledExecutorService TIMER = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reader-reply-timeout");
        // Daemon, so this shared thread never keeps the process from exiting.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Bytes not yet forming a whole frame; guarded by its own monitor, separate from this object's
     * lock.
     */
    private final ByteArrayOutputStream received = new ByteArrayOutputStream();
    /**
     * -1 while no request is in flight; otherwise the command byte as 0..255.
     */
    private int pendingCommand = -1;
    /**
     * Incremented for each request, so a timer or cancel meant for an earlier request can be told
     * apart.
     */
    private int requestId;
    private ScheduledFuture<?> timeoutTask;

    public interface RawDataCallback {
        void onResult(boolean isSuccess, byte[] data);
    }

    /**
     * These callback types add nothing to RawDataCallback; they only name the command a callback
     * serves.
     */
    public interface CardDataCallback extends RawDataCallback {
    }

    public interface SectorCommandCallback extends RawDataCallback {
    }

    public interface ReadSectorsCallback extends RawDataCallback {
    }

    public interface ReadBlockCallback extends RawDataCallback {
    }

    public interface BlockDataCallback extends RawDataCallback {
    }

    /**
     * Reports only success, for commands whose reply data the caller does not get.
     */
    public interface AuthenticateCallback {
        void onResult(boolean isSuccess);
    }

    public interface WriteBlockCallback extends AuthenticateCallback {
    }

    public interface OnSearchCardListener {
        void onSearchCard(boolean found, int cardType, byte[] uid, byte[] ats);
    }

    /** 0 disconnected, 1 connecting, 2 connected (the BluetoothProfile state values). */
    public int getState() {
        return state;
    }

    /** Hands one whole frame to the link; false when it cannot be sent. */
    protected abstract boolean writeFrame(byte[] frame);

    /** A frame the reader sent without a request (the card event). */
    protected void onEvent(byte command, byte[] data) {
    }

    /** ISO 14443-4 exchange with a CPU card: the reply is the R-APDU with SW1 SW2. */
    public void sendRawData(byte[] apdu, RawDataCallback callback) {
        request(CMD_APDU, apdu, REPLY_TIMEOUT, callback);
    }

    /** MIFARE Classic authentication of a block with key A (0x0A) or B (0x0B), done by the reader. */
    public void authenticate(byte block, byte keyType, byte[] key, byte[] uid, final AuthenticateCallback callback) {
        // Layout is block | key type | key | UID; for example, a 6-byte key and a 4-byte UID give
        // 12 bytes.
        byte[] data = new byte[2 + key.length + uid.length];
        data[0] = block;
        data[1] = keyType;
        System.arraycopy(key, 0, data, 2, key.length);
        System.arraycopy(uid, 0, data, 2 + key.length, uid.length);
        request(CMD_MIFARE_AUTH, data, REPLY_TIMEOUT, new RawDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                // Only the success flag is passed on; the reply data is dropped.
                callback.onResult(isSuccess);
            }
        });
    }

    /** Exchange with an authenticated MIFARE Classic card; a NAK fails. */
    public void sendCardData(byte[] data, CardDataCallback callback) {
        request(CMD_MIFARE_DATA, data, REPLY_TIMEOUT, callback);
    }

    /** Raw ISO 14443-3A exchange with a Type 2 tag, the reader adds the CRC; a NAK fails. */
    public void sendSectorCommand(byte[] frame, SectorCommandCallback callback) {
        request(CMD_TYPE2_EXCHANGE, frame, REPLY_TIMEOUT, callback);
    }

    /** Reads count pages of a Type 2 tag from startPage: count × 4 bytes. */
    public void readSectors(byte startPage, int count, ReadSectorsCallback callback) {
        // count is sent as a single byte, so it must be 0..255.
        request(CMD_TYPE2_READ_PAGES, new byte[]{startPage, (byte) count}, LONG_REPLY_TIMEOUT, callback);
    }

    /** ISO 15693 addressed read single block: the tag's reply, flags byte first. */
    public void readBlock(byte[] uid, byte block, byte option, ReadBlockCallback callback) {
        // Layout is UID | block | option, with the UID bytes in the order given.
        byte[] data = Arrays.copyOf(uid, uid.length + 2);
        data[uid.length] = block;
        data[uid.length + 1] = option;
        request(CMD_ISO15693_READ_BLOCK, data, REPLY_TIMEOUT, callback);
    }

    /** ISO 15693 addressed write single block; done when the tag answers with flags 0. */
    public void writeBlock(byte[] uid, byte block, byte option, byte[] blockData, final WriteBlockCallback callback) {
        byte[] data = Arrays.copyOf(uid, uid.length + 2 + blockData.length);
        data[uid.length] = block;
        data[uid.length + 1] = option;
        System.arraycopy(blockData, 0, data, uid.length + 2, blockData.length);
        request(CMD_ISO15693_WRITE_BLOCK, data, REPLY_TIMEOUT, new RawDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] result) {
                // Needs both status 0 from the reader and a first reply byte of 0 from the tag; an
                // empty reply fails.
                callback.onResult(isSuccess && result != null && result.length > 0 && result[0] == 0);
            }
        });
    }

    /** Raw ISO 15693 frame, flags byte first; the reply is the tag's, flags byte first. */
    public void sendBlockCommand(byte[] frame, BlockDataCallback callback) {
        request(CMD_ISO15693_RAW, frame, REPLY_TIMEOUT, callback);
    }

    /**
     * Sends one request once the one in flight is done. The callback gets (false, null) when the
     * link is down, when the earlier request does not end within the timeout, or when no reply
     * comes within it.
     */
    protected void request(byte command, byte[] data, int timeout, RawDataCallback callback) {
        try {
            // The same timeout bounds the wait for the slot here and the wait for the reply below.
            if (!requestSlot.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                // A failure here runs the callback on the caller's thread, before anything is
                // sent.
                callback.onResult(false, null);
                return;
            }
        } catch (InterruptedException e) {
            callback.onResult(false, null);
            return;
        }
        final int id;
        synchronized (this) {
            // Id, command, callback and timer are set together under the lock, so finishRequest()
            // never sees only some of them.
            id = ++requestId;
            pendingCommand = command & 0xFF;
            pendingCallback = callback;
            // The timer captures this id; if the request ends first, its later firing finds the id
            // changed or nothing pending, and does nothing.
            timeoutTask = TIMER.schedule(new Runnable() {
                @Override
                public void run() {
                    finishRequest(id, false, null);
                }
            }, timeout, TimeUnit.MILLISECONDS);
        }
        if (!writeFrame(encode(command, data))) {
            // A failed write ends the request at once and frees the slot instead of waiting for
            // the timer.
            finishRequest(id, false, null);
        }
    }

    /** Sends a request and waits for its reply data; throws when it fails or no reply comes. */
    protected byte[] call(byte command, byte[] data) throws ResponseException {
        // One-element arrays let the anonymous callback hand values back to this method.
        final byte[][] result = new byte[1][];
        final boolean[] success = new boolean[1];
        final Semaphore done = new Semaphore(0);
        request(command, data, REPLY_TIMEOUT, new RawDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] reply) {
                success[0] = isSuccess;
                result[0] = reply;
                done.release();
            }
        });
        // Every request ends in its callback, at the latest by its timeout.
        done.acquireUninterruptibly();
        // A failed status byte, a timeout and a down link all land here; the command appears as a
        // signed decimal.
        if (!success[0]) {
            throw new ResponseException("reader command " + command + " failed");
        }
        return result[0];
    }

    /** Ends the request in flight as failed and drops any partial frame, when the link drops. */
    protected void cancelRequest() {
        // A half-received frame would otherwise be joined to bytes that arrive later.
        synchronized (received) {
            received.reset();
        }
        int id;
        synchronized (this) {
            // Targets whatever request is current; finishRequest() ignores it when none is
            // pending.
            id = requestId;
        }
        finishRequest(id, false, null);
    }

    private void finishRequest(int id, boolean isSuccess, byte[] data) {
        RawDataCallback callback;
        synchronized (this) {
            // For a given request, exactly one of reply, timeout, write failure or cancel gets
            // past this check.
            if (id != requestId || pendingCommand < 0) {
                return;
            }
            pendingCommand = -1;
            // cancel(false) does not interrupt a running task, so this is harmless when the timer
            // itself is the caller.
            timeoutTask.cancel(false);
            callback = pendingCallback;
            pendingCallback = null;
        }
        // The slot is freed before the callback runs, so a callback may start the next request.
        requestSlot.release();
        // Null when a command cleared pendingCallback to drop a late reply; the slot is still
        // freed.
        if (callback != null) {
            callback.onResult(isSuccess, data);
        }
    }

    static byte[] encode(byte command, byte[] data) {
        int length = data == null ? 0 : data.length;
        // STX, CMD, two length bytes and BCC add 5. Example: CMD 0x05 with no data gives 02 05 00
        // 00 05, because the XOR of 05 00 00 is 05.
        byte[] frame = new byte[length + 5];
        frame[0] = STX;
        frame[1] = command;
        frame[2] = (byte) (length >> 8);
        frame[3] = (byte) length;
        if (length > 0) {
            System.arraycopy(data, 0, frame, 4, length);
        }
        // The BCC spans CMD, LEN and DATA, but not STX.
        frame[frame.length - 1] = bcc(frame, 1, frame.length - 1);
        return frame;
    }

    /** XOR of bytes[from] up to, not including, bytes[to]. */
    private static byte bcc(byte[] bytes, int from, int to) {
        byte bcc = 0;
        for (int i = from; i < to; i++) {
            bcc ^= bytes[i];
        }
        return bcc;
    }

    /**
     * Bytes as they come off the link, in any pieces: whole frames are cut out by their length,
     * anything before an STX or with a wrong BCC is dropped.
     */
    protected void onReceive(byte[] bytes) {
        List<byte[]> frames = new ArrayList<>();
        synchronized (received) {
            received.write(bytes, 0, bytes.length);
            byte[] buffer = received.toByteArray();
            int start = 0;
            while (start < buffer.length) {
                if (buffer[start] != STX) {
                    start++;
                    continue;
                }
                // STX, CMD and both length bytes must be present before the length can be read.
                if (buffer.length - start < 4) {
                    break;
                }
                int length = ((buffer[start + 2] & 0xFF) << 8) | (buffer[start + 3] & 0xFF);
                if (buffer.length - start < length + 5) {
                    // An incomplete frame is kept from its STX for the next call.
                    break;
                }
                if (bcc(buffer, start + 1, start + 4 + length) != buffer[start + 4 + length]) {
                    // Skipping only one byte lets a real STX inside the rejected bytes start the
                    // next frame.
                    start++;
                    continue;
                }
                // Stored as CMD | LEN | DATA, without STX and BCC. Example: 02 85 00 01 00 84
                // passes, since 85^00^01^00 = 84, and yields a reply to command 0x05 with status
                // 0.
                frames.add(Arrays.copyOfRange(buffer, start + 1, start + 4 + length));
                start += length + 5;
            }
            received.reset();
            // Only the unparsed tail stays buffered; bytes dropped before an STX are gone.
            received.write(buffer, start, buffer.length - start);
        }
        // Handled outside the lock: a callback may send the next request.
        for (byte[] frame : frames) {
            // Index 3 skips CMD and the two length bytes.
            onFrame(frame[0], Arrays.copyOfRange(frame, 3, frame.length));
        }
    }

    private void onFrame(byte command, byte[] data) {
        if ((command & REPLY_FLAG) == 0) {
            // Frames without the reply flag, such as EVENT_CARD, never touch the request in
            // flight.
            onEvent(command, data);
            return;
        }
        int id;
        synchronized (this) {
            // A reply to no request, or to another command than the one in flight, is dropped.
            if (pendingCommand != (command & 0x7F) || data.length == 0) {
                return;
            }
            id = requestId;
        }
        // Status 0 means success; the bytes after the status byte are passed either way, so a
        // failed reply still carries what followed the status.
        finishRequest(id, data[0] == 0, Arrays.copyOfRange(data, 1, data.length));
    }
}
