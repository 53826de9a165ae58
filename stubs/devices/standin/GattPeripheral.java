// The shared radio side of the stand-in BLE readers (test source only): advertising to LE scans, the
// GATT service (FFF0, notify FFF1, write FFF2) and the link through Robolectric's Bluetooth shadows.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * A reader's radio: while on and unlinked it advertises every 100 ms to every LE scan (on the main
 * looper); it takes the phone's GATT connection (after the reader's connect delay), sees through a
 * callback placed between the phone and the app what the app writes, and notifies in pieces of at
 * most 20 bytes. The reader works on its own thread, as a radio does.
 */
public abstract class GattPeripheral {
    private static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    private static final UUID NOTIFY = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    private static final UUID WRITE = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    protected final String address;
    protected final BluetoothDevice device;
    /** The reader's own thread. */
    protected final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "reader-standin");
        thread.setDaemon(true);
        return thread;
    });
    private final int rssi;
    private final long connectDelay;
    private final Handler air = new Handler(Looper.getMainLooper());
    private final BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private volatile boolean on;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile boolean notifying;

    protected GattPeripheral(String address, String name, int rssi, long connectDelay) {
        this.address = address;
        this.rssi = rssi;
        this.connectDelay = connectDelay;
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
    }

    /** The scan record it advertises. */
    protected abstract byte[] scanRecord();

    /** A piece the app wrote to FFF2, on the reader's thread. */
    protected abstract void onWrite(byte[] chunk);

    /** The link is down, on the reader's thread. */
    protected void onLinkDown() {
    }

    /** Switches the reader on: it advertises and takes connections. */
    public void powerOn() {
        if (!on) {
            on = true;
            shadowOf(device).setGattConnectionInterceptor(this::accept);
            air.post(this::advertise);
        }
    }

    /** Switches the reader off: the link drops, advertising stops and its thread ends. */
    public void powerOff() {
        on = false;
        air.removeCallbacksAndMessages(null);
        shadowOf(device).setGattConnectionInterceptor(null);
        dropLink();
        radio.shutdownNow();
    }

    /** The link is lost, as when the reader goes out of range; runs on the main thread. */
    public void dropLink() {
        BluetoothGatt g = gatt;
        if (g != null) {
            shadowOf(g).notifyDisconnection(address);
        }
    }

    /** Linked with notifications on. */
    public boolean isLinked() {
        return gatt != null && notifying;
    }

    /** One notification as it is. */
    protected void notifyApp(byte[] value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback callback = app;
        if (g != null && callback != null && notifying) {
            notify.setValue(value);
            callback.onCharacteristicChanged(g, notify, value);
        }
    }

    /** Bytes to the app in notifications of at most 20 bytes. */
    protected void send(byte[] bytes) {
        for (int i = 0; i < bytes.length; i += 20) {
            // Pieces are always 20 bytes at most, whatever the link's MTU. On a real link whose
            // MTU was raised with requestMtu, one notification can carry up to the MTU minus 3
            // bytes, so a 60-byte reply that arrives here as three 20-byte pieces could arrive
            // there as one.
            notifyApp(Arrays.copyOfRange(bytes, i, Math.min(bytes.length, i + 20)));
        }
    }

    private void advertise() {
        if (gatt == null) {
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, scanRecord());
            }
        }
        if (on) {
            air.postDelayed(this::advertise, 100);
        }
    }

    /** Called inside the app's connectGatt: offers the service, then the link comes up. */
    private void accept(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        BluetoothGattCallback callback = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        shadow.setGattCallback(new Relay(callback));
        Runnable up = () -> {
            if (on) {
                app = callback;
                notifying = false;
                gatt = g;
                shadow.notifyConnection(address);
            }
        };
        if (connectDelay == 0) {
            up.run();
        } else {
            radio.schedule(up, connectDelay, TimeUnit.MILLISECONDS);
        }
    }

    /** Sits between the phone's GATT and the app's callback and sees what the app does. */
    private class Relay extends BluetoothGattCallback {
        private final BluetoothGattCallback target;

        Relay(BluetoothGattCallback target) {
            this.target = target;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED && g == gatt) {
                gatt = null;
                notifying = false;
                if (!radio.isShutdown()) {
                    radio.execute(GattPeripheral.this::onLinkDown);
                }
            }
            target.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            target.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            // Notification state follows the value of any descriptor write, whichever descriptor
            // it was. A real peripheral keeps this state per characteristic, in that
            // characteristic's own 2902 descriptor.
            notifying = Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            target.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (WRITE.equals(characteristic.getUuid())) {
                byte[] chunk = characteristic.getValue().clone();
                radio.execute(() -> onWrite(chunk));
            }
            target.onCharacteristicWrite(g, characteristic, status);
        }
    }
}
