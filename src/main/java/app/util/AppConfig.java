/*
 * Holds app-wide constants loaded from string resources, a fixed background colour and a locale
 * test. Static fields initialize in declaration order when the class is first used, so resources
 * is read from the application context before any flag calls getString; moving it below the flags
 * would make those calls run while resources is still null. Because the flags are resolved once,
 * they keep the text of the locale active at first use.
 */
package app.util;

import android.content.res.Resources;
import android.graphics.Color;

import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.Locale;

public class AppConfig {
    private static Resources resources = UHFApplication.getAppContext().getResources();

    /**
     * Tag strings that identify fragments, each read from its own string resource.
     */
    public static final String identifyFlag = getString(R.string.FRAGMENT_FLAG_IDENTIFY);
    public static final String demonstrationFlag = getString(R.string.FRAGMENT_FLAG_DEMONSTRATION);
    public static final String encodeFlag = getString(R.string.FRAGMENT_FLAG_ENCODE);
    public static final String readWriteFlag = getString(R.string.FRAGMENT_FLAG_READWRITE);

    public static final String readTagFlag = getString(R.string.FRAGMENT_FLAG_READTAG);
    public static final String writeTagFlag = getString(R.string.FRAGMENT_FLAG_WRITETAG);
    public static final String lockTagFlag = getString(R.string.FRAGMENT_FLAG_LOCKTAG);
    public static final String killTagFlag = getString(R.string.FRAGMENT_FLAG_KILLTAG);

    public static final String uhfTagFlag = getString(R.string.FRAGMENT_FLAG_UHFTAG);
    public static final String hfTagFlag = getString(R.string.FRAGMENT_FLAG_HFTAG);

    public static final String setReaderFlag = getString(R.string.FRAGMENT_FLAG_SET_READER);
    public static final String setRfFlag = getString(R.string.FRAGMENT_FLAG_SET_RF);

    public static final String identifyBleFlag = getString(R.string.FRAGMENT_FLAG_IDENTIFY_BLE);
    public static final String demonstrationBleFlag = getString(R.string.FRAGMENT_FLAG_DEMONSTRATION_BLE);
    public static final String encodeBleFlag = getString(R.string.FRAGMENT_FLAG_ENCODE_BLE);
    public static final String readWriteBleFlag = getString(R.string.FRAGMENT_FLAG_READWRITE_BLE);

    public static final String mifareFlag = getString(R.string.FRAGMENT_FLAG_MIFARE);
    public static final String ultralightFlag = getString(R.string.FRAGMENT_FLAG_ULTRALIGHT);
    public static final String iso15693Flag = getString(R.string.FRAGMENT_FLAG_15693);

    /**
     * Opaque light grey, with red, green and blue each 248 of 255.
     */
    public static final int backgroundColor = Color.rgb(248, 248, 248);

    /**
     * True only for the exact pair of language zh and country CN; zh with TW or with no country
     * gives false.
     */
    public static boolean isChineseLocale() {
        String language = Locale.getDefault().getLanguage();
        String country = Locale.getDefault().getCountry();
        return language.equals("zh") && country.equals("CN");
    }

    /**
     * Resolves through the cached Resources, so it only works once the static initializer has set
     * resources.
     */
    public static String getString(int resourceId) {
        return resources.getString(resourceId);
    }

}
