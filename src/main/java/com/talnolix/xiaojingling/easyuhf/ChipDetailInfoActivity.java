/*
 * Shows the full catalogue entry for one chip model. start puts the model name in the intent, and
 * onCreate reads it back in queryChip and loads the matching rows from the LitePal store. showChip
 * then fills the labels of the item_tid layout from the first row. When nothing matches, a toast
 * says so and only the title is set.
 */
package com.talnolix.xiaojingling.easyuhf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;

import java.util.List;

import org.litepal.crud.DataSupport;

public class ChipDetailInfoActivity extends BaseActivity {
    private View topLine;
    private TextView epcView;
    private TextView tidView;
    private TextView manufacturerView;
    private TextView typeView;
    private TextView epcBitsView;
    private TextView tidBitsView;
    private TextView userBitsView;
    private TextView readPowerView;
    private TextView writePowerView;
    private TextView characterView;
    private TextView applicationView;

    private String chipType;
    private List<UHFChipInfoBean> chipList;

    /**
     * The "type" extra must match the type column exactly; queryChip queries on it.
     */
    public static void start(Context context, String type) {
        Intent intent = new Intent(context, ChipDetailInfoActivity.class);
        intent.putExtra("type", type);
        context.startActivity(intent);
    }

    /**
     * Null and empty both become "N/A", so a blank database column never leaves a label showing
     * only its prefix.
     */
    private String orNotAvailable(String s) {
        if (TextUtils.isEmpty(s)) {
            return "N/A";
        } else return s;
    }

    //读取传入的芯片型号，并从数据库查询该型号的芯片信息。
    private void queryChip() {
        Intent intent = getIntent();
        chipType = intent.getStringExtra("type");
        // Matches the type column exactly; more than one row can come back, but only the first is
        // displayed.
        chipList = DataSupport.where("type = ?", chipType).find(UHFChipInfoBean.class);
        if (chipList.size() == 0) {
            Toast.makeText(this, "未找到相关数据!", Toast.LENGTH_SHORT).show();
        }
    }

    //页面功能启动。初始化相关数据可在此开启。
    private void showChip() {
        // The title is set even when no row was found, so the page still names the requested
        // model.
        showTitle(chipType + "详情");
        // Views are looked up only when a row exists; with an empty result the layout keeps its
        // default text.
        if (chipList.size() > 0) {
            topLine = findViewById(R.id.topLine);
            epcView = (TextView) findViewById(R.id.chip_epc);
            tidView = (TextView) findViewById(R.id.chip_tid);
            manufacturerView = (TextView) findViewById(R.id.chip_manufacturer);
            typeView = (TextView) findViewById(R.id.chip_type);
            epcBitsView = (TextView) findViewById(R.id.chip_epcBits);
            tidBitsView = (TextView) findViewById(R.id.chip_tidBits);
            userBitsView = (TextView) findViewById(R.id.chip_userBits);
            readPowerView = (TextView) findViewById(R.id.chip_readPower);
            writePowerView = (TextView) findViewById(R.id.chip_writePower);
            characterView = (TextView) findViewById(R.id.chip_character);
            applicationView = (TextView) findViewById(R.id.chip_application);

            // The shared item_tid layout also has an EPC line and a separator; this page hides
            // both because it describes a chip model, not a scanned tag.
            topLine.setVisibility(View.GONE);
            epcView.setVisibility(View.GONE);
            // The trait column is labelled here as the chip's TID code.
            tidView.setText("芯片IC TID码：" + orNotAvailable(chipList.get(0).getTrait()));
            manufacturerView.setText("芯片厂商：" + orNotAvailable(chipList.get(0).getManufacturer()));
            typeView.setText("芯片类型：" + orNotAvailable(chipList.get(0).getType()));
            epcBitsView.setText("EPC区容量(bits)：" + orNotAvailable(chipList.get(0).getEpcBits()));
            tidBitsView.setText("TID区容量(bits)：" + orNotAvailable(chipList.get(0).getTidBits()));
            userBitsView.setText("USER区容量(bits)：" + orNotAvailable(chipList.get(0).getUserBits()));
            readPowerView.setText("读功率：" + orNotAvailable(chipList.get(0).getReadPower()));
            writePowerView.setText("写功率：" + orNotAvailable(chipList.get(0).getWritePower()));
            // Only the Chinese feature and application columns are shown; the _en columns are not
            // read on this page.
            characterView.setText("芯片特性：" + orNotAvailable(chipList.get(0).getFeature()));
            applicationView.setText("应用范围：" + orNotAvailable(chipList.get(0).getApplication()));

        }


    }


    /**
     * Delegates to BaseActivity; this page adds no click handling of its own.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_tid);
        // queryChip must run first, because showChip reads the chipType and chipList it sets.
        queryChip();
        showChip();
    }
}
