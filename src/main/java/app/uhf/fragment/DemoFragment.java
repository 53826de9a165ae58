/*
 * Maps a string key to one of the demo screens and gives subclasses a hex-input check.
 * createForKey compares the key with the AppConfig flags in order and returns a new instance of
 * the first matching subclass, or null if no flag matches.
 */
package app.uhf.fragment;

import android.text.TextUtils;

import android.support.v4.app.Fragment;
import app.util.AppConfig;

public class DemoFragment extends Fragment {

    public static DemoFragment createForKey(String key) {
        DemoFragment f = null;

        if (TextUtils.equals(key, AppConfig.identifyFlag)){
            f = new IdentifyFragment();
        } else if (TextUtils.equals(key, AppConfig.demonstrationFlag)) {
            f = new DemonstrationFragment();
        } else if (TextUtils.equals(key, AppConfig.encodeFlag)) {
            f = new EpcFragment();
        } else if (TextUtils.equals(key, AppConfig.readWriteFlag)) {
            f = new InventoryFragment();
        } else if (TextUtils.equals(key, AppConfig.readTagFlag)) {
            f = new ReadTagFragment();
        } else if (TextUtils.equals(key, AppConfig.writeTagFlag)) {
            f = new WriteTagFragment();
        } else if (TextUtils.equals(key, AppConfig.lockTagFlag)) {
            f = new LockTagFragment();
        } else if (TextUtils.equals(key, AppConfig.killTagFlag)) {
            f = new KillTagFragment();
        } else if (TextUtils.equals(key, AppConfig.uhfTagFlag)) {
            f = new UhfTagFragment();
        } else if (TextUtils.equals(key, AppConfig.hfTagFlag)) {
            f = new HfReadFragment();
        }
        // Callers must handle null, because a key that matches none of the flags leaves f unset.
        return f;
    }


    /**
     * At least one hex digit is required, so an empty string returns false, and a null str throws
     * NullPointerException. Length is not checked, so an odd number of digits passes.
     */
    protected boolean isHexString(String str) {
        return str.matches("[0-9a-fA-F]+");
    }
}
