/*
 * Second link of the identify chain, run when the select by the inventoried EPC replies. Status 0
 * starts a read answered by TidReadCallback, with a new 4-byte password array and the arguments 2,
 * 0 and 4 as bank, word offset and word count. Any other status shows the identify-error toast
 * with the code appended and re-enables identify.
 */
package app.zennerix;

import com.talnolix.xiaojingling.easyuhf.R;

import app.comm.Session;
import app.util.AppConfig;

/*
 * 选中标签后读取TID
 * byte[] EPC
 */
class EpcSelectCallback implements Session.SelectListener {

    final InventoryCallback inventoryCallback;
    final byte[] epc;
    

    EpcSelectCallback(InventoryCallback inventoryCallback, byte[] epc) {
        this.inventoryCallback = inventoryCallback;
        this.epc = epc;
    }

    @Override
    public void onSelect(int status) {
        if (status == 0) {
            // Select successfully
            inventoryCallback.fragment.reader.read(
                    new TidReadCallback(this),
                    new byte[4], // Password
                    epc, // EPC
                    (byte) 2, (short)0, (short)4);
        } else {
            inventoryCallback.fragment.showToast(inventoryCallback.fragment.activity,
                    AppConfig.getString(R.string.toast_error_identify) + status);
            inventoryCallback.fragment.resetIdentifyButton();
        }
    }
}
