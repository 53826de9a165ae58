/*
 * Coordinates headset-jack detection and reader commands for two device kinds. PlugReceiver reacts
 * to HEADSET_PLUG broadcasts by opening or closing the device on a new thread. openDevice probes
 * for the ru01 reader and falls back to rh06 when no version is read, posting JackEvent messages
 * that ServiceHandler turns into ServiceListener calls. Exactly one of ru01Device and rh06Device
 * is set at any time, and each public command checks which one it is before running. ru01 commands
 * set busy while they run.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import audio.AudioException;
import audio.BaseReader;
import device.legacy.Rh06Device;
import app.rfid.RfidReader;

public class IvrJackService {

	/**
	 * Pairs an EPC with its RSSI so that both travel in one Message object.
	 */
	public static class TagResult {
		public TagResult(byte[] epc, double rssi) {
			this.epc = epc;
			this.rssi = rssi;
		}

		public byte[] epc;
		public double rssi;
	}

	/**
	 * Runs listener callbacks on the Looper thread current at construction. what 0 carries a
	 * JackEvent, what 1 a TagResult.
	 */
	private static class ServiceHandler extends Handler {

		ServiceHandler(ServiceListener listener) {
			this.listener = listener;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				JackEvent e = (JackEvent) msg.obj;
				listener.onStatus(e);
				// onStatus always runs first. For ijsRecognized, arg1 holds the version or counter
				// as eight uppercase hex digits; for example, 258 becomes 00000102.
				if (e == JackEvent.ijsRecognized) {
					listener.onResult(String.format("%08X", msg.arg1));
				}

				if (e == JackEvent.ijsPlugout) {
					listener.onPlugout();
				}
				break;

			case 1:
				TagResult c = (TagResult) msg.obj;
				listener.onTag(c.epc, c.rssi);
				break;
			}
		}

		ServiceListener listener;
	}

	private static class PlugReceiver extends BroadcastReceiver {
		private IvrJackService service;

		public PlugReceiver(IvrJackService service) {
			this.service = service;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// A state above 0 opens the device and a state of 0 closes it; a missing extra (-1)
			// does nothing. Both run on new threads so that blocking device I/O stays off the
			// receiver's thread, and RuntimeExceptions are only logged.
			int state = intent.getIntExtra("state", -1);
			if (state > 0) {
				new Thread() {
					public void run() {
						try {
							service.openDevice();
						} catch (RuntimeException r) {
							Log.e("IvrJackServiceCompa",
									"openService " + r.getMessage());
						}
					}
				}.start();

			}

			if (state == 0) {
				new Thread() {
					public void run() {
						try {
							service.closeDevice();
						} catch (RuntimeException r) {
							Log.e("IvrJackServiceCompa",
									"closeService " + r.getMessage());
						}
					}
				}.start();

			}
		}
	}

	public static class ModelInfo {
		public String name;
	}

	public static class StatusBytes {
		public byte battery;
		public byte buzzer;
	}

	public static class ReadResult {
		public byte[] data;
		public byte status;
	}

	public static class EpcTid {
		public byte[] epc;
		public byte[] tid;
	}

	public static class Payload {
		public byte[] bytes;
	}

	/**
	 * Switches to rh06 and clears ru01Device, so ru01 commands return -206 from then on.
	 */
	private void initRh06(Context context, int volume) {
		ru01Device = null;
		device = new Rh06Device(context, volume);
		rh06Device = (Rh06Device) device;
	}

	private void initRu01(Context context, int volume) {
		rh06Device = null;
		device = new RfidReader(context, volume);
		ru01Device = (RfidReader) device;
		ru01Device.setTagListener(new RfidReader.TagListener() {
			@Override
			public void onTag(byte[] epc, double rssi) {
				// Posted as what 1 so onTag runs on the handler thread.
				IvrJackService.this.handler
						.obtainMessage(1, new IvrJackService.TagResult(epc, rssi))
						.sendToTarget();
			}
		});
	}

	public IvrJackService(Context context, ServiceListener listener, int volume) {
		// The service starts with the ru01 reader. The tag callback reads handler only when a tag
		// arrives, so assigning handler after this call is fine.
		initRu01(context, volume);

		this.context = context;
		// Passed to every later reader construction.
		this.volume = volume;
		// Handler's default constructor binds to the calling thread's Looper, so the service must
		// be constructed on a thread that has one.
		this.handler = new ServiceHandler(listener);
		this.plugReceiver = new PlugReceiver(this);
	}

	private void closeDevice() {
		System.out.println("close service");
		device.close();
		handler.obtainMessage(0, JackEvent.ijsPlugout).sendToTarget();
	}

	private void openDevice() {
		// After a fallback to rh06, the next plug-in starts again from ru01.
		if (ru01Device == null) {
			initRu01(context, volume);
		}

		device.open();
		handler.obtainMessage(0, JackEvent.ijsDetecting).sendToTarget();

		// Waits about one second in 100 ms steps. If the device stops being active at any step,
		// opening is abandoned with no further event. An interrupt cuts the wait short and probing
		// continues.
		for (int i = 0; i < 10; i++) {
			try {
				Thread.sleep(100);
				if (!device.isActive()) {
					return;
				}
			} catch (InterruptedException e) {
				break;
			}

		}

		int version = 0;
		int counter = 0;
		int i;

		// Makes up to three version reads. i ends at 3 only when all of them fail, and that
		// selects the rh06 fallback below.
		for (i = 0; i < 3; i++) {
			try {
				version = ru01Device.readVersion();
				break;
			} catch (AudioException e) {
				Log.e("IvrJackServiceCompa", e.getMessage());

				if (!device.isActive()) {
					return;
				}
			}

		}

		// No ru01 answer: fall back to the rh06 device.
		if (i == 3) {
			device.close();
			initRh06(context, volume);
			device.open();

			for (i = 0; i < 10; i++) {
				try {
					Thread.sleep(100);
					if (!device.isActive()) {
						return;
					}
				} catch (InterruptedException e) {
					break;
				}

			}

			for (i = 0; i < 3; i++) {
				try {
					counter = rh06Device.readCounter();
					break;
				} catch (AudioException e) {
					Log.e("IvrJackServiceCompa", e.getMessage());

					if (!device.isActive()) {
						return;
					}
				}

			}
			// An i below 3 means readCounter succeeded, and the counter goes out in arg1.
			if (i != 3) {
				handler.obtainMessage(0, counter, 0, JackEvent.ijsRecognized).sendToTarget();
			} else {
				handler.obtainMessage(0, JackEvent.ijsUnRecognized).sendToTarget();
			}

		} else {

			// Battery and model reads are best effort. Failures are only logged, the cached values
			// stay, and ijsRecognized is still sent with the version.
			for (i = 0; i < 3; i++) {
				try {
					// For example, a first status byte of 7 is cached as "07%".
					battery = String.format("%02d%%", ru01Device.readStatus()[0]);
					break;
				} catch (AudioException e) {
					Log.e("IvrJackServiceCompa", e.getMessage());
				}

			}
			for (i = 0; i < 2; i++) {
				try {
					// Only the character at index 7 of the model string is kept.
					model = ru01Device.readModel().substring(7, 8);
					break;
				} catch (AudioException e) {
					Log.e("IvrJackServiceCompa", e.getMessage());
				}

			}
			handler.obtainMessage(0, version, 0, JackEvent.ijsRecognized)
					.sendToTarget();
		}

	}

	/**
	 * Returns 0 on success, the AudioException code on failure, or -206 when the current device is
	 * not ru01. The other ru01 commands follow the same pattern.
	 */
	public int writeCommand(byte mode) {
		if (ru01Device != null)
			try {
				busy = true;
				ru01Device.setMode(mode);
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}

		return 0;
	}

	/**
	 * Returns -101 for a null holder and -206 when the current device is not rh06. busy is not
	 * touched here.
	 */
	public int sendRh06Command(byte page, byte count, IvrJackService.Payload payload) {
		if (payload == null) {
			return -101;
		}
		if (rh06Device == null) {
			return -206;
		}
		try {
			payload.bytes = rh06Device.sendCommand(page, count);
			return 0;
		} catch (AudioException a) {
			return a.getCode();
		}

	}

	/**
	 * In RSSI mode the full short address is passed. Otherwise it is narrowed to a byte, so 300
	 * becomes 44.
	 */
	public int transmitWithResult(byte mem, short sa, byte len,
			IvrJackService.Payload payload) {

		if (payload == null) {
			return -101;
		}

		if (ru01Device != null)
			try {
				busy = true;

				if (ru01Device.isRssiMode()) {
					payload.bytes = ru01Device.readBlockAt(mem, sa, len);
				} else {
					payload.bytes = ru01Device.readBlock(mem, (byte) sa, len);
				}

				return 0;
			} catch (AudioException e) {
				return e.getCode();
			} catch (Exception e) {

			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		// This line is reached only after an exception other than AudioException was caught above.
		return -101;
	}

	public int transmitWithBuffer(byte mem, short sa, byte len, byte[] buffer) {
		if (ru01Device != null)
			try {
				busy = true;

				if (ru01Device.isRssiMode()) {
					ru01Device.writeBlockAt(mem, sa, len, buffer);
				} else {
					ru01Device.writeBlock(mem, (byte) sa, len, buffer);
				}

				return 0;
			} catch (AudioException e) {
				return e.getCode();
			} catch (Exception e) {

			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		// As in transmitWithResult, other exceptions fall through to -101.
		return -101;
	}

	public int killTag(int killPassword) {
		if (ru01Device != null)
			try {
				busy = true;
				ru01Device.killTag(killPassword);
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		return 0;
	}

	public int lockTag(int password, byte target, byte action) {
		if (ru01Device != null)
			try {
				busy = true;
				ru01Device.lockTag(password, target, action);
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		return 0;
	}

	public int readEpcTid(int mem, EpcTid result) {
		if (result == null) {
			return -101;
		}
		if (ru01Device != null)
			try {

				busy = true;
				byte[][] epcTid = ru01Device.readEpcTid(mem);
				result.epc = epcTid[0];
				result.tid = epcTid[1];
				// An empty EPC triggers exactly one more read. Its result is kept even if
				// still empty.
				if (result.epc.length == 0) {
					epcTid = ru01Device.readEpcTid(mem);
					result.epc = epcTid[0];
					result.tid = epcTid[1];
				}

			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		return 0;
	}

	public int selectTag(int password, byte[] epc) {
		if (ru01Device != null)
			try {
				busy = true;
				ru01Device.selectTag(password, epc);
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}

		return 0;
	}

	public int readStatusBytes(StatusBytes result) {
		if (result == null) {
			return -101;
		}

		if (ru01Device != null)
			try {
				busy = true;
				byte[] bytes = ru01Device.readStatus();

				result.battery = bytes[0];
				result.buzzer = bytes[1];
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}

		return 0;
	}

	public int readRh06Result(IvrJackService.ReadResult result) {
		if (result == null) {
			return -101;
		}
		if (rh06Device != null)
			try {
				// temp receives the status byte. It stays 0 when readPayload returns early for a
				// four-byte or all-zero reply.
				byte[] temp = new byte[1];
				result.data = rh06Device.readPayload(temp);
				result.status = temp[0];
			} catch (AudioException a) {
				return a.getCode();
			}

		else {
			return -206;
		}
		return 0;
	}

	/**
	 * A successful read also refreshes the cached model character returned by getModel.
	 */
	public int readModel(IvrJackService.ModelInfo result) {

		if (ru01Device != null)

			try {
				busy = true;
				result.name = ru01Device.readModel();
				model = result.name.substring(7, 8);
			} catch (AudioException e) {
				return e.getCode();
			} finally {
				busy = false;
			}

		else {
			return -206;
		}
		return 0;
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException if registerPlugReceiver was never called.
	 */
	public void release() {
		device.close();
		context.unregisterReceiver(plugReceiver);
	}

	/**
	 * busy is set before the call. Only a successful call with flag 0 clears it, so after a
	 * nonzero flag or any failure isBusy keeps returning true.
	 */
	public int sendFlag(byte flag) {
		if (ru01Device != null)

			try {
				busy = true;
				ru01Device.setContinuousRead(flag);
				if (flag == 0) {
					busy = false;
				}

				return 0;
			} catch (AudioException e) {
				return e.getCode();
			}

		else
			return -206;
	}

	public String getModel() {
		return model;
	}

	public String getBatteryLevel() {
		// rh06 reports no battery level. ru01 returns the cached value, which is "50%" until a
		// status read succeeds in openDevice.
		if (rh06Device != null) {
			return "N/A";
		}

		return battery;
	}

	public boolean isBusy() {
		return busy;
	}

	public String getDeviceName() {
		if (ru01Device != null)
			return "ru01";
		if (rh06Device != null)
			return "rh06";
		return "other";
	}

	public void registerPlugReceiver() {
		context.registerReceiver(plugReceiver, new IntentFilter(
				"android.intent.action.HEADSET_PLUG"));
	}

	private Handler handler;

	private int volume;
	private Context context;
	private BaseReader device;
	private BroadcastReceiver plugReceiver;
	private RfidReader ru01Device;
	private Rh06Device rh06Device;
	/**
	 * Holds the default until openDevice or readModel reads the model string.
	 */
	private String model = "2";
	private boolean busy;

	private String battery = "50%";
}
