/*
 * Identify screen: the identify button starts an inventory, and the callback chain
 * InventoryCallback, EpcSelectCallback, TidReadCallback, TagReadCallback ends either in addTag
 * with the grouped EPC and hex TID or in an error toast, each end calling resetIdentifyButton.
 * addTag keeps tagRecords and tids as parallel lists in the same order. A TID already listed only
 * gets its EPC updated; a new one is appended with details looked up in the chip tables by the
 * TID's first eight characters. selectIndex and currentTid track the highlighted row across adds
 * and resumes.
 */
package app.zennerix;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.talnolix.bu01.activity.BUMainActivity;
import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.datastruct.UHFChipManuBean;
import com.talnolix.xiaojingling.datastruct.UhfTagRecord;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import app.tagview.TidAdapter;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.litepal.crud.DataSupport;

public class TagReadFragment extends BaseReaderFragment {

    /**
     * 原始视图
     */
    private View rootView;

    /**
     * Package-private because the callbacks reach it through fragment.activity for their toasts.
     */
    BUMainActivity activity;
    /**
     * 标签TID列表
     */
    private RecyclerView tidList;
    /**
     * 列表布局管理
     */
    private LinearLayoutManager layoutManager;
    /**
     * 标签TID列表适配器（绑定数据与视图）
     */
    private TidAdapter tidAdapter;
    /**
     * 盘存和清除按钮
     */
    private Button identifyButton, clearButton;
    /**
     * Starts as GONE, so the first onResume hides clearButton until an identify shows it; onPause
     * saves the current state for the next resume.
     */
    private int saveClearButtonVisibility = View.GONE;
    private View bottomLine;
    /**
     * 标签TID列表数据源
     */
    private List<UhfTagRecord> tagRecords = new ArrayList<>();
    /**
     * Same order and size as tagRecords, so an index found here addresses the matching record.
     */
    private List<String> tids = new ArrayList<>();
    /**
     * Row highlighted last; addTag redraws this row before moving the highlight.
     */
    private int selectIndex = 0;

    /** 当前标签Tid */
    private String currentTid = "";

    @Override
    public void onPause() {
        super.onPause();
        saveClearButtonVisibility = clearButton.getVisibility();
    }

    @Override
    public void onResume() {
        super.onResume();
        clearButton.setVisibility(saveClearButtonVisibility);
        // The bottom line is restored only when at least one TID is listed.
        if (tids.size() != 0) {
            bottomLine.setVisibility(View.VISIBLE);
        }
        // Re-highlights the TID added or updated last.
        tidAdapter.setSelectedEpc(currentTid);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_identify, container, false);
        activity = (BUMainActivity) getActivity();
        initViews();
        return rootView;
    }

    /**
     * 视图初始化
     */
    private void initViews() {
        tidList = (RecyclerView) rootView.findViewById(R.id.list_tid);
        layoutManager = new LinearLayoutManager(activity);
        tidList.setLayoutManager(layoutManager);
        // The adapter is built on tagRecords; later changes go into that list in place, followed
        // by notify calls.
        tidAdapter = new TidAdapter(tagRecords);
        tidList.setAdapter(tidAdapter);
        identifyButton = (Button) rootView.findViewById(R.id.btn_identify);
        identifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The clear button appears as soon as an identify starts.
                clearButton.setVisibility(View.VISIBLE);
                identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_starting));
                // Stays disabled until the read chain (or startIdentify without a reader) calls
                // resetIdentifyButton.
                setIdentifyEnabled(false);
                startIdentify();
            }
        });
        clearButton = (Button) rootView.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearButton.setVisibility(View.GONE);
                // Both lists are cleared together so they stay parallel.
                tagRecords.clear();
                tids.clear();
                tidAdapter.notifyDataSetChanged();
                bottomLine.setVisibility(View.GONE);
            }
        });
        bottomLine = rootView.findViewById(R.id.bottomLine);
    }

    /**
     * 重置盘存按钮
     */
    final void resetIdentifyButton() {
        // Called at every end of the read chain and by startIdentify when no reader helper exists.
        identifyButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
        setIdentifyEnabled(true);
    }

    /**
     * 启动盘存标签
     */
    private void startIdentify() {
        // Stored in the shared reader field, which the callbacks use for their select and read
        // calls through fragment.reader.
        reader = ((UHFApplication)activity.getApplication()).getHelper();
        // With no reader helper no listener is registered; the reconnect toast is shown and the
        // button is put back.
        if (reader != null) {
            reader.inventory(new InventoryCallback(this));
        } else {
            showToast(activity, AppConfig.getString(R.string.toast_err_reconnect));
            resetIdentifyButton();
        }
    }

    /**
     * 从位数描述中提取第一个数字并换算为字数（位数/16）
     * @param tidBits 位数描述字符串
     * @return 字数，未找到数字时为0
     */
    short parseWordCount(String tidBits) {
        int result = 0;
        try {
            Pattern pattern = Pattern.compile("[0-9]+");
            Matcher matcher = pattern.matcher(tidBits);
            // Only the first digit run counts: "96 bits" gives 96 / 16 = 6 words, and "40" gives 2
            // because the division truncates.
            if (matcher.find()) {
                result = Integer.parseInt(matcher.group(0)) / 16;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return (short) result;
    }

    /**
     * 设置盘存按钮启用或禁用
     */
    private void setIdentifyEnabled(boolean enabled) {
        identifyButton.setEnabled(enabled);
    }

    /**
     * 添加标签
     * @param epcPc EPC数据
     * @param tid TID数据
     */
    void addTag(final String epcPc, final String tid) {
        // The bottom line appears with the first tag added.
        if (tids.size() == 0) {
            bottomLine.setVisibility(View.VISIBLE);
        }
        // Kept so onResume can restore the highlight.
        currentTid = tid;
        // 如果已经包含此TID，则只更新EPC
        if (tids.contains(currentTid)) {
            tidAdapter.setSelectedEpc(currentTid);
            // Redraws the previously highlighted row before selectIndex moves to the row holding
            // this TID.
            tidAdapter.notifyItemChanged(selectIndex);
            selectIndex = tids.indexOf(currentTid);
            // Only the EPC is replaced; chip details from the first sighting stay.
            tagRecords.get(selectIndex).setEpc(epcPc);
            tidAdapter.notifyItemChanged(selectIndex);
            tidList.scrollToPosition(selectIndex);
        } else {
            // 建立标签记录，并加入列表，以更新界面
            String tidTrait = currentTid.substring(0, 8);
            // Matches the first eight TID characters anywhere in the trait column and uses the
            // first match; the substring above needs a TID of at least eight characters.
            List<UHFChipInfoBean> bean = DataSupport.where("trait like ?", "%" + tidTrait + "%").find(UHFChipInfoBean.class);
            if (bean.size() > 0) {
                UHFChipInfoBean chipType = bean.get(0);
                // A Chinese locale gets the feature and application text; any other locale gets
                // the _en fields.
                if (AppConfig.isChineseLocale()) {
                    tagRecords.add(new UhfTagRecord(epcPc, currentTid, tidTrait,
                            chipType.getManufacturer(),
                            chipType.getType(),
                            chipType.getEpcBits(),
                            chipType.getTidBits(),
                            chipType.getUserBits(),
                            chipType.getReadPower(),
                            chipType.getWritePower(),
                            chipType.getFeature(),
                            chipType.getApplication()));
                } else {
                    tagRecords.add(new UhfTagRecord(epcPc, currentTid, tidTrait,
                            chipType.getManufacturer(),
                            chipType.getType(),
                            chipType.getEpcBits(),
                            chipType.getTidBits(),
                            chipType.getUserBits(),
                            chipType.getReadPower(),
                            chipType.getWritePower(),
                            chipType.getFeature_en(),
                            chipType.getApplication_en()));
                }
            } else {
                // Fallback keyed by characters 3 and 4 of the trait: for "ABCDEFGH" the code is
                // "DE".
                String manuCode = tidTrait.substring(3, 5);
                List<UHFChipManuBean> bean1 = DataSupport.where("code = ?", manuCode).find(UHFChipManuBean.class);
                if (bean1.size() > 0) {
                    UHFChipManuBean chipManu = bean1.get(0);
                    tagRecords.add(new UhfTagRecord(epcPc, currentTid, chipManu.getManufacturer()));
                } else {
                    // With no manufacturer match the record gets an empty manufacturer.
                    tagRecords.add(new UhfTagRecord(epcPc, currentTid, ""));
                }
            }
            // Added after the record so both lists grow to the same size.
            tids.add(currentTid);
            tidAdapter.setSelectedEpc(currentTid);
            tidAdapter.notifyItemInserted(tagRecords.size() - 1);
            tidList.scrollToPosition(tagRecords.size() - 1);
            // Redraws the old highlighted row; selectIndex then points at the new last row.
            tidAdapter.notifyItemChanged(selectIndex);
            selectIndex = tagRecords.size() - 1;
        }
    }

}
