/*
 * Sends the card search command, stores the card the reply describes, and returns a command object
 * matched to the stored card type. searchCard() passes the reply through setCard() before telling
 * the listener, so getCard() already reflects the result when the listener runs. The session
 * methods only check the link state and switch the field off.
 */
package com.evdazo.bleNfc.device;

import com.evdazo.bleNfc.command.AuthCommand;
import com.evdazo.bleNfc.command.BlockCommand;
import com.evdazo.bleNfc.command.Command;
import com.evdazo.bleNfc.command.ConfigCommand;
import com.evdazo.bleNfc.command.ControlCommand;
import com.evdazo.bleNfc.command.QueryCommand;
import com.evdazo.bleNfc.command.RawCommand;
import com.evdazo.bleNfc.command.ReadRangeCommand;
import com.evdazo.bleNfc.error.ResponseException;

import java.util.Arrays;

/**
 * Card search and the card found last. A search reply and a card event both describe the card as
 * type | UID length | UID | ATS (the rest); type 0 means no card. Types: 1 ISO 14443-4 CPU card,
 * 2 ISO 14443-B, 3 FeliCa, 4 MIFARE Classic, 5 ISO 15693 (UID least significant byte first),
 * 6 Type 2 tag (Ultralight, NTAG, EM4423T), 7 MIFARE DESFire. Search mode 1 polls ISO 14443-A
 * only, mode 2 every protocol.
 */
public abstract class CardReader extends DeviceManager {
    /** Read when the search reply arrives, so a page that clears it gets no late result. */
    public DeviceCallbacks.SearchCardCallback cardListener;
    /**
     * 0 while no card is stored; the UID and ATS arrays may still hold an older card then.
     */
    private int cardType;
    byte[] cardUid;
    byte[] cardAts;

    public void searchCard(byte mode, DeviceCallbacks.SearchCardCallback callback) {
        cardListener = callback;
        request(CMD_SEARCH_CARD, new byte[]{mode}, REPLY_TIMEOUT, new RawDataCallback() {
            @Override
            public void onResult(boolean isSuccess, byte[] data) {
                // A failed request counts the same as a reply that names no card.
                boolean found = setCard(isSuccess ? data : null);
                DeviceCallbacks.SearchCardCallback listener = cardListener;
                if (listener != null) {
                    // With no card, the listener gets type 0 and a null UID and ATS.
                    listener.onSearchResult(found, found ? data[0] : 0, found ? cardUid : null, found ? cardAts : null);
                }
            }
        });
    }

    /** Keeps the card the data describes; false, and no card kept, when it names none. */
    synchronized boolean setCard(byte[] data) {
        // Example: 04 04 11 22 33 44 08 stores type 4, UID 11 22 33 44 and ATS 08; 04 04 11 22 is
        // too short and clears the card.
        if (data == null || data.length < 2 || data[0] == 0 || data.length < 2 + data[1]) {
            cardType = 0;
            return false;
        }
        cardType = data[0];
        cardUid = Arrays.copyOfRange(data, 2, 2 + data[1]);
        cardAts = Arrays.copyOfRange(data, 2 + data[1], data.length);
        return true;
    }

    /** The card found last, in the command class of its type; null when there is none. */
    public synchronized Command getCard() {
        // Builds a new command object on every call and passes it the stored UID and ATS.
        switch (cardType) {
            case 1:
                return new RawCommand(this, cardUid, cardAts);
            case 2:
                return new ControlCommand(this, cardUid, cardAts);
            case 3:
                return new QueryCommand(this, cardUid, cardAts);
            case 4:
                return new AuthCommand(this, cardUid, cardAts);
            case 5:
                return new BlockCommand(this, cardUid, cardAts);
            case 6:
                return new ReadRangeCommand(this, cardUid, cardAts);
            case 7:
                return new ConfigCommand(this, cardUid, cardAts);
            default:
                return null;
        }
    }

    /** Starts work with the card found: the link must be up. */
    public void beginCardOperation() throws ResponseException {
        // Only checks the state; nothing is sent to the reader.
        if (getState() != STATE_CONNECTED) {
            throw new ResponseException("reader not connected");
        }
    }

    /** Ends work with the card: the reader switches its field off. */
    public void endCardOperation() throws ResponseException {
        closeRf();
    }

    /** Switches the reader's RF field off; the card in it stops answering until the next search. */
    public void closeRf() throws ResponseException {
        // Blocks until the reply or the timeout; a failed status or a timeout becomes a
        // ResponseException.
        call(CMD_CLOSE_RF, null);
    }
}
