/*
 * Reads one tag's EPC and TID per identify press on a worker thread, then updates the list on the
 * main thread. A TID already listed gets its row's EPC refreshed and is reselected. A new TID gets
 * a row whose chip details come from the first UHFChipInfoBean whose trait contains the TID's
 * first four bytes, or else just a manufacturer name from UHFChipManuBean. TidAdapter draws
 * tagRecords directly, so every list change is followed by a notify call, and selectedIndex tracks
 * the highlighted row.
 */
package app.uhf.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import app.tagview.TidAdapter;
import app.util.AppConfig;
import app.util.HexUtils;
import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.datastruct.UHFChipManuBean;
import com.talnolix.xiaojingling.datastruct.UhfTagRecord;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import service.IvrJackService.EpcTid;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

/**
 * Identifies tags one at a time and keeps one row per distinct TID, naming the chip from the
 * LitePal tables when a match exists.
 */
public class IdentifyFragment extends DemoFragment {
    private Button clearButton;
    private View rootView;

    private Button identifyButton;
    private RecyclerView tagList;
    private TidAdapter tagAdapter;
    private LinearLayoutManager layoutManager;
    private View bottomLine;
    private MainActivity activity;

    /**
     * The clear button starts hidden until the first identify.
     */
    private int savedVisibility = View.GONE;
    /**
     * tagRecords and tids are parallel lists: tids.get(i) is the TID of tagRecords.get(i). Every
     * add and clear must touch both.
     */
    private List<UhfTagRecord> tagRecords = new ArrayList();
    private List<String> tids = new ArrayList();
    /**
     * Row currently highlighted. Before it moves, the old row is redrawn with notifyItemChanged so
     * that its highlight clears.
     */
    private int selectedIndex = 0;
    /**
     * TID of the last identified tag, as uppercase hex with two digits per byte. onResume hands it
     * back to the adapter to restore the highlight.
     */
    private String currentTid = "";

    private void bindViews() {
        this.tagList = (RecyclerView) this.rootView.findViewById(R.id.list_tid);
        this.layoutManager = new LinearLayoutManager(this.activity);
        this.tagList.setLayoutManager(this.layoutManager);
        // The adapter gets tagRecords itself, so adds and clears on that list show up once the
        // matching notify call is made.
        this.tagAdapter = new TidAdapter(this.tagRecords);
        this.tagList.setAdapter(this.tagAdapter);
        this.identifyButton = (Button) this.rootView.findViewById(R.id.btn_identify);
        this.clearButton = (Button) this.rootView.findViewById(R.id.btn_clear);
        this.identifyButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // After the first press, the clear button stays visible until a clear hides it
                // again. Both buttons stay disabled until the posted result re-enables them, so a
                // clear cannot run during a read.
                clearButton.setVisibility(View.VISIBLE);
                identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                setButtonsEnabled(false);
                new Thread(new IdentifyTask()).start();
            }
        });
        this.clearButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                clearButton.setVisibility(View.GONE);

                // Both parallel lists are emptied together, so tids.contains no longer matches the
                // old TIDs and the next read adds a fresh row. currentTid and selectedIndex keep
                // their values.
                tagRecords.clear();
                tids.clear();
                tagAdapter.notifyDataSetChanged();
                bottomLine.setVisibility(View.GONE);

            }
        });
        this.bottomLine = this.rootView.findViewById(R.id.bottomLine);
    }

    private void setButtonsEnabled(boolean b) {
        this.identifyButton.setEnabled(b);
        this.clearButton.setEnabled(b);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saved here and reapplied in onResume(), so the clear button keeps its shown or hidden state.
        this.savedVisibility = this.clearButton.getVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        this.clearButton.setVisibility(this.savedVisibility);
        // The divider shows only while at least one tag is listed, which matches the clear handler
        // and the first-add branch.
        if (this.tids.size() != 0) {
            this.bottomLine.setVisibility(View.VISIBLE);
        }
        this.tagAdapter.setSelectedEpc(this.currentTid);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_identify, container, false);
        this.activity = (MainActivity) getActivity();
        bindViews();
        return this.rootView;
    }

    class IdentifyTask implements Runnable {
        /**
         * Always 0 here and passed unchanged to readEpcTid.
         */
        private int address = 0;

        public void run() {
            final EpcTid epcTid = new EpcTid();
            // Runs on the worker thread; epcTid is read only inside the posted runnable on the
            // main thread.
            final int status = MainActivity.reader.readEpcTid(this.address, epcTid);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Toast toast;
                    // The status is checked first, so the EPC length is read only after a zero
                    // status.
                    if (status != 0 || epcTid.epc.length <= 0) {
                        toast = Toast.makeText(activity, AppConfig.getString(R.string.toast_error_identify) + status, Toast.LENGTH_SHORT);
                    } else {
                        int i;
                        if (tids.size() == 0) {
                            bottomLine.setVisibility(View.VISIBLE);
                        }
                        StringBuilder sb = new StringBuilder();
                        // %02X on a byte gives two uppercase digits, with negative bytes shown as
                        // their unsigned value; for example, bytes 0xA1 and 0x0B give "A10B".
                        for (i = 0; i < epcTid.tid.length; i++) {
                            sb.append(String.format("%02X", epcTid.tid[i]));
                        }
                        currentTid = sb.toString();
                        // A known TID refreshes its row instead of adding a duplicate.
                        if (tids.contains(currentTid)) {
                            // Order matters here: the TID is set as selected and the previously
                            // highlighted row is redrawn before selectedIndex moves to the
                            // matching row.
                            tagAdapter.setSelectedEpc(currentTid);
                            tagAdapter.notifyItemChanged(selectedIndex);
                            selectedIndex = tids.indexOf(currentTid);
                            // Only the EPC changes; the TID and chip fields stored on the first
                            // read are kept.
                            tagRecords.get(selectedIndex).setEpc(HexUtils.toHexGrouped(epcTid.epc));
                            tagAdapter.notifyItemChanged(selectedIndex);
                            tagList.scrollToPosition(selectedIndex);
                        } else {
                            UhfTagRecord record;
                            // The first four bytes identify the chip model
                            String tidPrefix = currentTid.substring(0, 8);
                            // The substring needs at least four TID bytes. The LIKE pattern
                            // matches the prefix anywhere in trait, so "A1B2C3D4" becomes
                            // "%A1B2C3D4%", and only the first match returned is used.
                            List<UHFChipInfoBean> chipInfos = DataSupport.where("trait like ?", new StringBuilder("%").append(tidPrefix).append("%").toString()).find(UHFChipInfoBean.class);
                            if (chipInfos.size() > 0) {
                                UHFChipInfoBean chipInfo = chipInfos.get(0);
                                // Only the feature and application text switch with the locale;
                                // every other column is the same in both branches.
                                if (AppConfig.isChineseLocale()) {
                                    record = new UhfTagRecord(HexUtils.toHexGrouped(epcTid.epc), currentTid, tidPrefix, chipInfo.getManufacturer(), chipInfo.getType(), chipInfo.getEpcBits(), chipInfo.getTidBits(), chipInfo.getUserBits(), chipInfo.getReadPower(), chipInfo.getWritePower(), chipInfo.getFeature(), chipInfo.getApplication());
                                    tagRecords.add(record);
                                } else {
                                    record = new UhfTagRecord(HexUtils.toHexGrouped(epcTid.epc), currentTid, tidPrefix, chipInfo.getManufacturer(), chipInfo.getType(), chipInfo.getEpcBits(), chipInfo.getTidBits(), chipInfo.getUserBits(), chipInfo.getReadPower(), chipInfo.getWritePower(), chipInfo.getFeature_en(), chipInfo.getApplication_en());
                                    tagRecords.add(record);
                                }
                            } else {
                                // Used when no chip model matches: the two hex digits at indices 3
                                // and 4 of the prefix, such as "2C" from "A1B2C3D4", are looked up
                                // as a manufacturer code.
                                List<UHFChipManuBean> chipManus = DataSupport.where("code = ?", tidPrefix.substring(3, 5)).find(UHFChipManuBean.class);
                                if (chipManus.size() <= 0) {
                                    // No manufacturer matches either, so the row carries an empty
                                    // manufacturer name.
                                    record = new UhfTagRecord(HexUtils.toHexGrouped(epcTid.epc), currentTid, "");
                                    tagRecords.add(record);
                                } else {
                                    record = new UhfTagRecord(HexUtils.toHexGrouped(epcTid.epc), currentTid, chipManus.get(0).getManufacturer());
                                    tagRecords.add(record);
                                }
                            }
                            // Added right after the record so both lists keep the same index for
                            // this tag.
                            tids.add(currentTid);
                            tagAdapter.setSelectedEpc(currentTid);
                            tagAdapter.notifyItemInserted(tagRecords.size() - 1);
                            tagList.scrollToPosition(tagRecords.size() - 1);
                            // Trace: with rows 0 to 2 and row 1 selected, the new row is inserted
                            // at 3, row 1 is redrawn without its highlight and selectedIndex
                            // becomes 3.
                            tagAdapter.notifyItemChanged(selectedIndex);
                            selectedIndex = tagRecords.size() - 1;
                        }
                        toast = Toast.makeText(activity, AppConfig.getString(R.string.toast_success_identify), Toast.LENGTH_SHORT);
                    }
                    toast.show();
                    // The label and both buttons are restored whatever the outcome, including the
                    // error toast path.
                    identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
                    setButtonsEnabled(true);
                }
            });
        }
    }
}
