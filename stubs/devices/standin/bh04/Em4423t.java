// Stand-in (test only): an EM Microelectronic EM4423T (NFC side: ISO 14443-A, Type 2 pages) in the
// field of the stand-in BH04 reader. UID byte 0 is EM's code 16h, byte 1 in 68h-6Bh; page 4Fh holds
// the tamper status the app reads: bit 0 of its byte 1 is set while the tamper loop is open.
package standin.bh04;

public class Em4423t extends Type2Tag {
    static final int STATUS_PAGE = 0x4F;

    public Em4423t() {
        super(bytes(0x16, 0x68, 0x0A, 0x4C, 0x23, 0x91, 0x5E), bytes(0x00, 0x44, 0x00), 0x50);
        pages[3] = bytes(0xE1, 0x10, 0x12, 0x00);
    }

    public void setTamperOpen(boolean open) {
        pages[STATUS_PAGE][1] = (byte) (open ? pages[STATUS_PAGE][1] | 0x01 : pages[STATUS_PAGE][1] & ~0x01);
    }

    /** The status page is the tag's own. */
    @Override
    boolean writable(int page) {
        return page != STATUS_PAGE;
    }
}
