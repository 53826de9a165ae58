/*
 * Receives, in one call, the outcome of a card search that NfcReader.connectCard started.
 */
package com.evdazo.bleNfc.device.callback;

/**
 * Result of NfcReader.connectCard: found, card type (0 = none), UID and ATS.
 */
public interface ConnectCallback {
    void onResult(boolean found, int cardType, byte[] uid, byte[] ats);
}
