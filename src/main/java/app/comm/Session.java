/*
 * Declares the asynchronous command set of one reader, with one listener interface per command.
 * Each answer carries a result code first and the reply values after it. A caller opens the link
 * with connect and learns of readiness and loss through StateHandler. Trigger-key events arrive
 * separately through a KeyListener.
 */
package app.comm;

import android.content.Context;

import app.bluetooth.protocol.Reading;

import java.util.List;

/**
 * One BU01 reader. Every command answers once through its listener on the main thread; the first
 * argument of each answer is 0 on success, otherwise a negative ProtocolException code.
 */
public interface Session {

    /**
     * Ends the link to the reader (the StateHandler then gets onLinkLost).
     */
    void disconnect();

    /**
     * Opens the link to the reader. onLinkReady reports the link ready, onLinkLost the link lost.
     */
    void connect(Context ctx, StateHandler listener);

    void getBand(BandListener listener);

    void getBattery(BatteryListener listener);

    void getBuzzer(BuzzerListener listener);

    void getLights(LightsListener listener);

    void getPower(PowerListener listener);

    void getQuery(QueryListener listener);

    void getSerialNumber(SerialNumberListener listener);

    void getVersion(VersionListener listener);

    void kill(KillListener listener, byte[] keyA, byte[] keyB);

    void flashLed(LedListener listener, byte[] keyA, byte[] keyB);

    /**
     * TagLockFragment passes the access password as key, the EPC as data, the memory area 0 to 3
     * as reserved and the action 0 to 2 as times.
     */
    void lock(LockListener listener, byte[] key, byte[] data, byte reserved, byte times);

    void read(ReadListener listener, byte[] key, byte[] info, byte area, short begin, short length);

    void readWithLed(DataListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte reserved, byte duration);

    /**
     * TagLockFragment passes the tag's EPC bytes and sends lock only after a 0 result.
     */
    void select(SelectListener listener, byte[] data);

    void setBand(SetBandListener listener, byte code);

    void setBuzzer(SetBuzzerListener listener, byte code);

    void setLights(SetLightsListener listener, byte typeA, byte typeB, byte typeC);

    void setPower(SetPowerListener listener, byte code);

    void setQuery(SetQueryListener listener, byte timesA, byte timesB, byte timesC);

    void setName(SetNameListener listener, byte[] data);

    void inventory(InventoryListener listener);

    void write(WriteListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte[] data);

    /**
     * The reader's trigger key: onKeyPressed when pressed, onKeyReleased when released. Null clears it.
     */
    void setKeyListener(KeyListener listener);

    /**
     * Signal strength of the advertisement, in dB.
     */
    int getRssi();

    /**
     * Bluetooth address of the reader.
     */
    String getAddress();

    /**
     * Advertised name of the reader.
     */
    String getName();

    /**
     * True while the link is up.
     */
    boolean isConnected();

    /**
     * True while the link is being opened.
     */
    boolean isConnecting();

    interface StateHandler {
        void onLinkLost();

        void onLinkReady();
    }

    interface KeyListener {
        void onKeyPressed();

        void onKeyReleased();
    }

    interface BandListener {
        void onBand(int result, byte level);
    }

    interface BatteryListener {
        void onBattery(int result, int value);
    }

    interface BuzzerListener {
        void onBuzzer(int result, byte value);
    }

    interface LightsListener {
        void onLights(int result, byte first, byte second, byte third);
    }

    interface PowerListener {
        void onPower(int result, byte value);
    }

    interface QueryListener {
        void onQuery(int result, byte first, byte second, byte third);
    }

    interface SerialNumberListener {
        void onSerialNumber(int result, long value);
    }

    interface VersionListener {
        void onVersion(int result, String text);
    }

    interface KillListener {
        void onKill(int result);
    }

    interface LedListener {
        void onLed(int result);
    }

    interface LockListener {
        void onLock(int result);
    }

    /**
     * read answers through onBlock, while readWithLed answers through DataListener.onData.
     */
    interface ReadListener {
        void onBlock(int result, byte[] data);
    }

    interface DataListener {
        void onData(int result, byte[] data);
    }

    interface SelectListener {
        void onSelect(int result);
    }

    interface SetBandListener {
        void onBandSet(int result);
    }

    interface SetBuzzerListener {
        void onBuzzerSet(int result);
    }

    interface SetLightsListener {
        void onLightsSet(int result);
    }

    interface SetPowerListener {
        void onPowerSet(int result);
    }

    interface SetQueryListener {
        void onQuerySet(int result);
    }

    interface SetNameListener {
        void onNameSet(int result);
    }

    /**
     * Each Reading carries one tag's EPC and signal strength.
     */
    interface InventoryListener {
        void onRecords(int result, List<Reading> records);
    }

    interface WriteListener {
        void onWrite(int result);
    }
}
