// Stand-in (test only): a contactless card that can be put in the field of the stand-in BH04
// reader. The subclasses hold their own memory and answer as their public datasheets describe.
package standin.bh04;

public abstract class Card {
    /** The reader's card type: 1 CPU, 4 MIFARE Classic, 5 ISO 15693, 6 Type 2 tag. */
    final int type;
    /** The UID as the reader reports it (ISO 15693: least significant byte first, as sent). */
    final byte[] uid;
    /** What the reader reports after the UID: the ATS, or ATQA and SAK. */
    final byte[] ats;

    Card(int type, byte[] uid, byte[] ats) {
        this.type = type;
        this.uid = uid;
        this.ats = ats;
    }

    /** Selected by the reader: any authentication of an earlier selection is gone. */
    void select() {
    }

    boolean isIso14443A() {
        return type == 1 || type == 4 || type == 6 || type == 7;
    }

    /** The UID as the app prints it (Command.toHexString). */
    public String uidHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : uid) {
            hex.append(String.format("%02x", b & 0xFF));
        }
        return hex.toString();
    }

    static byte[] bytes(int... values) {
        byte[] result = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] = (byte) values[i];
        }
        return result;
    }
}
