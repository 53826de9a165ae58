/*
 * Exposes the inherited command frame under other names: the command byte as a public field and
 * the payload through setPayload.
 */
package app.protocol.frame;

import frame.CommandFrame;

/**
 * A ru01 command: the CommandFrame layout, with type for command and setPayload for setData.
 */
public class OutgoingFrame extends CommandFrame {

    public final byte type;

    public OutgoingFrame(byte type) {
        super(type);
        this.type = type;
    }

    public void setPayload(byte[] payload) {
        setData(payload);
    }
}
