package com.talnolix.bu01.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Connector;
import app.comm.Session;
import app.comm.SessionListener;
import app.zennerix.BaseReaderFragment;
import app.util.AppConfig;

import com.talnolix.bu01.ui.BleDeviceDialog;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;
import com.talnolix.xiaojingling.ui.BottomControlPanel;

/**
 * The type Main activity.
 */
public class BUMainActivity extends BUBaseActivity implements BottomControlPanel.BottomCallback {

  private BottomControlPanel panel = null;
  private FragmentManager fragmentManager = null;
  private Button connectLastButton;
  private RelativeLayout detectLayout;
  private FrameLayout fragmentContent;
  private LocalBroadcastManager broadcaster;
  private BleDeviceDialog deviceDialog;
  private SessionListener readerScanner;
  private android.support.v7.app.ActionBar actionBar;
  private FragmentTransaction transaction = null;
  private String selectedTitle = "";
  private Handler handler = new Handler();
  /**
   * Reposts itself every 500 ms so the device list keeps refreshing until stopScan removes it;
   * startScan delays the first run by 500 ms.
   */
  private Runnable pollRunnable = new Runnable() {

    @Override
    public void run() {
      deviceDialog.updateList();
      handler.postDelayed(this, 500);
    }
  };

  /**
   * Does nothing on a null fragment. When isHidden() is true, show() is used; otherwise the
   * fragment is placed into containerId under tag, but only when isAdded() is false.
   */
  private void showFragment(int containerId, Fragment fragment, String tag) {
    if (fragment != null) {
      if (fragment.isHidden()) {
        ensureTransaction();
        transaction.show(fragment);
      } else if (!fragment.isAdded()) {
        ensureTransaction();
        transaction.add(containerId, fragment, tag);
      }
    }
  }

  /**
   * 启动当前Activity
   */
  public static void launch(Context context) {
    context.startActivity(new Intent(context, BUMainActivity.class));
  }

  /**
   * A null fragment, or one whose isHidden() is already true, is left alone.
   */
  private void hideFragment(Fragment fragment) {
    if (fragment != null && !fragment.isHidden()) {
      ensureTransaction();
      transaction.hide(fragment);
    }
  }

  /**
   * Acts only while a transaction is open and its isEmpty() is false: runs commit(), records title as the
   * selected one and drops the transaction so the next ensureTransaction begins a fresh one. When this
   * branch is skipped, selectedTitle is not updated.
   */
  private void commitTransaction(String title) {
    if (transaction != null && !transaction.isEmpty()) {
      transaction.commit();
      selectedTitle = title;
      transaction = null;
    }
  }

  /**
   * The key is whatever setCurrentTab passes, which is a tab title. Falls back to creating a
   * new fragment when fragmentManager has none for it.
   */
  private Fragment findFragment(String tag) {
    Fragment fragment = fragmentManager.findFragmentByTag(tag);
    if (fragment == null) fragment = BaseReaderFragment.createFragment(tag);
    return fragment;
  }

  /**
   * Same "data" file and "mac" key that loadMac reads; both must change together. apply() writes
   * asynchronously.
   */
  private void saveMac(String address) {
    SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
    SharedPreferences.Editor editor = sp.edit();
    editor.putString("mac", address);
    editor.apply();
  }

  private void selectTitle(String title) {
    setCurrentTab(title);
    panel.selectIdentify();
  }

  /**
   * Begins a transaction only when none is open, and sets its fade transition once.
   */
  private void ensureTransaction() {
    if (transaction == null) {
      transaction = fragmentManager.beginTransaction();
      transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
    }
  }

  /**
   * Returns "" when nothing was saved; the connect-last button treats empty as no device.
   */
  private String loadMac() {
    SharedPreferences sp = getSharedPreferences("data", MODE_PRIVATE);
    return sp.getString("mac", "");
  }

  /**
   * If connecting throws, the message is shown and the activity finishes. Every session found is
   * added to the device dialog, so deviceDialog must exist before this runs.
   */
  private void initReader() {
    try {
      this.readerScanner = Connector.connectWithListener(
        this,
        new SessionListener.SessionCallback() {
          @Override
          public void onSession(final Session session) {
            deviceDialog.addDevice(session);
          }
        });
    } catch (Exception e) {
      showToast(e.getMessage());
      finish();
    }
    broadcaster = LocalBroadcastManager.getInstance(this);
  }

  /**
   * The runtime request applies only on API 23 and up; request code 1 is matched in
   * onRequestPermissionsResult.
   */
  private void checkLocationPermission() {
    if (Build.VERSION.SDK_INT >= 23 && android.support.v4.content.ContextCompat.checkSelfPermission(this, "android.permission.ACCESS_COARSE_LOCATION") != 0) {
      requestPermissions(new String[]{"android.permission.ACCESS_COARSE_LOCATION"}, 1);
    }
  }

  /**
   * Refreshes the list, starts the listener, then begins polling the dialog after 500 ms; stopScan
   * undoes the last two.
   */
  private void startScan() {
    deviceDialog.refresh();
    readerScanner.startScan();
    handler.postDelayed(pollRunnable, 500L);
  }

  private void initViews() {
    this.actionBar = getSupportActionBar();
    if (this.actionBar != null) {
      this.actionBar.setHomeAsUpIndicator(R.mipmap.set_64);

      LayoutInflater inflater = getLayoutInflater();
      View actionbarView = inflater.inflate(R.layout.actionbar_background, null);

      TextView textView = actionbarView.findViewById(R.id.text_actionbar_title);
      textView.setTextSize(20);
      textView.setText(AppConfig.identifyFlag);

      android.support.v7.app.ActionBar.LayoutParams layoutParams =
        new android.support.v7.app.ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
      this.actionBar.setCustomView(actionbarView, layoutParams);

      this.actionBar.setDisplayShowCustomEnabled(true);
      this.actionBar.setDisplayShowTitleEnabled(false);
      this.actionBar.setElevation(0.0F);
    }
    detectLayout = findViewById(R.id.layout_detect_ble);
    detectLayout.setOnClickListener(new ScanClickListener());
    fragmentContent = findViewById(R.id.fragment_content_ble);
    panel = findViewById(R.id.bottom_layout_ble);
    if (panel != null) {
      panel.refreshItems();
      panel.setmBottomCallback(this);

    }

    // Must be assigned before selectTitle, because setCurrentTab calls fragmentManager.beginTransaction().
    this.fragmentManager = this.getSupportFragmentManager();
    this.selectTitle(AppConfig.identifyFlag);
    deviceDialog = new BleDeviceDialog(this);
    deviceDialog.setOnDeviceSelectListener(new BleDeviceDialog.OnDeviceSelectListener() {
      @Override
      public void onSelect(Session session) {
        ((UHFApplication) getApplication()).setHelper(session);
        // The chosen session is stored on the application before connectReader runs. The detect
        // layout's click listener is removed here and reattached by enableControls and
        // disableControls.
        stopScan();
        connectReader();
        deviceDialog.dismiss();
        detectLayout.setOnClickListener(null);

      }
    });
    deviceDialog.setOnRefreshListener(new BleDeviceDialog.OnRefreshListener() {
      @Override
      public void onRefresh() {
        stopScan();
        startScan();
      }
    });
    deviceDialog.setOnCancelListener(new BleDeviceDialog.OnCancelListener() {
      @Override
      public void onCancel() {
        stopScan();
        deviceDialog.dismiss();
      }
    });
    connectLastButton = findViewById(R.id.btn_connect_last);
    connectLastButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // An empty saved address shows a toast; connection errors are caught and shown instead of
        // propagating.
        String lastMac = loadMac();
        if (TextUtils.isEmpty(lastMac)) {
          showToast(getResources().getString(R.string.toast_no_device));
        } else {
          try {
            Session session = Connector.connect(BUMainActivity.this, lastMac);
            ((UHFApplication) getApplication()).setHelper(session);
            connectReader();
          } catch (Exception e) {
            Toast.makeText(
              BUMainActivity.this,
              getResources().getString(R.string.toast_err_connect_failed),
              Toast.LENGTH_SHORT).show();
            e.printStackTrace();
          }
        }
      }
    });
  }

  private void stopScan() {
    readerScanner.stopScan();
    handler.removeCallbacks(pollRunnable);
  }

  @Override
  public void onTabSelected(int index) {
    // Indices outside 1–4 leave the title empty, and "" is still passed to setCurrentTab.
    String title = "";
    switch (index) {
      case 1:
        title = AppConfig.identifyFlag;
        break;
      case 2:
        title = AppConfig.demonstrationFlag;
        break;
      case 3:
        title = AppConfig.encodeFlag;
        break;
      case 4:

        title = AppConfig.readWriteFlag;
        break;
      default:
        break;
    }
    setCurrentTab(title);
    LayoutInflater inflater = getLayoutInflater();
    View actionbarView = inflater.inflate(R.layout.actionbar_background, null);

    TextView textView = actionbarView.findViewById(R.id.text_actionbar_title);
    textView.setText(title);
    textView.setTextSize(20);

    android.support.v7.app.ActionBar.LayoutParams layoutParams = new android.support.v7.app.ActionBar.LayoutParams(
      ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
    // The action bar is fetched again on every tab change; the custom title is skipped when there
    // is none.
    actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setCustomView(actionbarView, layoutParams);
    }

  }

  /**
   * 设置当前功能设备 如果设备已选 不会处理
   */
  public void setCurrentTab(String title) {
    // The transaction is replaced on every call, even when the title is unchanged. Order: detach the
    // old title's fragment, attach the new one, then commitTransaction records the title. That recorded
    // title drives the early return.
    transaction = fragmentManager.beginTransaction();
    if (TextUtils.equals(title, selectedTitle)) return;
    if (!selectedTitle.isEmpty() && selectedTitle != null) {
      hideFragment(findFragment(selectedTitle));
    }
    showFragment(R.id.fragment_content_ble, findFragment(title), title);
    commitTransaction(title);
  }

  @Override
  protected void onTriggerPressed() {
    // Receivers must match this action string and the BtnStatus extra; BtnRelease is sent on the
    // key release.
    Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.btn_event");
    intent.putExtra("BtnStatus", "BtnPress");
    broadcaster.sendBroadcast(intent);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main_bu01);
    // initViews runs before initReader, which needs deviceDialog and the views.
    initViews();
    checkLocationPermission();
    initReader();
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.ble_reader, menu);
    MenuItem connectMenuItem = menu.findItem(R.id.connect);
    if (reader != null) {
      if (reader.isConnecting())
        connectMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
      else
        connectMenuItem.setActionView(null);

      connectMenuItem.setTitle(
        getString(reader.isConnected() ? R.string.disconnect : R.string.connect)
      );
    }
    // Returning false hides the menu while no reader is held. The spinner follows isConnecting; the
    // title follows isConnected.
    return reader != null;
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (readerScanner != null) {
      stopScan();
    }
    if (reader != null && reader.isConnected()) {
      reader.disconnect();
    }
    ((UHFApplication)getApplication()).setHelper(null);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.connect:
        // The item title set in onCreateOptionsMenu is the state that decides connect or
        // disconnect.
        if (item.getTitle().equals(getString(R.string.connect)))
          connectReader();
        else {
          disconnectReader();
        }
        break;
      case android.R.id.home:
        // Settings open only with a connected helper; in every other case the reconnect toast is shown.
        reader = ((UHFApplication) getApplication()).getHelper();
        if (reader != null) {
          if (reader.isConnected()) {
            BUSettingActivity.start(this);
            return true;
          }
        }
        showToast(AppConfig.getString(R.string.toast_err_reconnect));
        break;
    }
    return true;
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch (requestCode) {
      case 1:
        // An empty result, as when the request is interrupted, shows this generic message. A
        // denial shows the BLE permission text. Either way the activity finishes.
        String msg = "未知错误";
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            return;
          } else {
            msg = AppConfig.getString(R.string.toast_permission_ble);
          }
        }
        showToast(msg);
        finish();
    }
  }

  @Override
  protected void onTriggerReleased() {
    Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.btn_event");
    intent.putExtra("BtnStatus", "BtnRelease");
    broadcaster.sendBroadcast(intent);
  }

  @Override
  protected void enableControls() {
    super.enableControls();

    // Reattaches the detect listener removed on selection. It saves the address for "connect
    // last", maps the key to button events and announces the connection.
    showToast(AppConfig.getString(R.string.toast_ble_connect));
    detectLayout.setOnClickListener(new ScanClickListener());
    detectLayout.setVisibility(View.GONE);
    fragmentContent.setVisibility(View.VISIBLE);
    if (reader != null) {
      saveMac(reader.getAddress());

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
      Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.ble_connection_event");
      intent.putExtra("BleStatus", "BleConnected");
      broadcaster.sendBroadcast(intent);
    }
  }

  @Override
  protected void disableControls() {
    super.disableControls();
    // Shows the detect layout again, detaches the key listener and announces the disconnection when
    // a reader is held.
    detectLayout.setOnClickListener(new ScanClickListener());
    detectLayout.setVisibility(View.VISIBLE);
    fragmentContent.setVisibility(View.GONE);
    if (reader != null) {
      reader.setKeyListener(null);
      Intent intent = new Intent("com.talnolix.xiaojingling.easyuhf.ble_connection_event");
      intent.putExtra("BleStatus", "BleDisconnected");
      broadcaster.sendBroadcast(intent);
    }
  }

  /**
   * Opens the dialog first, then starts scanning into it.
   */
  private class ScanClickListener implements View.OnClickListener {
    @Override
    public void onClick(View view) {
      deviceDialog.show();
      startScan();
    }
  }
}
