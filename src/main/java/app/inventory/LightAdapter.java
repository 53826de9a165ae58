package app.inventory;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.ViewBlinker;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * At most one row, selectedPosition, shows a blinking success or fail icon. -1 means no row is
 * marked. Rows are numbered from 1, so position 0 shows "1".
 */
public class LightAdapter extends RecyclerView.Adapter {
    private int selectedPosition = -1;
    private List<InventoryItem> items;

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void setListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private OnItemClickListener listener;

    public LightAdapter(List<InventoryItem> items) {
        // A null list becomes an empty one, so getItemCount() returns 0 instead of throwing. A non-null list
        // is kept by reference.
        this.items = items == null ? new ArrayList<InventoryItem>() : items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_light, parent, false);
        final LightViewHolder holder = new LightViewHolder(itemView);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no listener set, clicks are ignored, as are taps while the list is refreshed.
                if (listener != null && holder.getAdapterPosition() != RecyclerView.NO_POSITION)
                    listener.onItemClick(holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        LightViewHolder tempHolder = (LightViewHolder) holder;
        tempHolder.numberText.setText(String.valueOf(position + 1));
        String epc = items.get(position).getEpc();
        tempHolder.epcText.setText(epc);
        if (position == selectedPosition) {
            if (showSuccess) {
                ViewBlinker.blink(tempHolder.successIcon, 1000);
                tempHolder.successIcon.setVisibility(View.VISIBLE);
                tempHolder.failIcon.setVisibility(View.GONE);
            } else {
                ViewBlinker.blink(tempHolder.failIcon, 1000);
                tempHolder.successIcon.setVisibility(View.GONE);
                tempHolder.failIcon.setVisibility(View.VISIBLE);
            }
        } else {
            // Unselected rows hide both icons explicitly, so a reused holder does not keep icons
            // from a previous row. The success icon stays INVISIBLE and keeps its space, while the
            // fail icon is GONE.
            tempHolder.successIcon.setVisibility(View.INVISIBLE);
            tempHolder.failIcon.setVisibility(View.GONE);
        }
    }

    private void updateSelection(int pos) {
        int oldSelectedPosition = selectedPosition;
        // The old row goes to notifyItemChanged() only when it differs from pos and is not -1. pos itself always
        // goes to notifyItemChanged(), so reporting a new result on the same row still reaches it.
        if (oldSelectedPosition != pos && oldSelectedPosition >= 0) {
            notifyItemChanged(oldSelectedPosition); // cancel the highlight of old position
        }
        selectedPosition = pos;
        notifyItemChanged(pos);
    }

    private boolean showSuccess;

    public void clearSelection() {
        // Resets to -1 and calls notifyDataSetChanged() with no position.
        selectedPosition = -1;
        notifyDataSetChanged();
    }

    public void selectFailed(int pos) {
        // showSuccess must be set before updateSelection, so it holds the new result when the
        // selected row is bound.
        showSuccess = false;
        updateSelection(pos);
    }

    public void selectSuccess(int pos) {
        showSuccess = true;
        updateSelection(pos);
    }

    public interface OnItemClickListener {
        public void onItemClick(int position);
    }

    static class LightViewHolder extends RecyclerView.ViewHolder {

        TextView numberText;
        TextView epcText;
        ImageView successIcon;
        ImageView failIcon;

        public LightViewHolder(View itemView) {
            super(itemView);
            numberText = (TextView) itemView.findViewById(R.id.tv_no);
            epcText = (TextView) itemView.findViewById(R.id.tv_epc);
            successIcon = (ImageView) itemView.findViewById(R.id.iv_light_success);
            failIcon = (ImageView) itemView.findViewById(R.id.iv_light_failed);
        }
    }
}
