/*
 * Adds a command check on top of the inherited reply parsing, so a reply meant for a different
 * command is rejected.
 */
package app.protocol.frame;

import frame.ResponseFrame;

/**
 * A ru01 reply: the ResponseFrame layout, checked against the command it answers.
 */
public class FrameParser extends ResponseFrame {

    /**
     * 0 when the reply parses and answers cmd (or is a no-ack), the ResponseFrame error
     * otherwise, -5 for a reply to another command.
     */
    public int decodeChecked(byte[] reply, byte cmd) {
        int result = exchange(reply);
        // Only a parsed reply that is not a no-ack is compared; a mismatched command gives -5.
        if (result == 0 && !isNoAsk() && this.cmd != cmd) {
            return -5;
        }
        return result;
    }

    public boolean isAbort() {
        return isNoAsk();
    }

    public int getLength() {
        return length;
    }
}
