/*
 * Last link of the identify chain, handling the second TID read that TidReadCallback issues with
 * the chip's TID word count. On status 0 it adds a row with the grouped EPC and the hex TID;
 * otherwise it shows the error toast with the code. Either way it resets the identify button,
 * which ends that path.
 */
package app.zennerix;

import com.talnolix.xiaojingling.easyuhf.R;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

/*
 * 按芯片TID长度重新读取的TID
 * byte[]
 * --> String TID
 */
class TagReadCallback implements Session.ReadListener {

    final TidReadCallback tidCallback;

    TagReadCallback(TidReadCallback callback) {
        this.tidCallback = callback;
    }

    @Override
    public void onBlock(int status, byte[] dataBytes) {
        if (status == 0) {
            // 读取成功，数据为TID
            tidCallback.epcCallback.inventoryCallback.fragment.addTag(
                    HexUtils.toHexGrouped(tidCallback.epcCallback.epc),
                    HexUtils.toHex(dataBytes));
        } else {
            tidCallback.epcCallback.inventoryCallback.fragment.showToast(
                    tidCallback.epcCallback.inventoryCallback.fragment.activity,
                    AppConfig.getString(R.string.toast_error_identify) + status);
        }
        tidCallback.epcCallback.inventoryCallback.fragment.resetIdentifyButton();
    }
}
