/*
 * Shows a list of inventory items in a RecyclerView, with the row kind fixed by the WorkMode given
 * at construction. onCreateViewHolder picks a layout and holder class from that mode and, for
 * three of the modes, wires a row click that opens a detail screen for the clicked item's EPC.
 * onBindViewHolder then tells the holders apart by class and fills them from the item at the bound
 * position. The adapter keeps the caller's list itself rather than a copy, so counting, binding
 * and click lookups all read its current contents, and the caller must notify the adapter after
 * changing it.
 */
package app.tagview;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.DoubleFreqPageActivity;
import com.talnolix.xiaojingling.easyuhf.LEDControlPageActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.ReadWriteActivity;

import java.util.List;

public class InventoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    /**
     * The same list object the caller passed in; getItemCount, onBindViewHolder and every click
     * handler index into it.
     */
    private List<InventoryItem> items;
    /**
     * Set once in the constructor; onCreateViewHolder chooses the holder kind from this field
     * alone and ignores its view type argument, so all rows share one kind.
     */
    private WorkMode type;

    /**
     * Holder for NORMAL mode rows; it caches the item_inventory views so binding does not search
     * the view tree again.
     */
    static class NormalViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView rssi;
        TextView epc;
        TextView count;

        public NormalViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout)itemView.findViewById(R.id.inventory_layout);
            rssi = (TextView)itemView.findViewById(R.id.inventory_rssi);
            epc = (TextView)itemView.findViewById(R.id.inventory_epc);
            count = (TextView)itemView.findViewById(R.id.inventory_count);
        }
    }

    /**
     * Holder for LED mode; it looks up the same item_inventory ids as the normal holder, and only
     * its class tells it apart when onBindViewHolder dispatches.
     */
    static class LedViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView count;
        TextView epc;
        TextView rssi;

        public LedViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout)itemView.findViewById(R.id.inventory_layout);
            count = (TextView)itemView.findViewById(R.id.inventory_count);
            epc = (TextView)itemView.findViewById(R.id.inventory_epc);
            rssi = (TextView)itemView.findViewById(R.id.inventory_rssi);

            ImageView state = (ImageView)itemView.findViewById(R.id.inventory_state);
        }
    }

    /**
     * Holder for DOUBLEFREQ mode, reading the same item_inventory views as the normal holder.
     */
    static class DoubleFreqViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView rssi;
        TextView epc;
        TextView count;

        public DoubleFreqViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout)itemView.findViewById(R.id.inventory_layout);
            rssi = (TextView)itemView.findViewById(R.id.inventory_rssi);
            epc = (TextView)itemView.findViewById(R.id.inventory_epc);
            count = (TextView)itemView.findViewById(R.id.inventory_count);

        }
    }

    /**
     * Holder for MONITOR mode rows built on item_monitor, showing a row number, the EPC and a
     * status icon.
     */
    static class MonitorViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView epc;
        ImageView state;

        public MonitorViewHolder(View itemView) {
            super(itemView);

            LinearLayout layout = (LinearLayout)itemView.findViewById(R.id.inventory_layout);
            number = (TextView)itemView.findViewById(R.id.inventory_no);
            epc = (TextView)itemView.findViewById(R.id.inventory_epc);
            state = (ImageView)itemView.findViewById(R.id.inventory_state);

        }
    }

    public InventoryAdapter(List<InventoryItem> items, WorkMode type) {
        this.items = items;
        this.type = type;

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Inflates the layout for the adapter's mode and returns the matching holder; the int argument
     * is not used, so the choice rests only on type.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        WorkMode type = this.type;
        if(type == WorkMode.DOUBLEFREQ) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_inventory, viewGroup, false);
            final DoubleFreqViewHolder holder = new DoubleFreqViewHolder(view);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read when the click happens rather than captured at
                    // creation, because a recycled holder moves between items; NO_POSITION means
                    // the row is being removed or not yet laid out, so there is no item to look
                    // up.
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    DoubleFreqPageActivity.start(view.getContext(), items.get(position).getEpc());
                }
            });

            return holder;
        }else if(type == WorkMode.MONITOR) {
            // Monitor rows only display status, so no click listener is attached.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_monitor, viewGroup, false);
            final MonitorViewHolder holder = new MonitorViewHolder(view);
            return holder;
        }else if(type == WorkMode.LED) {
            // LED rows use the same layout as the other list modes; a click opens the LED control
            // screen for the tag's EPC.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_inventory, viewGroup, false);
            final LedViewHolder holder = new LedViewHolder(view);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    LEDControlPageActivity.start(view.getContext(), items.get(position).getEpc());
                }
            });
            return holder;
        }else if(type == WorkMode.NORMAL) {
            // Normal rows open the read/write screen for the tapped tag's EPC.
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.item_inventory, viewGroup, false);
            final NormalViewHolder holder = new NormalViewHolder(view);

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position = holder.getAdapterPosition();
                    if (position == RecyclerView.NO_POSITION)
                        return;
                    ReadWriteActivity.start(view.getContext(), items.get(position).getEpc());
                }
            });
            return holder;
        }
        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        // The item is fetched before dispatch because every holder kind shows its EPC.
        InventoryItem item = items.get(i);

        // The four holder classes are separate siblings, so the order of these instanceof checks
        // does not change which branch runs.
        if(viewHolder instanceof DoubleFreqViewHolder) {
            DoubleFreqViewHolder holder = (DoubleFreqViewHolder)viewHolder;
            holder.rssi.setText(String.valueOf(item.getRssi()));
            holder.epc.setText(item.getEpc());
            holder.count.setText(String.valueOf(item.getCount()));
        }else if(viewHolder instanceof MonitorViewHolder) {
            MonitorViewHolder holder = (MonitorViewHolder)viewHolder;
            // Numbers rows from 1: adapter position 0 shows "1" and position 4 shows "5".
            holder.number.setText(String.valueOf(holder.getAdapterPosition() + 1));
            holder.epc.setText(item.getEpc());

            // Maps the check result to an icon; any other status sets resource 0, which clears the
            // image so a recycled row does not keep the previous item's icon.
            switch (item.getStatus()) {
                case NEGATIVE:
                    holder.state.setImageResource(R.mipmap.wrong_red);
                    break;
                case Fail:
                    holder.state.setImageResource(R.mipmap.question_red);
                    break;

                case POSITIVE:
                    holder.state.setImageResource(R.mipmap.check_blue);
                    break;

                default:
                    holder.state.setImageResource(0);
                    break;
            }
        }else if(viewHolder instanceof LedViewHolder) {
            LedViewHolder holder = (LedViewHolder)viewHolder;
            holder.rssi.setText(String.valueOf(item.getRssi()));
            holder.epc.setText(item.getEpc());
            holder.count.setText(String.valueOf(item.getCount()));
        }else if(viewHolder instanceof NormalViewHolder) {
            NormalViewHolder holder = (NormalViewHolder)viewHolder;
            holder.rssi.setText(String.valueOf(item.getRssi()));
            holder.epc.setText(item.getEpc());
            holder.count.setText(String.valueOf(item.getCount()));
        }
    }
}
