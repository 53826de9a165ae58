/*
 * Shows tags read through the application's helper session in a list and marks each one by the
 * byte length of its data. Two self-rescheduling runnables share one Handler: pollRunnable runs
 * while the start button is in its stop state, and identifyRunnable runs while the trigger key is
 * held. Each loop asks for one inventory and, after the callback, reposts itself 100 ms later only
 * while its flag is still true. Any inventory error clears both flags, resets the button, and
 * shows LowPowerAlert for -205 or a formatted toast otherwise.
 */
package com.talnolix.bu01.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import app.bluetooth.protocol.Reading;
import app.comm.Session;
import app.inventory.InventoryAdapter;
import app.util.AppConfig;
import app.util.HexUtils;

import com.talnolix.bu01.ui.LowPowerAlert;
import com.talnolix.xiaojingling.datastruct.InventoryItem;
import com.talnolix.xiaojingling.datastruct.OperationResult;
import com.talnolix.xiaojingling.datastruct.WorkMode;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

import java.util.ArrayList;
import java.util.List;

public class BUMonitorEM4423TActivity extends BUBaseActivity implements View.OnClickListener {

  private Button startButton;

  private Button clearButton;

  private RecyclerView tagList;

  private LinearLayoutManager layoutManager;

  private InventoryAdapter tagAdapter;

  /**
   * Backs tagAdapter. Both runnables add to or update it, the clear button empties it, and each
   * change is followed by notifyDataSetChanged.
   */
  private List<InventoryItem> tags = new ArrayList<InventoryItem>();

  private View bottomLine;

  private Handler handler;

  /**
   * True while the monitor loop should keep reposting. It is cleared on error, on a stop click, on
   * a trigger press and in onPause.
   */
  private boolean polling = false;

  private Runnable pollRunnable = new Runnable() {
    @Override
    public void run() {
      // The helper is fetched on every run. When it is null, the loop ends here because nothing
      // reposts the runnable.
      reader = ((UHFApplication) getApplication()).getHelper();
      if (reader == null) {
        showToast(AppConfig.getString(R.string.toast_err_reconnect));
        return;
      }

      reader.inventory(new Session.InventoryListener() {
        @Override
        public void onRecords(int error, List<Reading> records) {
          if (error != 0) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            identifying = false;
            startButton.setText(getResources().getString(R.string.btn_uhf_identify_start));
            if (reader.isConnected()) {
              startButton.setEnabled(true);
            }
            if (error == -205) {
              LowPowerAlert.show(BUMonitorEM4423TActivity.this);
            } else {
              showToast(String.format(
                getResources().getString(R.string.toast_err_start_inventory),
                error));
            }
          } else {
            for (Reading record : records) {
              InventoryItem.addOrUpdateStatus(tags,
                HexUtils.toHexGrouped(record.getData()),
                (HexUtils.toHexGrouped(record.getData()).replaceAll(" ", "").length() / 2) == 14 ? OperationResult.NEGATIVE : OperationResult.POSITIVE);
              tagAdapter.notifyDataSetChanged();
            }
            // The bottom line only becomes visible here. Only the clear button hides it again.
            if (tags.size() > 0) bottomLine.setVisibility(View.VISIBLE);
          }
          // Reposting happens inside the callback, so the next inventory waits until the previous
          // one has reported.
          if (polling) {
            handler.postDelayed(pollRunnable, 100);
          }
        }
      });
    }
  };

  /**
   * True while the trigger loop should keep reposting. It is set in onTriggerPressed and cleared
   * on release, on error and in onPause.
   */
  private boolean identifying = false;

  private Runnable identifyRunnable = new Runnable() {

    @Override
    public void run() {
      reader = ((UHFApplication) getApplication()).getHelper();
      if (reader == null) {
        showToast(AppConfig.getString(R.string.toast_err_reconnect));
        return;
      }

      reader.inventory(new Session.InventoryListener() {
        @Override
        public void onRecords(int error, List<Reading> records) {
          if (error != 0) {
            handler.removeCallbacks(pollRunnable);
            polling = false;
            // Clearing identifying ends this loop, because identifyRunnable reposts itself only
            // while the flag is set.
            identifying = false;
            startButton.setText(getResources().getString(R.string.btn_uhf_identify_start));
            if (reader.isConnected()) {
              startButton.setEnabled(true);
            }
            if (error == -205) {
              LowPowerAlert.show(BUMonitorEM4423TActivity.this);
            } else {
              showToast(String.format(
                getResources().getString(R.string.toast_err_start_inventory),
                error));
            }
          } else {
            for (Reading record : records) {
              InventoryItem.addOrUpdateStatus(tags,
                HexUtils.toHexGrouped(record.getData()),
                (HexUtils.toHexGrouped(record.getData()).replaceAll(" ", "").length() / 2) == 14 ? OperationResult.NEGATIVE : OperationResult.POSITIVE);
              tagAdapter.notifyDataSetChanged();
            }
            if (tags.size() > 0) bottomLine.setVisibility(View.VISIBLE);
          }
          // Depends only on identifying, so a monitor loop started meanwhile does not keep this
          // one alive.
          if (identifying) {
            handler.postDelayed(identifyRunnable, 100);
          }
        }
      });
    }
  };

  public static void launch(Context context) {
    context.startActivity(new Intent(context, BUMonitorEM4423TActivity.class));
  }

  private void initViews() {

    //设置Title
    setActionBarTitle(AppConfig.getString(R.string.title_monitorTagEM4423T));
    //设置TopLine
    findViewById(R.id.topLine).setVisibility(View.VISIBLE);

    startButton = findViewById(R.id.btn_inventory_monitor);
    startButton.setOnClickListener(this);

    clearButton = findViewById(R.id.btn_inventory_clear);
    clearButton.setOnClickListener(this);
    clearButton.setVisibility(View.VISIBLE);


    tagList = findViewById(R.id.list_inventory_monitor);
    layoutManager = new LinearLayoutManager(this);

    tagList.setLayoutManager(layoutManager);
    tagAdapter = new InventoryAdapter(tags, WorkMode.MONITOR);
    tagList.setAdapter(tagAdapter);

    bottomLine = findViewById(R.id.bottomLine);

  }

  /**
   * Stops any monitor loop first so that only one inventory loop runs. The button is disabled so a
   * click cannot restart polling while the key is held, and the first trigger inventory starts 200
   * ms later.
   */
  @Override
  protected void onTriggerPressed() {
    super.onTriggerPressed();
    if (polling) {
      handler.removeCallbacks(pollRunnable);
      polling = false;
    }

    startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
    startButton.setEnabled(false);
    handler.postDelayed(identifyRunnable, 200);
    identifying = true;

  }

  @Override
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.btn_inventory_monitor:
        // The button label holds the toggle state. Every path that stops a loop resets it to the
        // start text, which keeps the next click in step.
        if (AppConfig.getString(R.string.btn_uhf_identify_start).equals(startButton.getText().toString())) {
          // Posted without delay, so the first monitor inventory starts at once.
          handler.post(pollRunnable);
          polling = true;
          startButton.setText(getResources().getString(R.string.btn_uhf_identify_stop));
        } else {
          handler.removeCallbacks(pollRunnable);
          polling = false;
          startButton.setText(getResources().getString(R.string.btn_uhf_identify_start));
        }
        break;
      case R.id.btn_inventory_clear:
        // Emptying the shared list lets the next reading add each tag again from scratch.
        tags.clear();
        tagAdapter.notifyDataSetChanged();
        bottomLine.setVisibility(View.GONE);
        break;
      default:
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_monitortag);
    // Must exist before initViews and before any click, since both runnables and the click handler
    // post to it.
    handler = new Handler();
    initViews();
  }

  @Override
  public void onPause() {
    // Loops are stopped only when a helper exists and isConnected(); otherwise the flags and text are
    // left as they are.
    super.onPause();
    // Loops are stopped only when a helper exists and isConnected() is true; otherwise the flags
    // and text stay as they are.
    reader = ((UHFApplication) getApplication()).getHelper();
    if (reader != null) {
      if (reader.isConnected()) {
        if (polling) {
          handler.removeCallbacks(pollRunnable);
          polling = false;
          startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
        }
        if (identifying) {
          handler.removeCallbacks(identifyRunnable);
          identifying = false;
          startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
        }
      }
    }
  }

  @Override
  protected void onTriggerReleased() {
    super.onTriggerReleased();
    // Ends identification and re-enables the button that onTriggerPressed disabled.
    handler.removeCallbacks(identifyRunnable);
    // Clearing the flag also stops an inventory already in flight from reposting identifyRunnable.
    identifying = false;
    startButton.setText(AppConfig.getString(R.string.btn_uhf_identify_start));
    startButton.setEnabled(true);
  }

  @Override
  protected void enableControls() {
    super.enableControls();
    startButton.setEnabled(true);
    // Pressing and releasing the key start and end identification.
    reader.setKeyListener(new Session.KeyListener() {
      @Override
      public void onKeyPressed() {
        onTriggerPressed();
      }

      @Override
      public void onKeyReleased() {
        onTriggerReleased();
      }
    });
  }

  @Override
  protected void disableControls() {
    super.disableControls();
    // Only the button changes here: polling and identifying keep their values, so a running loop
    // still decides for itself whether to repost.
    startButton.setEnabled(false);
    startButton.setText(getResources().getString(R.string.btn_uhf_identify_start));
  }
}
