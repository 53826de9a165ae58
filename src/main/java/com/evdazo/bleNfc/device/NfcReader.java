/*
 * Runs the reader's Bluetooth LE link. connect() opens a GATT connection. The callbacks then
 * discover the service and enable notifications, and only a confirmed descriptor write marks the
 * device connected and tells the listener. Frames from the base class enter writeFrame, which
 * queues pieces for writeNextChunk to send one confirmed write at a time, while notified values go
 * to onReceive. Every disconnect ends in onLinkLost, which empties the queue, closes the GATT and
 * tells the listener.
 */
package com.evdazo.bleNfc.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import com.evdazo.bleNfc.device.callback.ConnectCallback;
import com.evdazo.bleNfc.error.ResponseException;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * The reader over Bluetooth LE GATT. Frames go to the write characteristic in chunks of at most 20
 * bytes, one chunk per confirmed write; the reader answers through notifications of the notify
 * characteristic, which DeviceManager joins into frames. Also the reader's own commands: name,
 * battery, buzzer and the auto search with its card events.
 */
public class NfcReader extends BleNfcDevice {
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * 20 bytes fits one write at the default ATT MTU of 23, less its 3-byte header; no larger MTU
     * is requested here.
     */
    static final int CHUNK_SIZE = 20;

    private final Context context;
    private ReaderListener readerListener;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    /**
     * Holds the pieces not yet written, oldest first; the list is also the lock that guards gatt
     * and writing across callback threads and caller threads.
     */
    private final LinkedList<byte[]> chunks = new LinkedList<>();
    /**
     * True while a write awaits its onCharacteristicWrite, so a new frame only queues behind it.
     */
    private boolean writing;
    /**
     * Set on the caller's thread and read in onLinkLost on a callback thread; it tells the
     * listener whether the drop was asked for.
     */
    private volatile boolean manualDisconnect;
    private volatile boolean searching;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any other pair of status and state is ignored unless the state is disconnected; if
            // discovery cannot start, the link is dropped and ends in onLinkLost.
            if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                synchronized (chunks) {
                    NfcReader.this.gatt = gatt;
                }
                if (!gatt.discoverServices()) {
                    gatt.disconnect();
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Also reached when a connect attempt fails, so the listener hears onDisconnected
                // in that case as well.
                onLinkLost(gatt);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            BluetoothGattService service = gatt.getService(SERVICE_UUID);
            BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
            BluetoothGattCharacteristic write = service == null ? null : service.getCharacteristic(WRITE_UUID);
            BluetoothGattDescriptor config = notify == null ? null : notify.getDescriptor(CLIENT_CONFIG_UUID);
            // A failed discovery, or any missing service, characteristic or descriptor, drops the
            // link; the state stays connecting until onLinkLost.
            if (status != BluetoothGatt.GATT_SUCCESS || write == null || config == null) {
                gatt.disconnect();
                return;
            }
            writeCharacteristic = write;
            // This enables notifications only locally; the descriptor write asks the reader to
            // send them, and its result arrives in onDescriptorWrite.
            gatt.setCharacteristicNotification(notify, true);
            config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            gatt.writeDescriptor(config);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                gatt.disconnect();
                return;
            }
            // The state becomes connected only once notifications are on, so writeFrame accepts no
            // frame whose reply could be missed.
            state = STATE_CONNECTED;
            ReaderListener listener = readerListener;
            if (listener != null) {
                listener.onConnectionChanged(true);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Every confirmation sends the next piece; a failed write first empties the queue,
            // dropping the rest of that frame and any frames behind it, so writing becomes false.
            synchronized (chunks) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    chunks.clear();
                }
                writeNextChunk();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onReceive(characteristic.getValue());
            }
        }

        /** Android 13 and later call only this one, with the notified value. */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] value) {
            if (NOTIFY_UUID.equals(characteristic.getUuid())) {
                onReceive(value);
            }
        }
    };

    public NfcReader(Context context) {
        this.context = context.getApplicationContext();
    }

    public void setReaderListener(ReaderListener readerListener) {
        this.readerListener = readerListener;
    }

    /** Connects to the reader with this Bluetooth address; the listener tells how it ends. */
    public void connect(String address) {
        manualDisconnect = false;
        state = STATE_CONNECTING;
        // With autoConnect false this is one direct attempt; the same GATT comes back in
        // onConnectionStateChange, which stores it again.
        BluetoothGatt newGatt = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
                .connectGatt(context, false, gattCallback);
        synchronized (chunks) {
            gatt = newGatt;
        }
    }

    public void disconnect() {
        manualDisconnect = true;
        BluetoothGatt current;
        synchronized (chunks) {
            current = gatt;
        }
        if (current != null) {
            current.disconnect();
        }
    }

    private void onLinkLost(BluetoothGatt lostGatt) {
        synchronized (chunks) {
            // Only the lost GATT is forgotten, so a newer one stored by a later connect() stays.
            if (gatt == lostGatt) {
                gatt = null;
            }
            // Pieces of the lost link are dropped, and clearing writing lets the next frame start
            // a write at once.
            chunks.clear();
            writing = false;
        }
        lostGatt.close();
        state = STATE_DISCONNECTED;
        searching = false;
        cancelRequest();
        ReaderListener listener = readerListener;
        if (listener != null) {
            listener.onDisconnected(manualDisconnect);
        }
    }

    @Override
    protected boolean writeFrame(byte[] frame) {
        synchronized (chunks) {
            if (gatt == null || state != STATE_CONNECTED) {
                return false;
            }
            // A 45-byte frame becomes copied pieces of 20, 20 and 5 bytes.
            for (int i = 0; i < frame.length; i += CHUNK_SIZE) {
                chunks.add(Arrays.copyOfRange(frame, i, Math.min(frame.length, i + CHUNK_SIZE)));
            }
            // With a write in flight the new pieces wait, and onCharacteristicWrite sends them in
            // order.
            if (!writing) {
                writeNextChunk();
            }
            return true;
        }
    }

    /** Called holding chunks; the next chunk goes out when the write of this one is confirmed. */
    private void writeNextChunk() {
        byte[] chunk = chunks.poll();
        writing = chunk != null && gatt != null;
        if (writing) {
            writeCharacteristic.setValue(chunk);
            // A write that cannot start brings no onCharacteristicWrite, so the queue is dropped
            // instead of waiting for a confirmation.
            if (!gatt.writeCharacteristic(writeCharacteristic)) {
                chunks.clear();
                writing = false;
            }
        }
    }

    @Override
    protected void onEvent(byte command, byte[] data) {
        if (command != EVENT_CARD) {
            return;
        }
        boolean found = setCard(data);
        ReaderListener listener = readerListener;
        if (listener != null) {
            // On a miss the listener gets type 0 and a null UID and ATS; on a hit the type is the
            // first data byte.
            listener.onCardRead(found, found ? data[0] : 0, found ? cardUid : null, found ? cardAts : null);
        }
    }

    /** Sounds the buzzer count times, onMs on and offMs off. */
    public void playBeep(int onMs, int offMs, int count) throws ResponseException {
        // playBeep(100, 50, 3) sends 00 64 00 32 03: each time goes as two big-endian bytes and
        // the count as one byte, with higher bits cut off.
        call(CMD_BEEP, new byte[]{(byte) (onMs >> 8), (byte) onMs, (byte) (offMs >> 8), (byte) offMs, (byte) count});
    }

    /**
     * The reader polls every interval × 10 ms in the search mode (see CardReader) and reports each
     * card that comes into its field through ReaderListener.onCardRead. False when the reader did
     * not start.
     */
    public boolean startAutoSearch(byte interval, byte mode) {
        try {
            call(CMD_AUTO_SEARCH_START, new byte[]{interval, mode});
            searching = true;
            return true;
        } catch (ResponseException e) {
            return false;
        }
    }

    public boolean stopAutoSearch() {
        try {
            call(CMD_AUTO_SEARCH_STOP, null);
            searching = false;
            return true;
        } catch (ResponseException e) {
            return false;
        }
    }

    public boolean isSearchingCard() {
        return searching;
    }

    /** The name the reader advertises (UTF-8). */
    public boolean changeDeviceName(String name) {
        try {
            call(CMD_SET_NAME, name.getBytes(Charset.forName("UTF-8")));
            return true;
        } catch (ResponseException e) {
            return false;
        }
    }

    public String getDeviceName() throws ResponseException {
        return new String(call(CMD_GET_NAME, null), Charset.forName("UTF-8"));
    }

    /** In volts; the reader reports millivolts, 2 bytes big-endian. */
    public double getBatteryVoltage() throws ResponseException {
        byte[] data = call(CMD_GET_BATTERY, null);
        // The first two reply bytes are millivolts: 0F A0 is 4000 mV, returned as 4.0.
        return (((data[0] & 0xFF) << 8) | (data[1] & 0xFF)) / 1000.0;
    }

    public void connectCard(byte mode, final ConnectCallback callback) {
        searchCard(mode, callback::onResult);
    }

    public void beginOperation() throws ResponseException {
        beginCardOperation();
    }

    public void endOperation() throws ResponseException {
        endCardOperation();
    }

    /**
     * Same as beginOperation; finishOperation likewise matches endOperation.
     */
    public void startOperation() throws ResponseException {
        beginCardOperation();
    }

    public void finishOperation() throws ResponseException {
        endCardOperation();
    }
}
