/*
 * Shows a full-width dialog with a vertical list of scanned BLE sessions, each row giving name,
 * address and signal strength. The caller feeds sessions in with addDevice and then calls
 * updateList to redraw, because adding alone does not notify the list, while refresh empties and
 * redraws at once. Taps on a row, the refresh icon and the cancel button go to three optional
 * listeners, and only a row tap also dismisses the dialog.
 */
package com.talnolix.bu01.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.comm.Session;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog listing scanned BLE devices.
 */
public class BleDeviceDialog {

    private SizedDialog dialog;
    private Context context;
    private View contentView;

    private DeviceAdapter adapter;
    /**
     * Each listener may stay null; every callback site checks for null before calling it.
     */
    private OnDeviceSelectListener selectListener;
    private OnCancelListener cancelListener;
    private OnRefreshListener refreshListener;

    /**
     * The context must be an Activity, because SizedDialog casts it to one to read the screen
     * size; the layout is inflated first so it can become the dialog's view.
     */
    public BleDeviceDialog(Context context) {
        this.context = context;
        contentView = View.inflate(this.context, R.layout.dialog_ble_device, null);

        SizedDialog.DialogBuilder builder = new SizedDialog.DialogBuilder(this.context);
        // Full width keeps the builder's default 60 px side margins, so a 1080 px wide screen
        // gives a 960 px wide dialog.
        builder.setFullWidth(true);
        builder.setView(contentView);

        dialog = builder.build();

        initViews();
    }


    private void initViews() {
        RecyclerView recyclerView = contentView.findViewById(R.id.list_ble_device);
        adapter = new DeviceAdapter();
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        adapter.setOnItemClickListener(new DeviceAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(Session session) {
                // The listener runs before dismissal, so it is called while the dialog is still
                // showing.
                if (selectListener != null) selectListener.onSelect(session);
                dialog.dismiss();
            }
        });

        ImageView ivRefresh = contentView.findViewById(R.id.image_refresh);
        ivRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only forwards the tap; the list itself is emptied only through refresh.
                if (refreshListener != null) refreshListener.onRefresh();
            }
        });

        Button btnCancel = contentView.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only notifies; the dialog stays open unless the listener calls dismiss.
                if (cancelListener != null) cancelListener.onCancel();
            }
        });
    }

    public void refresh() {
        // Takes effect at once, unlike addDevice, which waits for updateList.
        adapter.clearAndReload();
    }

    public void addDevice(Session session) {
        // Stores the session only; its row appears after the next updateList call.
        adapter.addOrUpdate(session);
    }

    public void setOnDeviceSelectListener(OnDeviceSelectListener listener) {
        this.selectListener = listener;
    }

    public void setOnCancelListener(OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.refreshListener = listener;
    }

    public void dismiss() {
        dialog.dismiss();
    }

    public void updateList() {
        adapter.notifyDataSetChanged();
    }

    public void show() {
        dialog.show();
    }

    static class DeviceAdapter extends RecyclerView.Adapter<DeviceAdapter.DeviceViewHolder> {
        /**
         * Rows keep first-seen order, and a session seen again keeps its slot.
         */
        private List<Session> devices = new ArrayList<>();
        private OnItemClickListener listener;

        @Override
        public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new DeviceViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_device, parent, false));
        }

        @SuppressLint("SetTextI18n")
        @Override
        public void onBindViewHolder(final DeviceViewHolder deviceViewHolder, int i) {
            final Session info = devices.get(i);
            deviceViewHolder.nameView.setText(info.getName());
            deviceViewHolder.macView.setText(info.getAddress());
            // Shows the raw RSSI with a "dB" suffix, so -62 is shown as -62dB.
            deviceViewHolder.rssiView.setText(info.getRssi() + "dB");

            deviceViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The position is read again at click time rather than taken from i, because
                    // rows can move after binding; NO_POSITION means the row has no current
                    // position, and the tap is ignored.
                    if (listener != null && deviceViewHolder.getAdapterPosition() != RecyclerView.NO_POSITION) {
                        listener.onItemClick(devices.get(deviceViewHolder.getAdapterPosition()));
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return devices.size();
        }

        /**
         * Matching uses Session.equals: a match is replaced at its index and keeps its position,
         * and anything else is appended at the end; nothing is redrawn here.
         */
        void addOrUpdate(Session info) {
            if (devices.contains(info)) {
                devices.set(devices.indexOf(info), info);
            } else {
                devices.add(info);
            }
        }

        void clearAndReload() {
            devices.clear();
            notifyDataSetChanged();
        }


        void setOnItemClickListener(OnItemClickListener listener) {
            this.listener = listener;
        }

        interface OnItemClickListener {
            void onItemClick(Session info);
        }

        /**
         * Holds the three text views so binding does not look them up again for each row.
         */
        static class DeviceViewHolder extends RecyclerView.ViewHolder {

            TextView nameView;
            TextView macView;
            TextView rssiView;

            DeviceViewHolder(View itemView) {
                super(itemView);
                nameView = itemView.findViewById(R.id.name);
                macView = itemView.findViewById(R.id.mac);
                rssiView = itemView.findViewById(R.id.rssi);
            }
        }
    }

    public interface OnDeviceSelectListener {
        void onSelect(Session session);
    }

    public interface OnCancelListener {
        void onCancel();
    }

    public interface OnRefreshListener {
        void onRefresh();
    }
}
