/*
 * Lists chip records read from UHF tags, one card per record showing its EPC, a grouped TID and
 * descriptive chip fields. Binding gives the card whose TID equals the stored selection a
 * highlight colour and all others the normal background, and fills blank fields with "unknown". A
 * tap on a card starts the chip information screen for that record's TID. A selection set through
 * setSelectedEpc only shows on rows bound after the call.
 */
package app.tagview;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import android.support.v4.content.ContextCompat;
import com.talnolix.xiaojingling.datastruct.UhfTagRecord;
import com.talnolix.xiaojingling.easyuhf.ChipInfoActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.List;

public class TidAdapter extends RecyclerView.Adapter<TidAdapter.TidViewHolder> {
    static class TidViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        TextView epc, tid, manufacturer, type, epcBits, tidBits, userBits, readPower, writePower, character, application;

        public TidViewHolder(View itemView) {
            super(itemView);

            layout = (LinearLayout)itemView.findViewById(R.id.tid_layout);
            epc = (TextView)itemView.findViewById(R.id.chip_epc);
            tid = (TextView)itemView.findViewById(R.id.chip_tid);
            manufacturer = (TextView)itemView.findViewById(R.id.chip_manufacturer);
            type = (TextView)itemView.findViewById(R.id.chip_type);
            epcBits = (TextView)itemView.findViewById(R.id.chip_epcBits);
            tidBits = (TextView)itemView.findViewById(R.id.chip_tidBits);
            userBits = (TextView)itemView.findViewById(R.id.chip_userBits);
            readPower = (TextView)itemView.findViewById(R.id.chip_readPower);
            writePower = (TextView)itemView.findViewById(R.id.chip_writePower);
            character = (TextView)itemView.findViewById(R.id.chip_character);
            application = (TextView)itemView.findViewById(R.id.chip_application);
        }
    }

    /**
     * Returns "unknown" for both null and empty strings, since TextUtils.isEmpty treats them
     * alike; any other value passes through unchanged.
     */
    private String nullToUnknown(String value) {
        if (TextUtils.isEmpty(value))
            value = "unknown";
        return value;
    }

    /**
     * Splits a hex string into groups of eight characters separated by two spaces:
     * "E280110520007A3B" becomes "  E2801105  20007A3B" in the loop, and trim drops the leading
     * spaces to give "E2801105  20007A3B". An empty string yields an empty result.
     */
    private String toSpacedHex(String hex) {
        char[] cs = hex.toCharArray();

        StringBuilder stringBuilder = new StringBuilder();

        for(int i = 0; i < hex.length(); i++) {
            if(i % 8 == 0)
                stringBuilder.append("  ");
            stringBuilder.append(cs[i]);
        }

        return stringBuilder.toString().trim();
    }

    private List<UhfTagRecord> entries;
    /**
     * TID of the highlighted row, compared by content with each record's TID in onBindViewHolder.
     */
    private String selectedTid = "";

    public TidAdapter(List<UhfTagRecord> entries) {
        this.entries = entries;
    }

    @Override
    public int getItemCount() {
        return entries.size();
    }

    @Override
    public void onBindViewHolder(TidViewHolder tidView, int position) {
        UhfTagRecord entry = entries.get(position);

        int layoutColor;
        // Rows are recycled, so both branches set a colour; otherwise a reused card could keep the
        // highlight of an earlier row.
        if (TextUtils.equals(entry.getTid(), selectedTid))
            layoutColor = ContextCompat.getColor(UHFApplication.getAppContext(), R.color.listClicked);
        else
            layoutColor = ContextCompat.getColor(UHFApplication.getAppContext(), R.color.textBackground);
        tidView.layout.setBackgroundColor(layoutColor);

        tidView.epc.setText(entry.getEpc());
        tidView.tid.setText(toSpacedHex(entry.getTid()));
        tidView.manufacturer.setText(nullToUnknown(entry.getManufacturer()));
        tidView.type.setText(nullToUnknown(entry.getType()));
        tidView.epcBits.setText(nullToUnknown(entry.getEpcBits()));
        tidView.tidBits.setText(nullToUnknown(entry.getTidBits()));
        tidView.userBits.setText(nullToUnknown(entry.getUserBits()));
        tidView.readPower.setText(nullToUnknown(entry.getReadPower()));
        tidView.writePower.setText(nullToUnknown(entry.getWritePower()));
        tidView.character.setText(nullToUnknown(entry.getCharacter()));
        tidView.application.setText(nullToUnknown(entry.getApplication()));
    }

    /**
     * Stores the value compared against each record's TID during binding; rows already on screen
     * keep their colour until they are bound again.
     */
    public void setSelectedEpc(String tid) {
        selectedTid = tid;
    }

    @Override
    public TidViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_tid, viewGroup, false);
        final TidViewHolder vh = new TidViewHolder(v);
        // A row opens the chip list of its TID's manufacturer.
        vh.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is looked up at click time so a recycled card opens the record it
                // currently shows.
                ChipInfoActivity.start(view.getContext(), entries.get(vh.getAdapterPosition()).getTid());
            }
        });
        return vh;
    }
}
