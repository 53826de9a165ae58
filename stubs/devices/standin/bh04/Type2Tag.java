// Stand-in (test only): an ISO 14443-A / NFC Forum Type 2 tag for the stand-in BH04 reader:
// pages of 4 bytes with READ (30h), FAST_READ (3Ah) and WRITE (A2h); ACK is Ah, a NAK is null.
package standin.bh04;

import java.util.Arrays;

public class Type2Tag extends Card {
    static final byte[] ACK = {0x0A};
    final byte[][] pages;

    Type2Tag(byte[] uid, byte[] ats, int pageCount) {
        super(6, uid, ats);
        pages = new byte[pageCount][4];
        // Pages 0-2: UID with its check bytes (BCC0 = 88h ^ UID0..2, BCC1 = UID3..6).
        pages[0] = new byte[]{uid[0], uid[1], uid[2], (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2])};
        pages[1] = Arrays.copyOfRange(uid, 3, 7);
        pages[2][0] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
    }

    public byte[] page(int page) {
        return pages[page].clone();
    }

    /** The tag's answer to one frame, or null for a NAK or no answer. */
    byte[] exchange(byte[] frame) {
        if (frame.length == 2 && frame[0] == 0x30) {
            return read(frame[1] & 0xFF);
        }
        if (frame.length == 3 && frame[0] == 0x3A) {
            return fastRead(frame[1] & 0xFF, frame[2] & 0xFF);
        }
        if (frame.length == 6 && frame[0] == (byte) 0xA2) {
            return write(frame[1] & 0xFF, Arrays.copyOfRange(frame, 2, 6)) ? ACK : null;
        }
        return null;
    }

    /** READ: 4 pages from page, rolling over to page 0 past the last. */
    byte[] read(int page) {
        if (page >= pages.length) {
            return null;
        }
        byte[] data = new byte[16];
        for (int i = 0; i < 4; i++) {
            int p = (page + i) % pages.length;
            if (!readable(p)) {
                return null;
            }
            System.arraycopy(readPage(p), 0, data, i * 4, 4);
        }
        return data;
    }

    byte[] fastRead(int start, int end) {
        if (start > end || end >= pages.length) {
            return null;
        }
        byte[] data = new byte[(end - start + 1) * 4];
        for (int p = start; p <= end; p++) {
            if (!readable(p)) {
                return null;
            }
            System.arraycopy(readPage(p), 0, data, (p - start) * 4, 4);
        }
        return data;
    }

    /** Pages 0-2 (UID, serial check, lock bytes) are not written here; page 3 is OTP (bits OR-ed). */
    boolean write(int page, byte[] data) {
        // The static lock bits in page 2 are never checked, so a locked page stays writable here,
        // unlike an NFC Forum Type 2 tag, which refuses writes to pages whose lock bits are set.
        if (page < 3 || page >= pages.length || !writable(page)) {
            return false;
        }
        for (int i = 0; i < 4; i++) {
            pages[page][i] = page == 3 ? (byte) (pages[page][i] | data[i]) : data[i];
        }
        return true;
    }

    boolean readable(int page) {
        return true;
    }

    boolean writable(int page) {
        return true;
    }

    byte[] readPage(int page) {
        return pages[page];
    }
}
