/*
 * Base activity for reader screens, sharing one Session obtained from the application object. Each
 * instance registers with ActivityRegistry in onCreate and unregisters in onDestroy, so connection
 * events can refresh menus and pause or resume every live screen. The options menu shows a connect
 * item whose spinner and title follow the session state; choosing it connects or disconnects.
 * While an activity is resumed, the reader's trigger key is forwarded to onTriggerPressed and
 * onTriggerReleased. Subclasses override those hooks and enableControls/disableControls.
 */
package com.talnolix.bu01.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.comm.Session;

import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

public class BUBaseActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * Null when the application has no helper; each method here that calls into it checks for null
	 * first.
	 */
	protected Session reader;

	/**
	 * Uses a centered custom view when a support action bar exists, and otherwise falls back to
	 * the plain window title.
	 */
	protected void setActionBarTitle(String title) {
		ActionBar ab = getSupportActionBar();
		if (null != ab) {
			LayoutInflater inflater = this.getLayoutInflater();
			// Inflated with no parent, so the layout params are supplied explicitly when the view
			// is set on the bar.
			View v = inflater.inflate(R.layout.actionbar_background, null);
			TextView textView = (TextView) v.findViewById(R.id.text_actionbar_title);
			textView.setTextSize(20);
			textView.setText(title);
			ActionBar.LayoutParams l = new ActionBar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			ab.setCustomView(v, l);
			ab.setDisplayShowCustomEnabled(true);
			ab.setDisplayShowTitleEnabled(false);
			ab.setElevation(0.0f);
		} else {
			setTitle(title);
		}
	}

	@Override
	public void onClick(View v) {
	}

	protected void showToast(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
	}

	protected void connectReader() {
		// Refreshing here lets the connect item show the spinner as soon as isConnecting is true.
		// Each state callback refreshes again.
		ActivityRegistry.refreshOptionsMenus();
		// Read again from the application rather than relying on the value stored in onCreate.
		reader = ((UHFApplication) getApplication()).getHelper();
		if (null != reader) {
			reader.connect(this, new Session.StateHandler() {

				@Override
				public void onLinkReady() {
					// Once the link is up, menus switch to the disconnect title and every
					// registered activity is resumed.
					ActivityRegistry.refreshOptionsMenus();
					ActivityRegistry.resumeAll();
				}

				@Override
				public void onLinkLost() {
					ActivityRegistry.refreshOptionsMenus();
					// Every registered activity is paused here and resumed in onLinkReady. The toast is
					// skipped when this activity is already finishing.
					ActivityRegistry.pauseAll();
					if (!isFinishing()) {
						Toast.makeText(BUBaseActivity.this, getResources().getString(R.string.toast_err_disconnect), Toast.LENGTH_SHORT).show();
					}
				}
			});
		}
	}

	protected void disconnectReader() {
		if (null != reader) {
			reader.disconnect();
		}
	}

	protected void onTriggerPressed() {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		reader = ((UHFApplication) getApplication()).getHelper();
		ActionBar actionBar = getSupportActionBar();
		if (null != actionBar)
			actionBar.setDisplayHomeAsUpEnabled(true);
		ActivityRegistry.register(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no reader no menu is inflated, but true is still returned so the menu is displayed.
		if (null != reader) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.ble_reader, menu);
			MenuItem menuItem = menu.findItem(R.id.connect);
			// The spinner shows while connecting. The title follows isConnected, and
			// onOptionsItemSelected chooses between connecting and disconnecting by comparing this
			// title.
			if (reader.isConnecting()) {
				menuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			} else {
				menuItem.setActionView(null);
			}
			menuItem.setTitle(getString(reader.isConnected() ? R.string.disconnect : R.string.connect));
		}
		return true;
	}

  @Override
	protected void onDestroy() {
		super.onDestroy();
		ActivityRegistry.unregister(this);
	}

  @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.connect:
			// Compares against the localized title set in onCreateOptionsMenu, so the action
			// follows isConnected as of the last menu refresh.
			if (item.getTitle().equals(getString(R.string.connect))) {
				connectReader();
			} else {
				disconnectReader();
			}
			break;
		case android.R.id.home:
			finish();
			break;
		default:
			break;
		}

		// The superclass result is returned for every item, including ones handled above.
		return super.onOptionsItemSelected(item);
	}

  @Override
	protected void onPause() {
		super.onPause();
		if (null != reader) {
			// A null listener detaches the trigger, so a paused screen receives no key events.
			reader.setKeyListener(null);
		}
	}

  @Override
	protected void onResume() {
		super.onResume();
		if (null != reader) {
			// Set here and cleared in onPause, so the trigger hooks are only
			// registered while this activity is resumed.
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
	}

	/**
	 * Hook for trigger release; empty here.
	 */
	protected void onTriggerReleased() {
	}

	/**
	 * Hooks that subclasses override to toggle their own controls; empty here.
	 */
	protected void enableControls() {
	}
  protected void disableControls() {}
}
