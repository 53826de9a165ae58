/*
 * Callbacks that IvrJackService runs on its handler's thread for jack events and tags.
 */
package service;

public interface ServiceListener {
	public void onPlugout();

	public void onStatus(JackEvent e);

	public void onResult(String msg);

	public void onTag(byte[] epc, double rssi);
}
