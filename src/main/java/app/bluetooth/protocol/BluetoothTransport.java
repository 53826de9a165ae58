/*
 * Drives one GATT connection. init connects, service discovery finds the reader's notify and write
 * characteristics, and enabling notifications through the descriptor completes setup and raises
 * onLinkReady. Every GATT callback posts its work to a main-thread Handler, so the queue, the
 * writing flag and the gatt fields are changed on the main thread inside those callbacks. Outgoing
 * data is split into a queue of chunks, and one chunk is written per completed write. Incoming
 * notifications are copied and handed to onData. A disconnect or a failed connectGatt goes through
 * lost, which closes the connection, resets state and raises onLinkLost.
 */
package app.bluetooth.protocol;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.comm.Transport;
import app.util.Logger;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.UUID;

/**
 * GATT link to one reader. Frames go to the reader's write characteristic in chunks of at most
 * 20 bytes, one write at a time; the reader answers by notifications. Events reach the handler on
 * the main thread: onLinkReady when the link is ready, onLinkLost when it is lost.
 */
public class BluetoothTransport implements Transport {
    private static final String TAG = "BluetoothTransport";

    /** The reader's service, holding the two characteristics below. */
    public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    /** Reader to phone, by notification. */
    public static final UUID NOTIFY_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /** Phone to reader. */
    public static final UUID WRITE_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    /** Client characteristic configuration descriptor, which turns notifications on. */
    public static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /** Payload of one write with the default MTU of 23. */
    private static final int CHUNK = 20;

    /**
     * Fixed at construction; its address defines equals and hashCode.
     */
    private BluetoothDevice device;
    /**
     * Signal strength from the advertisement that created this transport; it is never updated.
     */
    private int rssi;
    /**
     * The current connection, or null before init, after lost, or when connectGatt failed. lost
     * compares against it to ignore events from an older connection.
     */
    private BluetoothGatt gatt;
    /**
     * Set only after discovery finds the service. While it is null, writeNext sends nothing and
     * queued chunks wait.
     */
    private BluetoothGattCharacteristic writeCharacteristic;
    private TransportEventHandler handler;
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Pending chunks of at most CHUNK bytes, kept in send order.
     */
    private LinkedList<byte[]> chunks = new LinkedList<>();
    /**
     * True while one characteristic write is outstanding. The next chunk waits for
     * onCharacteristicWrite.
     */
    private boolean writing;

    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            // Discovery starts only on a successful connect. Any report of the disconnected state,
            // whatever its status, goes to lost.
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        g.discoverServices();
                    }
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        lost(g);
                    }
                });
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // If the service, either characteristic or the descriptor is absent, the code
                    // disconnects. The disconnected callback that follows runs lost and reports
                    // onLinkLost.
                    BluetoothGattService service = g.getService(SERVICE_UUID);
                    BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(NOTIFY_UUID);
                    writeCharacteristic = service == null ? null : service.getCharacteristic(WRITE_UUID);
                    if (notify == null || writeCharacteristic == null || notify.getDescriptor(CCCD_UUID) == null) {
                        Logger.logError(TAG, "reader service not found on " + device.getAddress());
                        g.disconnect();
                        return;
                    }
                    // Notifications need both the local flag and the descriptor write.
                    // onDescriptorWrite then signals readiness.
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor cccd = notify.getDescriptor(CCCD_UUID);
                    cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    g.writeDescriptor(cccd);
                }
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Readiness is reported after any descriptor write, whatever its status.
                    if (handler != null) {
                        handler.onLinkReady();
                    }
                }
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Clears the flag before writeNext so the next chunk can go out. With an empty
                    // queue, writing stays false and the next send starts at once.
                    writing = false;
                    writeNext();
                }
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The value is copied on the callback thread, so the posted runnable keeps this
            // notification's bytes even if the characteristic value changes before it runs. A null
            // value becomes an empty array.
            final byte[] data = value == null ? new byte[0] : Arrays.copyOf(value, value.length);
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (handler != null) {
                        handler.onData(data);
                    }
                }
            });
        }
    };

    public BluetoothTransport(BluetoothDevice device, int rssi) {
        this.device = device;
        this.rssi = rssi;
    }

    @Override
    public void init(Context ctx, TransportEventHandler handler) {
        // Resets the queue and the flag so that a transport reused after a lost link starts clean.
        this.handler = handler;
        chunks.clear();
        writing = false;
        gatt = device.connectGatt(ctx, false, gattCallback);
        if (gatt == null) {
            Logger.logError(TAG, "connectGatt failed for " + device.getAddress());
            // With no gatt, lost(null) matches the null gatt field and still reports onLinkLost,
            // so the handler hears of the failure.
            lost(null);
        }
    }

    @Override
    public void close() {
        // Only asks for a disconnect. Cleanup and onLinkLost follow from the disconnected callback
        // through lost.
        if (gatt != null) {
            gatt.disconnect();
        }
    }

    @Override
    public void send(byte[] data) {
        // Splits the data into CHUNK-sized pieces: 45 bytes give 20, 20 and 5. An empty array
        // queues nothing.
        for (int i = 0; i < data.length; i += CHUNK) {
            chunks.add(Arrays.copyOfRange(data, i, Math.min(data.length, i + CHUNK)));
        }
        // If a write is outstanding, onCharacteristicWrite will pick these chunks up.
        if (!writing) {
            writeNext();
        }
    }

    private void writeNext() {
        // Does nothing before the write characteristic is known. Queued chunks stay until a later
        // call.
        if (chunks.isEmpty() || gatt == null || writeCharacteristic == null) {
            return;
        }
        writeCharacteristic.setValue(chunks.poll());
        // writeCharacteristic returns false when the write could not be started. The rest of the
        // queue is then dropped and writing stays false.
        writing = gatt.writeCharacteristic(writeCharacteristic);
        if (!writing) {
            Logger.logError(TAG, "write failed on " + device.getAddress());
            chunks.clear();
        }
    }

    private void lost(BluetoothGatt g) {
        // The given connection is always closed, even when it is an older one.
        if (g != null) {
            g.close();
        }
        // Events from a replaced connection stop here, so they never clear the current connection
        // or raise onLinkLost.
        if (g != gatt) {
            return;
        }
        gatt = null;
        writeCharacteristic = null;
        chunks.clear();
        writing = false;
        if (handler != null) {
            handler.onLinkLost();
        }
    }

    @Override
    public int getRssi() {
        return rssi;
    }

    @Override
    public String getAddress() {
        return device.getAddress();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof BluetoothTransport) {
            // Equality and hashCode both use the device address, so transports from repeated
            // advertisements of one reader are equal.
            return ((BluetoothTransport) obj).device.getAddress().equals(device.getAddress());
        }
        return false;
    }

    @Override
    public int hashCode() {
        return device.getAddress().hashCode();
    }
}
