// Stand-in (test only): an NXP NTAG213 in the field of the stand-in BH04 reader. Values from the
// NTAG213/215/216 datasheet: 45 pages, GET_VERSION 00 04 04 02 01 00 0F 03, configuration pages
// 29h CFG0 (AUTH0 in byte 3), 2Ah CFG1 (PROT = bit 7 of ACCESS), 2Bh PWD, 2Ch PACK.
package standin.bh04;

import java.util.Arrays;

public class Ntag213 extends Type2Tag {
    static final int CFG0 = 0x29;
    static final int CFG1 = 0x2A;
    static final int PWD = 0x2B;
    static final int PACK = 0x2C;
    static final byte[] VERSION = bytes(0x00, 0x04, 0x04, 0x02, 0x01, 0x00, 0x0F, 0x03);
    private final byte[] signature = new byte[32];
    private boolean authenticated;

    public Ntag213() {
        super(bytes(0x04, 0x6F, 0x21, 0x8A, 0x3B, 0x5C, 0x80), bytes(0x00, 0x44, 0x00), 45);
        pages[2][1] = 0x48;
        pages[3] = bytes(0xE1, 0x10, 0x12, 0x00);
        pages[0x28] = bytes(0x00, 0x00, 0x00, 0xBD);
        pages[CFG0] = bytes(0x04, 0x00, 0x00, 0xFF);
        pages[CFG1] = bytes(0x00, 0x05, 0x00, 0x00);
        pages[PWD] = bytes(0xFF, 0xFF, 0xFF, 0xFF);
        // The originality signature is written by the maker; this one is the card's own bytes.
        for (int i = 0; i < signature.length; i++) {
            signature[i] = (byte) (uid[i % uid.length] * 31 + i);
        }
    }

    public byte[] signature() {
        return signature.clone();
    }

    @Override
    void select() {
        authenticated = false;
    }

    @Override
    byte[] exchange(byte[] frame) {
        if (frame.length == 1 && frame[0] == 0x60) {
            return VERSION.clone();
        }
        if (frame.length == 5 && frame[0] == 0x1B) {
            authenticated = Arrays.equals(Arrays.copyOfRange(frame, 1, 5), pages[PWD]);
            return authenticated ? Arrays.copyOf(pages[PACK], 2) : null;
        }
        if (frame.length == 2 && frame[0] == 0x3C && frame[1] == 0x00) {
            return signature.clone();
        }
        // READ_CNT (39h) and COMPATIBILITY_WRITE (A0h) fall through to the Type 2 handling and get
        // a NAK, while the NTAG213 supports both.
        return super.exchange(frame);
    }

    private boolean isProtected(int page) {
        return !authenticated && page >= (pages[CFG0][3] & 0xFF);
    }

    @Override
    boolean readable(int page) {
        return !isProtected(page) || (pages[CFG1][0] & 0x80) == 0;
    }

    @Override
    boolean writable(int page) {
        // Lock bits are not applied here, and a write to the dynamic lock page 28h replaces its
        // bytes; on the NTAG213 lock bits can only be set, and set bits block writes to the pages
        // they cover.
        return !isProtected(page);
    }

    /** PWD and PACK always read as 00h. */
    @Override
    byte[] readPage(int page) {
        return page == PWD || page == PACK ? new byte[4] : pages[page];
    }
}
