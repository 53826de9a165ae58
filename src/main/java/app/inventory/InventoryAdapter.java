package app.inventory;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolix.bu01.activity.BULEDControlPageActivity;
import com.talnolix.bu01.activity.BUReadWriteActivity;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;

import java.util.List;

/**
 * One adapter serves four work modes. The mode set here picks the row layout and holder class in
 * onCreateViewHolder(ViewGroup, int), and onBindViewHolder(ViewHolder, int) branches on the holder class, so a new mode needs a case in
 * both.
 */
public class InventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private WorkMode mode;
    /**
     * The caller's list is kept by reference, not copied, so getItemCount() always reports its current size.
     */
    private List<InventoryItem> tags;

    @Override
    public int getItemCount() {
        return tags.size();
    }

    public InventoryAdapter(List<InventoryItem> tags, WorkMode mode) {
        this.tags = tags;
        this.mode = mode;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // MONITOR rows use item_monitor. The other three modes share item_inventory, whose
        // inventory_layout carries the click listener.
        if (mode == WorkMode.DOUBLEFREQ) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory, parent, false);
            final DoubleFreqViewHolder holder = new DoubleFreqViewHolder(itemView);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.getAdapterPosition();
                }
            });
            return holder;
        } else if (mode == WorkMode.MONITOR) {
            // Monitor rows get no click handler.
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_monitor, parent, false);
            final MonitorViewHolder holder = new MonitorViewHolder(itemView);
            return holder;
        } else if (mode == WorkMode.LED) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory, parent, false);
            final LedViewHolder holder = new LedViewHolder(itemView);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The index comes from holder.getAdapterPosition() when the click happens, not from a value
                    // captured at creation. A holder made once can later show a different tag.
                    int pos=holder.getAdapterPosition();
                    // While the list is refreshed the holder has no position; the tap is dropped.
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    // The LED control page and the read/write page both receive only the tag's EPC
                    // string.
                    BULEDControlPageActivity.launch(v.getContext(), tags.get(pos).getEpc());
                }
            });
            return holder;
        } else if (mode == WorkMode.NORMAL) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_inventory, parent, false);
            final NormalViewHolder holder = new NormalViewHolder(itemView);
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int pos=holder.getAdapterPosition();
                    if (pos == RecyclerView.NO_POSITION)
                        return;
                    BUReadWriteActivity.start(v.getContext(),tags.get(pos).getEpc());
                }
            });
            return holder;
        } else
            return null;

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        InventoryItem tag = tags.get(position);
        // RSSI and count are numbers and are shown via String.valueOf. Monitor rows number
        // themselves from holder.getAdapterPosition() plus 1, so a value of 0 shows as "1". A holder of an unlisted
        // class is left untouched.
        if (holder instanceof DoubleFreqViewHolder) {
            ((DoubleFreqViewHolder) holder).rssi.setText(String.valueOf(tag.getRssi()));
            ((DoubleFreqViewHolder) holder).epc.setText(tag.getEpc());
            ((DoubleFreqViewHolder) holder).count.setText(String.valueOf(tag.getCount()));

        } else if (holder instanceof MonitorViewHolder) {
            ((MonitorViewHolder) holder).no.setText(String.valueOf(((MonitorViewHolder) holder).getAdapterPosition() + 1));
            ((MonitorViewHolder) holder).epc.setText(tag.getEpc());
            // NEGATIVE shows wrong_red, Fail shows question_red and POSITIVE shows check_blue. Any
            // other status sets resource 0, which leaves the ImageView with no drawable, so a
            // reused row does not keep an earlier icon.
            switch (tag.getStatus()) {
                default:
                    ((MonitorViewHolder) holder).state.setImageResource(0);
                    break;
                case NEGATIVE:
                    ((MonitorViewHolder) holder).state.setImageResource(R.mipmap.wrong_red);
                    break;
                case Fail:
                    ((MonitorViewHolder) holder).state.setImageResource(R.mipmap.question_red);
                    break;
                case POSITIVE:
                    ((MonitorViewHolder) holder).state.setImageResource(R.mipmap.check_blue);
                    break;
            }
        } else if (holder instanceof LedViewHolder) {
            ((LedViewHolder) holder).rssi.setText(String.valueOf(tag.getRssi()));
            ((LedViewHolder) holder).epc.setText(tag.getEpc());
            ((LedViewHolder) holder).count.setText(String.valueOf(tag.getCount()));
        } else if (holder instanceof NormalViewHolder) {
            ((NormalViewHolder) holder).rssi.setText(String.valueOf(tag.getRssi()));
            ((NormalViewHolder) holder).epc.setText(tag.getEpc());
            ((NormalViewHolder) holder).count.setText(String.valueOf(tag.getCount()));
        }

    }

    /**
     * Views are looked up by id once per holder. Each id must exist in the layout inflated for
     * this mode, or the field stays null and binding throws.
     */
    static class DoubleFreqViewHolder extends RecyclerView.ViewHolder {

        TextView count;
        TextView epc;
        LinearLayout layout;
        TextView rssi;


        public DoubleFreqViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.inventory_layout);
            rssi = (TextView) itemView.findViewById(R.id.inventory_rssi);
            epc = (TextView) itemView.findViewById(R.id.inventory_epc);
            count = (TextView) itemView.findViewById(R.id.inventory_count);
        }
    }

    /**
     * Needs inventory_no, inventory_epc and inventory_state in item_monitor.
     */
    static class MonitorViewHolder extends RecyclerView.ViewHolder {
        TextView no;
        ImageView state;
        TextView epc;


        public MonitorViewHolder(View itemView) {
            super(itemView);
            LinearLayout layout = (LinearLayout) itemView.findViewById(R.id.inventory_layout);
            no = (TextView) itemView.findViewById(R.id.inventory_no);
            epc = (TextView) itemView.findViewById(R.id.inventory_epc);
            state = (ImageView) itemView.findViewById(R.id.inventory_state);
        }

    }

    static class LedViewHolder extends RecyclerView.ViewHolder {

        TextView rssi;
        TextView epc;
        TextView count;
        LinearLayout layout;

        public LedViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.inventory_layout);
            count = (TextView) itemView.findViewById(R.id.inventory_count);
            epc = (TextView) itemView.findViewById(R.id.inventory_epc);
            rssi = (TextView) itemView.findViewById(R.id.inventory_rssi);
            ImageView state = (ImageView) itemView.findViewById(R.id.inventory_state);
        }
    }

    static class NormalViewHolder extends RecyclerView.ViewHolder {

        TextView count;
        TextView epc;
        LinearLayout layout;
        TextView rssi;


        public NormalViewHolder(View itemView) {
            super(itemView);
            layout = (LinearLayout) itemView.findViewById(R.id.inventory_layout);
            rssi = (TextView) itemView.findViewById(R.id.inventory_rssi);
            epc = (TextView) itemView.findViewById(R.id.inventory_epc);
            count = (TextView) itemView.findViewById(R.id.inventory_count);
        }
    }
}
