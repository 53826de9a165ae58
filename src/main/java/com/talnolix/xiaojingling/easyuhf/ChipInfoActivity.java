/*
 * Lists UHF chip models in a RecyclerView: either the whole catalogue, or the models of one
 * manufacturer picked from a tag's TID. queryChips fills chipList from the LitePal store and shows
 * a toast. initViews then passes the same list to ChipInfoAdapter, so the query must finish first.
 * Each row keeps only the code, maker and model; its other fields are left empty.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.widget.Toast;

import app.tagview.ChipInfoAdapter;

import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.datastruct.UHFChipManuBean;

import java.util.ArrayList;
import java.util.List;

import org.litepal.crud.DataSupport;

public class ChipInfoActivity extends BaseActivity {
    private RecyclerView recyclerView;
    private LinearLayoutManager layoutManager;
    private ChipInfoAdapter adapter;
    private List<UHFChipInfoBean> chipList = new ArrayList<>();

    /**
     * trait: a tag's TID (its manufacturer's chips are listed), or "trait" for every chip.
     */
    public static void start(Context context, String trait) {
        Intent intent = new Intent(context, ChipInfoActivity.class);
        intent.putExtra("trait", trait);
        context.startActivity(intent);
    }

    private void queryChips() {
        Intent intent = getIntent();
        String incomeType = intent.getStringExtra("trait");
        String content;
        // The literal "trait" selects catalogue mode; any other value is treated as a TID.
        if (TextUtils.equals(incomeType, "trait")) {
            Cursor cursor;
            List<String> manufacturerList = new ArrayList<>();
            // Distinct manufacturers come back sorted, so the finished list is grouped by maker
            // and ordered by type within each maker.
            cursor = DataSupport.findBySQL("select distinct manufacturer from UHFChipInfoBean order by manufacturer");
            // moveToFirst returns false on an empty result, so the loop body never runs and the
            // manufacturer list stays empty.
            if (cursor.moveToFirst()) {
                do {
                    manufacturerList.add(cursor.getString(cursor.getColumnIndex("manufacturer")));
                } while (cursor.moveToNext());
            }
            cursor.close();
            for (String manufacturer : manufacturerList) {
                List<UHFChipInfoBean> chipInfoList;
                chipInfoList = DataSupport.where("manufacturer = ?", manufacturer).
                        order("type asc").find(UHFChipInfoBean.class);
                for (UHFChipInfoBean chipInfo : chipInfoList) {  //生成只含识别码、厂商和型号的UHF芯片信息实例，存到列表中。
                    chipList.add(new UHFChipInfoBean(chipInfo.getTrait(), chipInfo.getManufacturer(), chipInfo.getType()));
                }
            }
            content = "点击列表查看详情";
        } else {
            List<UHFChipManuBean> chipManuList;
            // Characters at index 3 and 4 of the TID form the code looked up in UHFChipManuBean,
            // so the TID must be at least five characters long. Example: for "ABCDEFGH" the code
            // is "DE".
            chipManuList = DataSupport.select("manufacturer").where("code = ?", incomeType.substring(3, 5)).
                    find(UHFChipManuBean.class);
            // When no code matches, chipList stays empty and the toast reports that no record was
            // found.
            if (chipManuList.size() <= 0) {
                content = "未找到记录";
            } else {
                List<UHFChipInfoBean> chipInfoList;
                chipInfoList =
                        DataSupport.where("manufacturer = ?",
                                chipManuList.get(0).getManufacturer()).
                                order("type asc").find(UHFChipInfoBean.class);
                for (UHFChipInfoBean chipInfo : chipInfoList) {  //生成只含识别码、厂商和型号的UHF芯片信息实例，存到列表中。
                    chipList.add(new UHFChipInfoBean(chipInfo.getTrait(), chipInfo.getManufacturer(), chipInfo.getType()));
                }
                content = "点击列表查看详情";
            }
        }
        // content is assigned on every path, so the toast reports the outcome of either branch.
        Toast.makeText(this, content, Toast.LENGTH_LONG).show();
    }

    //页面功能启动。初始化相关数据可在此开启。
    private void initViews() {
        showTitle("厂商芯片信息");

        recyclerView = (RecyclerView) findViewById(R.id.list_chip);
        layoutManager = new LinearLayoutManager(this);
        adapter = new ChipInfoAdapter(chipList);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chips);
        // queryChips fills chipList before initViews hands it to the adapter.
        queryChips();
        initViews();
    }
}
