/*
 * Title bar with a centered title, a settings button and a status icon whose meaning depends on
 * the hosting activity. The constructor sets pageMode from the context's exact class: 1 for
 * MainActivity, where the icon shows battery level, 2 for BleMainActivity, where it shows a
 * connected or disconnected mark, and 0 otherwise. Views are found in onFinishInflate, so the
 * public methods that touch them need inflation to have finished. The settings button opens the
 * matching settings screen only while that activity's static connected flag is set, and otherwise
 * shows a toast.
 */
package com.talnolix.xiaojingling.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppConfig;

import com.talnolix.bh04.easyhf.BleMainActivity;
import com.talnolix.bh04.easyhf.BleSettingActivity;
import com.talnolix.xiaojingling.easyuhf.MainActivity;
import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.easyuhf.SettingActivity;
import com.talnolix.xiaojingling.easyuhf.UHFApplication;

public class HeadControlPanel extends RelativeLayout implements View.OnClickListener {
	/* 中间的标题 */
	private TextView titleView = null;
	private ImageView setButton = null;  // 点击后可以跳转至指定页面
	private ImageView stateImage = null;
	/* 背景 */
	private int backgroundColor = AppConfig.backgroundColor;
	/**
	 * Stays 0 for any other host; a subclass or wrapped context also gives 0 because equals
	 * compares exact classes.
	 */
	private int pageMode = 0;

	public HeadControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (context.getClass().equals(MainActivity.class))
			pageMode = 1;
		else if (context.getClass().equals(BleMainActivity.class))
			pageMode = 2;
		else
			return;
	}

	/**
	 * @param status 电量字符串, 如"99%";
	 * status:
	 * 	> HeadControlPanel.refreshBatteryIcon调用, 用于刷新主界面;
 	 */
	private void updateBatteryIcon(String status) {
		// Empty input, "N/A", text that fails to parse and values outside 0 to 100 all clear the
		// icon with resource 0.
		if (TextUtils.isEmpty(status)){
			stateImage.setImageResource(0);
			return;
		}
		if (TextUtils.equals(status, "N/A")) {
			stateImage.setImageResource(0);
			return;
		}
		// Drops the final character, the percent sign in inputs like "85%", so "07%" parses as 7.
		String str = status.substring(0, status.length() - 1);
		try {
			int battery = Integer.parseInt(str);
			// Maps 0-10 to battery_0, 11-30 to battery_25, 31-65 to battery_50, 66-85 to
			// battery_75 and 86-100 to battery_100; 30 picks battery_25 and 31 picks battery_50.
			if(battery>=0 && battery<=10){
				stateImage.setImageResource(R.mipmap.battery_0);
			}else if(battery>10 && battery<=30){
				stateImage.setImageResource(R.mipmap.battery_25);
			}else if(battery>30 && battery<=65){
				stateImage.setImageResource(R.mipmap.battery_50);
			}else if(battery>65 && battery<=85){
				stateImage.setImageResource(R.mipmap.battery_75);
			}else if(battery>85 && battery<=100){
				stateImage.setImageResource(R.mipmap.battery_100);
			}else {
				stateImage.setImageResource(0);
			}
		} catch (NumberFormatException e) {
			stateImage.setImageResource(0);
		}
	}

	/**
	 *
	 * @param isConnected 是否连接
	 * 职责：刷新"已连接(蓝)/未连接(红)"图标
	 */
	private void updateConnectIcon(boolean isConnected) {
		if (isConnected)
			stateImage.setImageResource(R.mipmap.check_blue);
		else
			stateImage.setImageResource(R.mipmap.wrong_red);
	}

	/**
	 * 获取透明度渐变动画
	 */
	private Animation getAlphaAnimation() {
		// 设置渐变透明度动画效果
		Animation alphaAnimation = new AlphaAnimation(1.0f, 0.0f);
		alphaAnimation.setInterpolator(new LinearInterpolator()); // 匀速
		alphaAnimation.setDuration(1000); // 时间
		// INFINITE with REVERSE fades the view out and back in, one second each way, until the
		// animation is cleared.
		alphaAnimation.setRepeatCount(Animation.INFINITE); // 设置重复
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {

			}
		});
		return alphaAnimation;
	}

	private RotateAnimation getRotateAnimation() {
		// Rotates about the view's center, 0.5 of its own width and height, through 359 degrees
		// every two seconds.
		RotateAnimation animation = new RotateAnimation(0f, 359f, Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		animation.setDuration(2000);// 设置动画持续时间
		animation.setRepeatCount(Animation.INFINITE);
		animation.setInterpolator(new LinearInterpolator()); // 匀速
		return animation;
	}


	public void refreshBatteryIcon(){
		// Only the MainActivity host shows battery; while disconnected the empty string makes
		// updateBatteryIcon clear the icon.
		if(pageMode==1){
			String batteryStatus = "";
			if (MainActivity.connected) {
				batteryStatus = MainActivity.getBatteryLevel();
			}
			updateBatteryIcon(batteryStatus);
		}
	}

	/**
	 * 设备加载时显示的样式
	 */
	public void showLoading() {
		// The spin runs until hideLoading, which stops it but leaves the load image for the next
		// setStatus or refresh to replace.
		stateImage.setImageResource(R.mipmap.load);
		RotateAnimation rotateAnimation = getRotateAnimation();
		stateImage.startAnimation(rotateAnimation);
	}

	/**
	 * 设备加载完成后去除动画
	 */
	public void hideLoading() {
		stateImage.clearAnimation();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.set_button) {
			if(pageMode == 1){
				if (MainActivity.connected) {
					SettingActivity.start(v.getContext());
				} else {
					Toast.makeText(UHFApplication.getAppContext(), AppConfig.getString(R.string.toast_plugin_UHF),
							Toast.LENGTH_SHORT).show();
				}
			}else if(pageMode== 2){
                if (BleMainActivity.connected){
                    BleSettingActivity.startBleSettingActivity(v.getContext());
				}else {
					Toast.makeText(UHFApplication.getAppContext(), AppConfig.getString(R.string.toast_connect_ble),
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		titleView = (TextView) findViewById(R.id.title_middle);
		setButton = (ImageView) findViewById(R.id.set_button);
		setButton.setOnClickListener(this);
		stateImage = (ImageView) findViewById(R.id.state_image);
		setBackgroundColor(backgroundColor);
	}


	public void setMiddleTitle(String middleTitle) {
		titleView.setText(middleTitle);
		titleView.setTextSize(20);
	}

	/**
	 * Any status other than "connect" shows the red mark in every mode; "connect" with pageMode 0
	 * leaves the icon unchanged.
	 */
	public void setStatus(String status) {
		if (TextUtils.equals(status, "connect")) {
            if(pageMode == 1){
                updateBatteryIcon(MainActivity.getBatteryLevel());
            }else if(pageMode == 2){
                updateConnectIcon(true);
            }
        } else {
			stateImage.setImageResource(R.mipmap.wrong_red);
		}
	}
}
