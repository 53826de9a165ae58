/*
 * Base screen that wraps a subclass's layout in a shared frame with a back button, a title and a
 * connection-state icon. onCreate installs the frame layout, and the setContentView overrides then
 * place subclass content inside its content area. Between onResume and onPause it listens on the
 * local broadcast manager for the connection-change and card-result broadcasts sent by
 * BleMainActivity. Those broadcasts either update the icon or call onCardReceived. On resume the
 * icon is also set from BleMainActivity.connected, because broadcasts sent while the screen was
 * paused are not received.
 */
package com.talnolix.bh04.easyhf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.util.Logger;

import com.talnolix.xiaojingling.easyuhf.R;

public class BleBackActivity extends AppCompatActivity implements View.OnClickListener{

    private ImageView backButton;
    private TextView titleView;
    private LinearLayout contentLayout;
    private ImageView stateView;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    private ConnectionReceiver connectionReceiver;
    private CardReceiver cardReceiver;

    /**
     * Each call also sets the title size to 20 scaled pixels, the unit TextView.setTextSize uses
     * for a bare float.
     */
    public void setPageTitle(String title) {
        this.titleView.setText(title);
        this.titleView.setTextSize(20.0f);
    }

    /**
     * Hook for subclasses. cardType is 0 only when the extra is missing, since BleMainActivity
     * sends this broadcast only with a non-zero type.
     */
    protected void onCardReceived(int cardType) {
        Logger.logInfo("BleBackActivity", "onReceiveCard: " + cardType);
    }

    protected void exitPage() {
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.back) {
            this.exitPage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Calls the superclass method directly because this class's own setContentView overrides
        // need contentLayout, which bindViews sets only afterwards; subclasses must call
        // setContentView after super.onCreate for the same reason.
        super.setContentView(R.layout.activity_base);
        this.bindViews();
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    private void bindViews() {
        this.backButton = (ImageView) findViewById(R.id.back);
        this.backButton.setOnClickListener(this);
        this.titleView = (TextView) findViewById(R.id.title);
        this.contentLayout = (LinearLayout) findViewById(R.id.content_layout);
        this.stateView = (ImageView) findViewById(R.id.state);
    }

    private void updateStateIcon(boolean connected) {
        if (connected) {
            this.stateView.setImageResource(R.mipmap.check_blue);
        } else {
            this.stateView.setImageResource(R.mipmap.wrong_red);
        }
    }

    class CardReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            BleBackActivity.this.onCardReceived(intent.getIntExtra("cardType", 0));
        }
    }

    class ConnectionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any value other than connect or disconnect, including a missing extra, leaves the
            // icon unchanged.
            String connectAction = intent.getStringExtra("connectAction");
            if (TextUtils.equals(connectAction, "connect")) {
                BleBackActivity.this.updateStateIcon(true);
            } else if (TextUtils.equals(connectAction, "disconnect")) {
                BleBackActivity.this.updateStateIcon(false);
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregisters the pair registered by the last onResume; fresh instances are made on each
        // resume, so each registration is matched by one pause.
        this.broadcastManager.unregisterReceiver(this.connectionReceiver);
        this.broadcastManager.unregisterReceiver(this.cardReceiver);
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter connectFilter = new IntentFilter("com.talnolix.ble.easyhf.ConnectionChange");
        this.connectionReceiver = new ConnectionReceiver();
        this.broadcastManager.registerReceiver(this.connectionReceiver, connectFilter);
        IntentFilter cardFilter = new IntentFilter("com.talnolix.ble.easyhf.CardResult");
        this.cardReceiver = new CardReceiver();
        this.broadcastManager.registerReceiver(this.cardReceiver, cardFilter);
        this.updateStateIcon(BleMainActivity.connected);
    }

    @Override
    public void setContentView(int layoutResID) {
        this.contentLayout.removeAllViews();
        View.inflate(this, layoutResID, this.contentLayout);
        onContentChanged();
    }

    @Override
    public void setContentView(View view) {
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(view);
        onContentChanged();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        this.contentLayout.removeAllViews();
        this.contentLayout.addView(view, params);
        onContentChanged();
    }
}
