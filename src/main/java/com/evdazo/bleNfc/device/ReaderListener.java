package com.evdazo.bleNfc.device;

/**
 * Reader events; may come on any thread. The bodies do nothing, so a listener overrides only what
 * it needs.
 */
public abstract class ReaderListener {
    /** The link is ready for requests (true). */
    public void onConnectionChanged(boolean connected) {
    }

    /** A card found by the auto search: type, UID and ATS. */
    public void onCardRead(boolean success, int cardType, byte[] uid, byte[] ats) {
    }

    /** The link is gone, or could not be made; manual when disconnect() asked for it. */
    public void onDisconnected(boolean manual) {
    }
}
