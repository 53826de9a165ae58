/*
 * Accumulates chunks in a buffer. Once the length field shows that a whole frame is present, it
 * checks the tail and the checksum and cuts that frame off the front. The strict flag decides
 * whether a normal frame ends the reply or announces more, and key frames are reported in either
 * mode. A bad head, tail or checksum discards everything buffered.
 */
package app.bluetooth.protocol;

import java.util.Arrays;

/**
 * Collects the bytes of one reply and cuts them into frames
 * (head 0xBB, type, status, u16 length, payload, tail 0x7E, u16 checksum).
 * feed returns 1 while a frame is incomplete, 2 for a frame of a reply that goes on (strict),
 * 0 for the frame that ends the reply, 3 for a trigger-key frame and a negative value for a bad
 * frame. takeFrame gives the frame last cut.
 */
class FrameAssembler {
    static final int INCOMPLETE = 1;
    static final int MORE = 2;
    static final int DONE = 0;
    static final int KEY_EVENT = 3;
    static final int BAD_FRAME = -1;

    private static final byte HEAD = (byte) 0xBB;
    private static final byte TAIL = 0x7E;
    private static final byte STATUS_ERROR = (byte) 0xFF;
    private static final byte STATUS_KEY = (byte) 0xEB;
    private static final byte TYPE_LAST = 0x03;

    private boolean strict;
    private byte[] buffer = new byte[0];
    private ReaderFrame frame = new ReaderFrame((byte) 0, (byte) 0, new byte[0]);

    /**
     * @param strict true for replies of several frames, which end with a frame of type 3 or an
     *               error frame
     */
    FrameAssembler(boolean strict) {
        this.strict = strict;
    }

    boolean isStrict() {
        return strict;
    }

    ReaderFrame takeFrame() {
        return frame;
    }

    /**
     * Cuts at most one frame per call. Bytes after that frame stay buffered and are examined only
     * on the next feed.
     */
    int feed(byte[] chunk) {
        byte[] joined = Arrays.copyOf(buffer, buffer.length + chunk.length);
        System.arraycopy(chunk, 0, joined, buffer.length, chunk.length);
        buffer = joined;

        if (buffer.length == 0) {
            return INCOMPLETE;
        }
        if (buffer[0] != HEAD) {
            return reject();
        }
        if (buffer.length < 5) {
            return INCOMPLETE;
        }
        // The payload length is big-endian. total adds the head, type, status, two length bytes,
        // tail and two checksum bytes, so an empty payload gives an 8-byte frame.
        int size = ((buffer[3] & 0xFF) << 8) | (buffer[4] & 0xFF);
        int total = size + 8;
        if (buffer.length < total) {
            return INCOMPLETE;
        }
        int crc = ((buffer[total - 2] & 0xFF) << 8) | (buffer[total - 1] & 0xFF);
        // The checksum covers the type through the tail, offsets 1 to 5+size; for size 2 that is 7
        // bytes.
        if (buffer[5 + size] != TAIL || crc != Checksum.compute(buffer, 1, size + 5)) {
            return reject();
        }

        frame = new ReaderFrame(buffer[1], buffer[2], Arrays.copyOfRange(buffer, 5, 5 + size));
        buffer = Arrays.copyOfRange(buffer, total, buffer.length);

        if (frame.getStatus() == STATUS_KEY) {
            return KEY_EVENT;
        }
        // In strict mode only an error status or type 3 ends the reply; in the other mode any
        // valid frame does.
        if (strict && frame.getStatus() != STATUS_ERROR && frame.getType() != TYPE_LAST) {
            return MORE;
        }
        return DONE;
    }

    /**
     * Resets the frame too, so takeFrame after a rejection gives an empty frame.
     */
    private int reject() {
        buffer = new byte[0];
        frame = new ReaderFrame((byte) 0, (byte) 0, new byte[0]);
        return BAD_FRAME;
    }
}
