/*
 * Third link of the identify chain, handling the first TID read issued by EpcSelectCallback. On
 * success it turns the bytes into hex and looks up chip info whose trait contains the first eight
 * characters. When the first match yields a nonzero word count from its TID bit description, the
 * TID is read again at that length through TagReadCallback. This method then returns early,
 * leaving the identify button disabled for that callback to reset. Otherwise it adds the tag with
 * the TID as first read, or shows the error toast on a nonzero status, and then resets the button.
 */
package app.zennerix;

import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

import org.litepal.crud.DataSupport;

import app.comm.Session;
import app.util.AppConfig;
import app.util.HexUtils;

/*
 * TID
 * byte[]
 * --> String TID
 */
class TidReadCallback implements Session.ReadListener {

    final EpcSelectCallback epcCallback;

    TidReadCallback(EpcSelectCallback parent) {
        this.epcCallback = parent;
    }

    @Override
    public void onBlock(int status, byte[] tidBytes) {
        String result;
        if (status == 0) {
            // 读取成功，数据为TID
            result = HexUtils.toHex(tidBytes);

            // 按TID前8位查询芯片信息
            String tidHead8 = result.substring(0, 8);
            List<UHFChipInfoBean> chipList = DataSupport.where("trait like ?", "%" + tidHead8 + "%").find(UHFChipInfoBean.class);
            if (chipList.size() > 0) {
                // 按芯片的TID长度重新读取TID
                UHFChipInfoBean manu = chipList.get(0);
                // A tidBits of "96bits" gives 6, so the second read asks for 6 words from word 0;
                // a description with no digits gives 0 and the first result is kept.
                short tidWordCount = epcCallback.inventoryCallback.fragment.parseWordCount(manu.getTidBits());
                if (tidWordCount != 0) {
                    epcCallback.inventoryCallback.fragment.reader.read(
                            new TagReadCallback(this),
                            new byte[4], // Password
                            epcCallback.epc, // EPC
                            (byte) 2, (short)0, (short)tidWordCount);
                    return;
                }

                // 结束TID的读取
                epcCallback.inventoryCallback.fragment.addTag(
                        HexUtils.toHexGrouped(epcCallback.epc),
                        result);
            } else {
                epcCallback.inventoryCallback.fragment.addTag(
                        HexUtils.toHexGrouped(epcCallback.epc),
                        result);
            }
        } else {
            epcCallback.inventoryCallback.fragment.showToast(
                    epcCallback.inventoryCallback.fragment.activity,
                    AppConfig.getString(R.string.toast_error_identify) + status);
        }
        epcCallback.inventoryCallback.fragment.resetIdentifyButton();
    }
}
