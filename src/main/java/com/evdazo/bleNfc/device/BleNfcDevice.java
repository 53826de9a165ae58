/*
 * Gives CardReader's search and card session other names and an OnSearchCardListener type,
 * forwarding each call unchanged.
 */
package com.evdazo.bleNfc.device;

import com.evdazo.bleNfc.error.ResponseException;

/**
 * Other names callers use for the card search and the card session of CardReader.
 */
public abstract class BleNfcDevice extends CardReader {
    public void requestSearchCard(byte mode, final DeviceManager.OnSearchCardListener listener) {
        // The method reference works because both listener types take the same four arguments.
        searchCard(mode, listener::onSearchCard);
    }

    public void beginCardSession() throws ResponseException {
        beginCardOperation();
    }

    public void endCardSession() throws ResponseException {
        endCardOperation();
    }
}
