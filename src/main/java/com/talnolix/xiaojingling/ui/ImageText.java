/*
 * Compound tab button holding an image and a label inflated from image_text, used by
 * BottomControlPanel. It takes all touches so the whole view is one click target. setChecked
 * applies the selected color and a selected image picked by tab number, while setImage and setText
 * restore the normal image, its 64-pixel size and the normal text color.
 */
package com.talnolix.xiaojingling.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.talnolix.xiaojingling.easyuhf.R;

/**
 * 包括图片和文字的View, 用在这里给底部控制面板使用;
 *
 */
public class ImageText extends LinearLayout {

	private Context context = null;

	private ImageView imageView = null;
	private TextView textView = null;

	/**
	 * 选中时文字颜色
	 */
	private int selectedColor = Color.rgb(86, 119, 252);

	/**
	 * 文字未选择颜色
	 */
	private int textColor = Color.rgb(16, 16, 16);

	public ImageText(Context context) {
		super(context);
		this.context = context;
	}

	/**
	 * Only this constructor inflates the layout; with the one-argument constructor both views stay
	 * null, so the setters do nothing.
	 */
	public ImageText(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		/* 加载布局 */
		inflater.inflate(R.layout.image_text, this, true);
		imageView = (ImageView) findViewById(R.id.image_text_image);
		textView = (TextView) findViewById(R.id.image_text_text);
	}

	private void setImageSize(int w, int h) {
		if (imageView != null) {
			ViewGroup.LayoutParams ps = imageView.getLayoutParams();
			ps.width = w;
			ps.height = h;
			imageView.setLayoutParams(ps);
		}
	}


	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Returning true keeps touches from reaching the inner image and text, so clicks reach the
		// listener set on this view.
		return true;
	}

    /**
	 * 用于实现选中按钮的选中效果;
     * @param flag
     */
	public void setChecked(int flag) {
		// 添加文字的颜色变化 ;
		if (textView != null) {
			textView.setTextColor(selectedColor);
		}
		// A flag outside 1 to 4 leaves id at -1, which is passed to setImageResource as it is.
		int id = -1;
		switch (flag) {
			case 1:
				id = R.mipmap.identify_selected;
				break;
			case 2:
				id = R.mipmap.demonstrate_selected;
				break;
			case 3:
				id = R.mipmap.encode_selected;
				break;
			case 4:
				id = R.mipmap.readwrite_selected;
				break;
		}
		// 改变背景颜色或者改变 ImageView 的图
		if (imageView != null)
			imageView.setImageResource(id);
	}

	public void setImage(int resId) {
		if (imageView != null) {
			imageView.setImageResource(resId);
			setImageSize(64, 64);
		}
	}

	public void setText(String str) {
		if (textView != null) {
			textView.setText(str);
			textView.setTextColor(textColor);
		}
	}

}
