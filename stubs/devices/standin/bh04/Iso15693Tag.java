// Stand-in (test only): an ST25DV64K (ISO 15693, STMicroelectronics code 02h, IC reference 26h) in
// the field of the stand-in BH04 reader. From its datasheet: 2048 blocks of 4 bytes, Read/Write
// Single Block (20h/21h) and Extended Get System Info (3Bh); errors are 01h plus a code.
package standin.bh04;

import java.util.Arrays;

public class Iso15693Tag extends Card {
    static final int BLOCKS = 2048;
    static final byte IC_REFERENCE = 0x26;
    final byte[][] blocks = new byte[BLOCKS][4];
    private final byte dsfid = 0x00;
    private final byte afi = 0x00;

    public Iso15693Tag() {
        // UID E0 02 26 7A 31 05 9C 44, sent least significant byte first.
        super(5, bytes(0x44, 0x9C, 0x05, 0x31, 0x7A, IC_REFERENCE, 0x02, 0xE0), new byte[0]);
    }

    public byte[] block(int block) {
        return blocks[block].clone();
    }

    /** One request frame (flags, command, ...) and the answer, or null when the tag keeps quiet. */
    byte[] transceive(byte[] frame) {
        int flags = frame[0] & 0xFF;
        byte command = frame[1];
        // Extended Get System Info carries its parameter byte before the UID.
        int uidAt = command == 0x3B ? 3 : 2;
        int next = uidAt;
        if ((flags & 0x20) != 0) {
            if (frame.length < uidAt + 8 || !Arrays.equals(Arrays.copyOfRange(frame, uidAt, uidAt + 8), uid)) {
                return null;
            }
            next += 8;
        }
        switch (command) {
            case 0x20: {
                int block = frame[next] & 0xFF;
                byte[] answer = new byte[(flags & 0x40) != 0 ? 6 : 5];
                System.arraycopy(blocks[block], 0, answer, answer.length - 4, 4);
                return answer;
            }
            case 0x21: {
                int block = frame[next] & 0xFF;
                if (frame.length < next + 5) {
                    return bytes(0x01, 0x0F);
                }
                // No area protection is checked, so every block is writable here, while the
                // ST25DV64K refuses RF writes to areas that its RFAxSS settings protect.
                blocks[block] = Arrays.copyOfRange(frame, next + 1, next + 5);
                return new byte[1];
            }
            case 0x3B:
                return extendedSystemInfo(frame[2] & 0xFF);
            default:
                // Any other command, Write AFI (27h) among them, gets error code 01h (not
                // supported) from this stub, although the ST25DV64K carries such ISO 15693
                // commands out.
                return bytes(0x01, 0x01);
        }
    }

    /** Info flags, UID, then what the parameter asks for: DSFID, AFI, memory size, IC reference. */
    private byte[] extendedSystemInfo(int parameter) {
        byte[] answer = new byte[16];
        int n = 2;
        System.arraycopy(uid, 0, answer, n, 8);
        n += 8;
        if ((parameter & 0x01) != 0) {
            answer[n++] = dsfid;
        }
        if ((parameter & 0x02) != 0) {
            answer[n++] = afi;
        }
        if ((parameter & 0x04) != 0) {
            answer[n++] = (byte) (BLOCKS - 1);
            answer[n++] = (byte) ((BLOCKS - 1) >> 8);
            answer[n++] = 3;
        }
        if ((parameter & 0x08) != 0) {
            answer[n++] = IC_REFERENCE;
        }
        // Bit 4 (MOI) answers 1: block numbers of 2 bytes in the extended commands.
        answer[1] = (byte) ((parameter & 0x0F) | 0x10);
        return Arrays.copyOf(answer, n);
    }
}
