/*
 * First link of the identify chain, handling the inventory reply. On status 0 only the first
 * reading's data is used as the EPC, and that tag is selected with a new EpcSelectCallback that
 * keeps this callback as its way back to the fragment. An empty list shows the no-tag toast and a
 * nonzero status shows the error toast with the code. Both of these re-enable the identify button,
 * ending the chain.
 */
package app.zennerix;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.util.AppConfig;

/*
 * Records
 * List<Reading>
 * --> byte[] EPC
 */
class InventoryCallback implements Session.InventoryListener {
    final TagReadFragment fragment;

    InventoryCallback(TagReadFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRecords(int status, List<Reading> list) {
        if (status == 0) {
            if (list.size() == 0) {
                fragment.showToast(fragment.activity,
                        AppConfig.getString(R.string.toast_error_notag));
                fragment.resetIdentifyButton();
            } else {
                // Get EPC data from callback
                byte[] epc = list.get(0).getData();
                // Select to operate in the tag
                fragment.reader.select(new EpcSelectCallback(this, epc), epc);
            }
        } else {
            fragment.showToast(fragment.activity,
                    AppConfig.getString(R.string.toast_error_identify) + status);
            fragment.resetIdentifyButton();
        }
    }
}
