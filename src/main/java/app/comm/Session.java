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
     * Ends the link to the reader (the StateHandler then gets onEnter).
     */
    void start();

    /**
     * Opens the link to the reader. onExit reports the link ready, onEnter the link lost.
     */
    void init(Context ctx, StateHandler listener);

    void setLevelListener(LevelListener listener);

    void setPairListener(PairListener listener);

    void setByteListener(ByteListener listener);

    void setInfoListener(InfoListener listener);

    void setFlagListener(FlagListener listener);

    void setThreeByteListener(ThreeByteListener listener);

    void setCounterListener(CounterListener listener);

    void setTextListener(TextListener listener);

    void openWithKeys(OpenListener listener, byte[] keyA, byte[] keyB);

    void nakWithKeys(NakListener listener, byte[] keyA, byte[] keyB);

    void retryWithParams(RetryListener listener, byte[] key, byte[] data, byte reserved, byte times);

    void blockWithParams(BlockListener listener, byte[] key, byte[] info, byte area, short begin, short length);

    void dataWithParams(DataListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte reserved, byte duration);

    void errorWithData(ErrorListener listener, byte[] data);

    void stopWithCode(StopListener listener, byte code);

    void syncWithCode(SyncListener listener, byte code);

    void resetWithBytes(ResetListener listener, byte typeA, byte typeB, byte typeC);

    void startWithCode(StartListener listener, byte code);

    void ackWithBytes(AckListener listener, byte timesA, byte timesB, byte timesC);

    void timeoutWithData(TimeoutListener listener, byte[] data);

    void setRecordsListener(RecordsListener listener);

    void closeWithParams(CloseListener listener, byte[] key, byte[] info, byte format, short begin, short length, byte[] data);

    /**
     * The reader's trigger key: onPrimary when pressed, onSecondary when released. Null clears it.
     */
    void setActionPairListener(ActionPairListener listener);

    /**
     * Signal strength of the advertisement, in dB.
     */
    int getStatus();

    /**
     * Bluetooth address of the reader.
     */
    String getAddress();

    /**
     * Advertised name of the reader.
     */
    String getVersion();

    /**
     * True while the link is up.
     */
    boolean isBusy();

    /**
     * True while the link is being opened.
     */
    boolean isConnected();

    interface StateHandler {
        void onEnter();

        void onExit();
    }

    interface ActionPairListener {
        void onPrimary();

        void onSecondary();
    }

    interface LevelListener {
        void onLevel(int result, byte level);
    }

    interface PairListener {
        void onPair(int result, int value);
    }

    interface ByteListener {
        void onByte(int result, byte value);
    }

    interface InfoListener {
        void onInfo(int result, byte first, byte second, byte third);
    }

    interface FlagListener {
        void onFlag(int result, byte value);
    }

    interface ThreeByteListener {
        void onThreeBytes(int result, byte first, byte second, byte third);
    }

    interface CounterListener {
        void onCounter(int result, long value);
    }

    interface TextListener {
        void onText(int result, String text);
    }

    interface OpenListener {
        void onOpen(int result);
    }

    interface NakListener {
        void onNak(int result);
    }

    interface RetryListener {
        void onRetry(int result);
    }

    interface BlockListener {
        void onBlock(int result, byte[] data);
    }

    interface DataListener {
        void onData(int result, byte[] data);
    }

    interface ErrorListener {
        void onError(int result);
    }

    interface StopListener {
        void onStop(int result);
    }

    interface SyncListener {
        void onSync(int result);
    }

    interface ResetListener {
        void onReset(int result);
    }

    interface StartListener {
        void onStart(int result);
    }

    interface AckListener {
        void onAck(int result);
    }

    interface TimeoutListener {
        void onTimeout(int result);
    }

    interface RecordsListener {
        void onRecords(int result, List<Reading> records);
    }

    interface CloseListener {
        void onClose(int result);
    }
}
