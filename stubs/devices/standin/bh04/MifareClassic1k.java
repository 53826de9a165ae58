// Stand-in (test only): an NXP MIFARE Classic 1K (MF1S50) in the field of the stand-in BH04
// reader: 16 sectors of 4 blocks of 16 bytes, keys and access bits in each sector trailer, access as
// in the datasheet. Issued with key A FFFFFFFFFFFF, key B B0B1B2B3B4B5 and access bytes 7F 07 88 69
// (data blocks: read/write with key A or B; trailer: key B not readable, so key B may authenticate;
// in the transport configuration FF 07 80 69 key B is readable and opens nothing).
package standin.bh04;

import java.util.Arrays;

public class MifareClassic1k extends Card {
    static final byte[] ACK = {0x0A};
    final byte[][] blocks = new byte[64][16];
    private int authSector = -1;
    private boolean authKeyB;
    private int pendingWrite = -1;

    public MifareClassic1k() {
        super(4, bytes(0x5A, 0x3C, 0x9E, 0x21), bytes(0x00, 0x04, 0x08));
        System.arraycopy(uid, 0, blocks[0], 0, 4);
        blocks[0][4] = (byte) (uid[0] ^ uid[1] ^ uid[2] ^ uid[3]);
        blocks[0][5] = 0x08;
        blocks[0][6] = 0x04;
        for (int sector = 0; sector < 16; sector++) {
            blocks[sector * 4 + 3] = bytes(0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0xFF, 0x7F, 0x07, 0x88, 0x69,
                    0xB0, 0xB1, 0xB2, 0xB3, 0xB4, 0xB5);
        }
    }

    public byte[] block(int block) {
        return blocks[block].clone();
    }

    @Override
    void select() {
        authSector = -1;
        pendingWrite = -1;
    }

    /** Three-pass authentication, done by the reader with key A (0Ah) or key B (0Bh). */
    boolean authenticate(int block, boolean keyB, byte[] key) {
        authSector = -1;
        if (block >= 64) {
            return false;
        }
        byte[] trailer = blocks[block / 4 * 4 + 3];
        byte[] sectorKey = keyB ? Arrays.copyOfRange(trailer, 10, 16) : Arrays.copyOfRange(trailer, 0, 6);
        if (!Arrays.equals(sectorKey, key)) {
            return false;
        }
        authSector = block / 4;
        authKeyB = keyB;
        return true;
    }

    /** READ 30h, WRITE A0h then the 16 bytes; the answer, ACK, or null for a NAK. */
    byte[] exchange(byte[] frame) {
        if (pendingWrite >= 0 && frame.length == 16) {
            int block = pendingWrite;
            pendingWrite = -1;
            blocks[block] = frame.clone();
            return ACK;
        }
        pendingWrite = -1;
        if (frame.length != 2 || (frame[1] & 0xFF) >= 64 || (frame[1] & 0xFF) / 4 != authSector) {
            return null;
        }
        int block = frame[1] & 0xFF;
        // With key B readable, key B may authenticate but then opens nothing.
        if (authKeyB && keyBReadable(authSector)) {
            return null;
        }
        int condition = accessCondition(block);
        if (frame[0] == 0x30) {
            if (block % 4 == 3) {
                byte[] trailer = new byte[16];
                System.arraycopy(blocks[block], 6, trailer, 6, 4);
                if (keyBReadable(authSector)) {
                    System.arraycopy(blocks[block], 10, trailer, 10, 6);
                }
                return trailer;
            }
            boolean readable = condition == 7 ? false : (condition == 3 || condition == 5 ? authKeyB : true);
            return readable ? blocks[block].clone() : null;
        }
        if (frame[0] == (byte) 0xA0) {
            boolean writable;
            if (block == 0) {
                writable = false;
            } else if (block % 4 == 3) {
                // Under trailer conditions 000 and 100 the whole trailer write is refused here;
                // the MF1S50 takes it, writing the keys and leaving the access bits as they were.
                writable = condition == 1 ? !authKeyB : condition == 3 && authKeyB;
            } else {
                writable = condition == 0 || ((condition == 3 || condition == 4 || condition == 6) && authKeyB);
            }
            if (writable) {
                pendingWrite = block;
                return ACK;
            }
        }
        // Value commands (C0h, C1h, C2h, B0h) get a NAK here, while the MF1S50 carries them out on
        // blocks whose access bits allow them.
        return null;
    }

    /** C1 C2 C3 of a block as the number C1·4 + C2·2 + C3, from access bytes 7 and 8. */
    private int accessCondition(int block) {
        // Only the plain C1, C2 and C3 bits are read; the inverted copies are never compared,
        // while the MF1S50 blocks a sector whose access bits disagree with their inverted copies.
        byte[] trailer = blocks[block / 4 * 4 + 3];
        int n = block % 4;
        int c1 = (trailer[7] >> (4 + n)) & 1;
        int c2 = (trailer[8] >> n) & 1;
        int c3 = (trailer[8] >> (4 + n)) & 1;
        return c1 << 2 | c2 << 1 | c3;
    }

    private boolean keyBReadable(int sector) {
        int condition = accessCondition(sector * 4 + 3);
        return condition == 0 || condition == 1 || condition == 2;
    }
}
