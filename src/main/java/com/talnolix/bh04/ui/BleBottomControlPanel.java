/*
 * Bottom bar of three ImageText items that are looked up once inflation finishes and kept in a
 * list in a fixed order. Clicking a child resets all three items to their default image and text,
 * then marks the clicked one with a number. That same number (1, 2 or 4, or -1 for any other id)
 * goes to the optional callback. Click listeners are attached only inside resetItems, so
 * resetItems must run once before any click arrives. The spacing between items is set once, on the
 * first layout pass.
 */
package com.talnolix.bh04.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import app.util.AppConfig;

import com.talnolix.xiaojingling.easyuhf.R;
import com.talnolix.xiaojingling.ui.ImageText;

import java.util.ArrayList;
import java.util.List;

public class BleBottomControlPanel extends RelativeLayout implements View.OnClickListener{
	private ImageText identifyItem = null;
	private ImageText demonstrateItem = null;
	private ImageText readWriteItem = null;

	private int backgroundColor = AppConfig.backgroundColor;
	private BleBottomCallback callback = null;
	
	/**
	 * Filled in onFinishInflate in the order identify, demonstrate, read/write, so index 1 used by
	 * adjustSpacing is the demonstrate item.
	 */
	private List<ImageText> items = new ArrayList<ImageText>();
	/**
	 * Cleared after the first onLayout, so later size changes keep the margin computed on the
	 * first pass.
	 */
	private boolean firstLayout = true;

	public BleBottomControlPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Spreads the free width between the items by setting the left margin of the middle one.
	private void adjustSpacing(int l, int t, int r, int b) {
		// Example: 1080 px wide, three children of 300 px and 20 px padding on each side leave
		// 1080 - 900 - 40 = 140 px, split over 2 gaps into 70 px.
		int count = this.getChildCount();
		if(count == 0) {return;}
		int paddingLeft = this.getPaddingLeft();
		int paddingRight = this.getPaddingRight();
		int thisWidth = r - l;
		int allWidth = 0;
		for(int i = 0; i < count; i++) {
			int width = this.getChildAt(i).getWidth();
			allWidth += width;
		}
		int spacingCount = count - 1;
		int allSpaceWidth = thisWidth - allWidth - paddingLeft - paddingRight;
		// Integer division drops the remainder, so 141 px over 2 gaps also gives 70.
		int spacing = allSpaceWidth / spacingCount;
		ImageText button = items.get(1);
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) button.getLayoutParams();
		lp.leftMargin = spacing;
		button.setLayoutParams(lp);
	}

	/**
	 * Every direct child gets this panel as its listener, not just the three known items.
	 */
	private void bindClickListeners() {
    int count = this.getChildCount();
    for(int i = 0; i < count; i++) {
      View item = this.getChildAt(i);
      if(item != null)
        item.setOnClickListener(this);
		}
	}

	public  void selectIdentify() {
	  if(identifyItem != null) {
	    identifyItem.setChecked(1);
	  }
  }
	
	public void resetItems() {
		if(identifyItem != null) {
		  identifyItem.setImage(R.mipmap.identify);
		  identifyItem.setText(AppConfig.identifyBleFlag);
    }

		if(demonstrateItem != null) {
		  demonstrateItem.setImage(R.mipmap.demonstrate);
		  demonstrateItem.setText(AppConfig.demonstrationBleFlag);
    }
		if(readWriteItem != null) {
      readWriteItem.setImage(R.mipmap.readwrite);
      readWriteItem.setText(AppConfig.readWriteBleFlag);
    }

    bindClickListeners();
	}

	@Override
	public void onClick(View v) {
	  // Stays -1 when the clicked id is none of the three, and -1 is still reported to the
	  // callback.
	  int index = -1;
		// Resetting first leaves only the clicked item checked; it also rebinds the click
		// listeners.
		resetItems();
		switch(v.getId()) {
      case R.id.bottom_identify:
        identifyItem.setChecked(1);
        index = 1;
        break;
      case R.id.bottom_demonstrate:
        demonstrateItem.setChecked(2);
        index = 2;
        break;
      case R.id.bottom_readwrite:
        readWriteItem.setChecked(4);
        index = 4;
        break;
    }

    if(callback != null)
      callback.onItemSelected(index);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// findViewById gives null for an id missing from the layout; resetItems and selectIdentify
		// skip null items.
		identifyItem = (ImageText) this.findViewById(R.id.bottom_identify);
		demonstrateItem = (ImageText) this.findViewById(R.id.bottom_demonstrate);
		readWriteItem = (ImageText) this.findViewById(R.id.bottom_readwrite);

		this.setBackgroundColor(backgroundColor);

		items.add(identifyItem);
		items.add(demonstrateItem);
    items.add(readWriteItem);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		if(firstLayout) {
			// Runs after super.onLayout, so the child widths read in adjustSpacing come from this
			// pass.
			adjustSpacing(l, t, r, b);
			firstLayout = false;
		}
	}

	public void setBleBottomCallback(BleBottomCallback callback) {
		this.callback = callback;
	}
	
	/**
	 * Receives the same number passed to setChecked on the clicked item.
	 */
	public interface BleBottomCallback {
		void onItemSelected(int index);
	}
}
