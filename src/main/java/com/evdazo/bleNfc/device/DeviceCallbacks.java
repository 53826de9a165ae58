/*
 * Holds the callback interface through which a card search reports whether a card answered.
 */
package com.evdazo.bleNfc.device;

/**
 * Callback types of the card reader.
 */
public class DeviceCallbacks {
    /** The result of a card search: found, card type (0 = none), UID and ATS. */
    public interface SearchCardCallback {
        void onSearchResult(boolean found, int cardType, byte[] uid, byte[] ats);
    }
}
