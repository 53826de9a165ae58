package com.evdazo.bleNfc.device.callback;

import com.evdazo.bleNfc.device.DeviceCallbacks;

/**
 * The same search result as DeviceCallbacks.SearchCardCallback, so one searchCard serves both.
 */
public interface SearchCardCallback extends DeviceCallbacks.SearchCardCallback {
}
