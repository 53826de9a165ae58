/*
 * Turns a list of DeviceInfo records into RecyclerView rows that show serial, manufacturer, label
 * and protocol, and tints the row whose serial equals the selected uid. The RecyclerView inflates
 * rows through onCreateViewHolder, whose holder looks up the five views once, then calls
 * onBindViewHolder for each position to fill them. The list is kept by reference, so its current
 * size and contents are what the adapter shows.
 */
package app.ui.tags;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolix.bh04.datastruct.DeviceInfo;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.List;

/**
 * 显示电子标签卡信息数据适配器.
 */
public class CardListAdapter extends RecyclerView.Adapter<CardListAdapter.TagViewHolder> {

    /**
     * Caches the row's views so that binding a recycled row needs no further lookups.
     */
    static class TagViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView uidView;
        TextView protocolView;
        TextView manufacturerView;
        TextView typeView;

        public TagViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout) itemView.findViewById(R.id.uid_layout);
            uidView = (TextView) itemView.findViewById(R.id.chip_uid);
            protocolView = (TextView) itemView.findViewById(R.id.chip_protocol);
            manufacturerView = (TextView) itemView.findViewById(R.id.chip_manufacturer);
            typeView = (TextView) itemView.findViewById(R.id.chip_type);
        }
    }
    private List<DeviceInfo> tags;
    private String selectUid = "";

    public CardListAdapter(List<DeviceInfo> tags) {
        this.tags = tags;
    }

    /**
     * Only stores the uid, so rows already on screen keep their old background until they are
     * bound again.
     */
    public void setSelectedUid(String uid) {
        selectUid = uid;
    }

    @Override
    public TagViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View itemView = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_uid, viewGroup, false);
        return new TagViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(TagViewHolder viewHolder, int position) {
        DeviceInfo tag = tags.get(position);
        // Both branches set a color because a recycled holder may still carry the highlight of the
        // row it showed before.
        if (TextUtils.equals(tag.getSerial(), selectUid)) {
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(UHFApplication.getAppContext(), R.color.listClicked));
        } else {
            viewHolder.layout.setBackgroundColor(ContextCompat.getColor(UHFApplication.getAppContext(), R.color.textBackground));
        }
        viewHolder.uidView.setText(valueOrUnknown(tag.getSerial()));
        viewHolder.manufacturerView.setText(valueOrUnknown(tag.getManufacturer()));
        viewHolder.typeView.setText(valueOrUnknown(tag.getLabel()));
        viewHolder.protocolView.setText(valueOrUnknown(tag.getProtocol()));
    }

    @Override
    public int getItemCount() {
        return tags.size();
    }

    /**
     * Null or empty values show as the literal text unknown.
     */
    private String valueOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }
}
