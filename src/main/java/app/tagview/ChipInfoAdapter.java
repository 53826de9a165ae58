/*
 * Shows a list of chip info beans as numbered rows with trait, manufacturer and type. Tapping a
 * row opens the chip detail screen for that row's type. The constructor keeps the list it is given
 * by reference, so a caller that changes the list must notify the adapter itself.
 */
package app.tagview;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolix.xiaojingling.datastruct.UHFChipInfoBean;
import com.talnolix.xiaojingling.easyuhf.ChipDetailInfoActivity;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

public class ChipInfoAdapter extends RecyclerView.Adapter<ChipInfoAdapter.ChipViewHolder> {
    private List<UHFChipInfoBean> chips;

    public ChipInfoAdapter(List<UHFChipInfoBean> chips) {
        this.chips = chips;
    }

    @Override
    public int getItemCount() {
        return chips.size();
    }

    @Override
    public void onBindViewHolder(ChipViewHolder holder, int i) {
        UHFChipInfoBean chip = chips.get(i);
        // Row numbers are 1-based, so position 0 shows "1".
        holder.noText.setText(String.valueOf(i + 1));
        holder.traitText.setText(textOrUnknown(chip.getTrait()));
        holder.manufacturerText.setText(textOrUnknown(chip.getManufacturer()));
        holder.typeText.setText(textOrUnknown(chip.getType()));
    }

    @Override
    public ChipViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View item = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_chip, viewGroup, false);
        final ChipViewHolder holder = new ChipViewHolder(item);
        // The listener is attached once per holder and reads the holder's position when the row is
        // clicked. A recycled row therefore opens the chip it shows now, not the one it was
        // created for.
        holder.chipLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int index = holder.getAdapterPosition();
                ChipDetailInfoActivity.start(view.getContext(), chips.get(index).getType());
            }
        });
        return holder;
    }

    /**
     * TextUtils.isEmpty is true for null as well as for "", so both cases show "unknown".
     */
    private String textOrUnknown(String value) {
        return TextUtils.isEmpty(value) ? "unknown" : value;
    }

    static class ChipViewHolder extends RecyclerView.ViewHolder {
        LinearLayout chipLayout;
        TextView noText;
        TextView traitText;
        TextView manufacturerText;
        TextView typeText;

        public ChipViewHolder(View itemView) {
            super(itemView);
            chipLayout = (LinearLayout) itemView.findViewById(R.id.chip_layout);
            noText = (TextView) itemView.findViewById(R.id.chipInfo_no);
            traitText = (TextView) itemView.findViewById(R.id.chipInfo_trait);
            manufacturerText = (TextView) itemView.findViewById(R.id.chipInfo_manufacturer);
            typeText = (TextView) itemView.findViewById(R.id.chipInfo_type);
        }
    }
}
