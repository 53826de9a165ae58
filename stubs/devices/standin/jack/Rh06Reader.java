// Stand-in for the rh06 HF (13.56 MHz) reader on the audio jack, with an NTAG213-type card in
// its field.
package standin.jack;

import java.util.Arrays;

/**
 * Listens on the 6/8-cycle tone pair. Commands: 0x01 counter (4 bytes, the card searches done),
 * 0x03 [04] search card (an empty "searching" answer, then [type, UID] about 150 ms later, or
 * zeros when no card), 0x08 [page, count] read pages (count * 4 bytes, or the status FF 03 past
 * the card's end).
 */
public class Rh06Reader extends JackDevice {

	/** Card type answered for an NTAG / Ultralight card. */
	static final byte NTAG = 0x44;
	/** Card type answered for a MIFARE Classic 1K card: 4-byte UID, no pages to read. */
	public static final byte CLASSIC = 0x04;

	/** The type of the card in the field, NTAG or CLASSIC (which answers the first 4 UID bytes). */
	public byte type = NTAG;

	/** The card in the field (45 pages of 4 bytes), or null. */
	public byte[] card = new byte[45 * 4];
	private int searches;

	public Rh06Reader() {
		super(6, 8);
		byte[] uid = { 0x04, 0x5A, 0x3C, 0x12, 0x7B, 0x66, (byte) 0x80 };
		// pages 0-2: UID with its check bytes, lock bytes; page 3: capability container
		System.arraycopy(uid, 0, card, 0, 3);
		card[3] = (byte) (0x88 ^ uid[0] ^ uid[1] ^ uid[2]);
		System.arraycopy(uid, 3, card, 4, 4);
		card[8] = (byte) (uid[3] ^ uid[4] ^ uid[5] ^ uid[6]);
		System.arraycopy(new byte[] { (byte) 0xE1, 0x10, 0x12, 0x00 }, 0, card, 12, 4);
		// page 4 on: an NDEF text record "rh06"
		System.arraycopy(new byte[] { 0x03, 0x0B, (byte) 0xD1, 0x01, 0x07, 0x54, 0x02, 'e', 'n', 'r', 'h', '0', '6', (byte) 0xFE },
				0, card, 16, 14);
	}

	@Override
	protected void onCommand(byte cmd, byte[] data) {
		switch (cmd) {
		case 0x01:
			answer(cmd, new byte[] { (byte) (searches >> 24), (byte) (searches >> 16), (byte) (searches >> 8), (byte) searches });
			break;
		case 0x03:
			searches++;
			answer(cmd, new byte[0]);
			pause(150);
			if (card == null) {
				answer(cmd, new byte[8]);
			} else {
				byte[] found = new byte[type == NTAG ? 8 : 5];
				found[0] = type;
				System.arraycopy(card, 0, found, 1, 3);
				System.arraycopy(card, 4, found, 4, found.length - 4);
				answer(cmd, found);
			}
			break;
		case 0x08: {
			int page = data.length == 2 ? data[0] & 0xff : -1;
			int count = data.length == 2 ? data[1] & 0xff : 0;
			if (card == null || type != NTAG || page < 0 || (page + count) * 4 > card.length) {
				answer(cmd, new byte[] { (byte) 0xFF, 0x03 });
			} else {
				answer(cmd, Arrays.copyOfRange(card, page * 4, (page + count) * 4));
			}
			break;
		}
		default:
			break;
		}
	}
}
