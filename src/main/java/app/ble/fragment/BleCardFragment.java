/*
 * A page fragment that takes all its behavior from BleBaseFragment and adds nothing.
 */
package app.ble.fragment;

public class BleCardFragment extends BleBaseFragment {
}
