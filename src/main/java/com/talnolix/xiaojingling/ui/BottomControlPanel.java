/*
 * Bottom tab bar of four ImageText buttons that keeps one tab highlighted and reports the chosen
 * tab to a BottomCallback. After inflation the buttons are kept in items in identify, demonstrate,
 * encode, read-write order, and only the first layout pass spreads them by setting left margins.
 * Each click resets every button to its normal image, text and listener, then marks the clicked
 * one and passes its index 1 to 4, or -1 for an unknown view, to the callback.
 */
package com.talnolix.xiaojingling.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;

import java.util.ArrayList;
import java.util.List;

public class BottomControlPanel extends RelativeLayout implements View.OnClickListener {

	/**
	 * Lets layoutItems run on the first onLayout only; setLayoutParams requests another layout,
	 * which would otherwise recompute the spacing each pass.
	 */
	private boolean needsLayout = true;

	private ImageText identifyButton = null;
	private ImageText demonstrateButton = null;
	private ImageText encodeButton = null;
	private ImageText readwriteButton = null;
	private BottomCallback callback = null;

	private List<ImageText> items = new ArrayList<ImageText>();

	private int backgroundColor = AppConfig.backgroundColor;

	public BottomControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * 布局, 水平居中分布 ;
	 */
	private void layoutItems(int l, int t, int r, int b) {
		int cc = getChildCount();
		if (cc == 0) {
			return;
		}

		final int paddingLeft = getPaddingLeft();
		final int paddingRight = getPaddingRight();

		int width = r - l;
		
		// Widths are read after super.onLayout has placed the children, so they are the sizes from
		// the current pass.
		int childWidthSum = 0;
		for (int i = 0; i < cc; i++) {
			View c = getChildAt(i);
			childWidthSum += c.getWidth();
		}
		int space = width - childWidthSum - paddingLeft - paddingRight;
		
	    // Free width is split into cc - 1 gaps; a 1080-wide panel with no padding and four
	    // 180-wide children leaves 360, so each gap is 120.
	    int leftMargin = space/(cc -1);
	    
	    // Only items 1 and 2 receive the gap as a left margin; items 0 and 3 keep the margins they
	    // already have.
	    LayoutParams params1 = (LayoutParams) items.get(1).getLayoutParams();
	    params1.leftMargin = leftMargin;  
	    items.get(1).setLayoutParams(params1);
	    
	    /** 如何控制子view移到右边界呢？ */
	    LayoutParams params2 = (LayoutParams) items.get(2).getLayoutParams();
	    params2.leftMargin = (leftMargin);
	    items.get(2).setLayoutParams(params2);
	}
	

	/**
	 * 重新绑定点击事件
	 */
	private void bindClickListeners() {
		int cc = getChildCount();
		for (int i = 0; i < cc; i++) {
			View c = getChildAt(i);
			if (c != null) {
				c.setOnClickListener(this);
			}
		}
	}

	/**
	 * 设置选定状态
	 * 
	 */
	public void selectIdentify() {
		if (identifyButton != null)
			identifyButton.setChecked(1);
	}
	
	/**
	 * 清除选定状态/重置点击事件
	 */
	public void refreshItems() {
		// Restores the unselected images and labels; setText also resets the text color, undoing
		// the selected color left by setChecked.
		if (identifyButton != null) {
			identifyButton.setImage(R.mipmap.identify);
			identifyButton.setText(AppConfig.identifyFlag);
		}
		if (demonstrateButton != null) {
			demonstrateButton.setImage(R.mipmap.demonstrate);
			demonstrateButton.setText(AppConfig.demonstrationFlag);
		}
		if (encodeButton != null) {
			encodeButton.setImage(R.mipmap.encode);
			encodeButton.setText(AppConfig.encodeFlag);
		}
		if (readwriteButton != null) {
			readwriteButton.setImage(R.mipmap.readwrite);
			readwriteButton.setText(AppConfig.readWriteFlag);
		}
		// 重新绑定鼠标点击
		bindClickListeners();
	}

	@Override
	public void onClick(View v) {
		int flag = -1;
		// 首先恢复各个按钮到原始状态
		// 修改当下点击按钮为选中状态
		refreshItems();
		// The flag serves both as the index sent to the callback and as the image choice in
		// ImageText.setChecked, so the two numberings must stay aligned.
		switch (v.getId()) {
			case R.id.bottom_identify:
				flag = 1;
				identifyButton.setChecked(flag);
				break;
			case R.id.bottom_demonstrate:
				flag = 2;
				demonstrateButton.setChecked(flag);
				break;
			case R.id.bottom_encode:
				flag = 3;
				encodeButton.setChecked(flag);
				break;
			case R.id.bottom_readwrite:
				flag = 4;
				readwriteButton.setChecked(flag);
				break;
			default:
				break;
		}
		if (callback != null) {
			callback.onTabSelected(flag);
		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		identifyButton = (ImageText) findViewById(R.id.bottom_identify);
		demonstrateButton = (ImageText) findViewById(R.id.bottom_demonstrate);
		encodeButton = (ImageText) findViewById(R.id.bottom_encode);
		readwriteButton = (ImageText) findViewById(R.id.bottom_readwrite);
		setBackgroundColor(backgroundColor);

		// This order fixes the indices layoutItems relies on: index 1 is demonstrate and index 2
		// is encode.
		items.add(identifyButton);
		items.add(demonstrateButton);
		items.add(encodeButton);
		items.add(readwriteButton);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		if (needsLayout) {
			layoutItems(left, top, right, bottom);
			needsLayout = false;
		}
	}

	/**
	 * Callback for the tab item bar.
	 * 
	 */
	public static interface BottomCallback {
		public void onTabSelected(int index);
	}

	public void setmBottomCallback(BottomCallback mBottomCallback) {
		this.callback = mBottomCallback;
	}

}
