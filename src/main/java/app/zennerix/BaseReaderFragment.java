/*
 * Gives the reader screens a common base: a factory that maps a type flag to a fragment subclass,
 * a shared Session field that subclasses fill themselves, and helpers for toasts and hex checks.
 */
package app.zennerix;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.widget.Toast;

import app.comm.Session;
import app.util.AppConfig;

/**
 * RF 参数设置与标签读写界面.
 */
public class BaseReaderFragment extends Fragment {
    protected Session reader;

    /**
     * Flags are checked in order with null-safe equality and the first match wins; a null or
     * unknown type returns null, so callers must handle that case.
     */
    public static BaseReaderFragment createFragment(String type){
        if (TextUtils.equals(type, AppConfig.identifyFlag)){
            return new TagReadFragment();
        }else if (TextUtils.equals(type, AppConfig.demonstrationFlag)) {
            return new DemoFragment();
        }else if (TextUtils.equals(type, AppConfig.encodeFlag)){
            return new EncodeFragment();
        }else if (TextUtils.equals(type, AppConfig.readWriteFlag)){
            return new InventoryFragment();
        }else if (TextUtils.equals(type, AppConfig.readTagFlag)){
            return new ReadTagFragment();
        }else if (TextUtils.equals(type, AppConfig.writeTagFlag)){
            return new TagWriteFragment();
        }else if (TextUtils.equals(type, AppConfig.lockTagFlag)){
            return new TagLockFragment();
        }else if (TextUtils.equals(type, AppConfig.killTagFlag)){
            return new TagKillFragment();
        }else if (TextUtils.equals(type, AppConfig.setReaderFlag)){
            return new BuSettingFragment();
        }else if (TextUtils.equals(type, AppConfig.setRfFlag)){
            return new ZenneRixFragment();
        }else {
            return null;
        }
    }

    /**
     * 显示消息.
     */
    protected void showToast(Context context, String str) {
        Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
    }

    /**
     * 判断带检测的字符串是否在为十六进制数
     */
    protected boolean isHexString(String str) {
        // matches needs the whole string to be hex digits, and the plus rejects an empty string; a
        // null argument throws NullPointerException.
        return str.matches("[0-9a-fA-F]+");
    }


}
