/*
 * Builds a dialog whose window size is set once in the constructor from the activity's pixel
 * screen size, the builder's flags and its margins. DialogBuilder collects the settings, and build
 * passes the builder to the private constructor. The dialog keeps the builder so that show and
 * dismiss can first check that the owning activity is not finishing.
 */
package com.talnolix.bu01.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talnolix.xiaojingling.easyuhf.R;

public class SizedDialog extends Dialog {

    private DialogBuilder builder;

    public static ScreenSize screenSizeOf(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        int height = metrics.heightPixels;
        return new ScreenSize(width, height);
    }

    private SizedDialog(DialogBuilder builder) {
        // The theme defaults to R.style.MyDialog unless the builder changes themeRes.
        super(builder.context, builder.themeRes);
        this.builder = builder;
        Window window = this.getWindow();
        window.setGravity(builder.gravity);
        // Zero means no animation was set, so the window keeps its default.
        if (builder.animationRes != 0) {
            window.setWindowAnimations(builder.animationRes);
        }
        WindowManager.LayoutParams params = window.getAttributes();
        View decorView = window.getDecorView();
        // Sets the decor view's padding to zero on all four sides before the size is applied.
        decorView.setPadding(0, 0, 0, 0);
        // The context must be an Activity; any other context makes this cast throw
        // ClassCastException.
        ScreenSize screenSize = screenSizeOf((Activity) builder.context);
        // Full height subtracts the top and bottom margins, so 1920 becomes 1800 with the 60 px
        // defaults; otherwise a height of 0 means wrap content.
        params.height = builder.fullHeight ? screenSize.getHeight() - (builder.margins != null ? builder.margins[1] + builder.margins[3] : 0) :
                builder.heightPx == 0 ? WindowManager.LayoutParams.WRAP_CONTENT : builder.heightPx;
        // Full width subtracts the left and right margins; otherwise a width of 0 gives half the
        // screen, such as 540 px on a 1080 px screen.
        params.width = builder.fullWidth ? screenSize.getWidth() - (builder.margins != null ? builder.margins[0] + builder.margins[2] : 0) :
                builder.widthPx == 0 ? (int) (screenSize.getWidth() * 0.5) : builder.widthPx;
        window.setAttributes(params);
        this.onWindowAttributesChanged(params);
        if (null != builder.contentView) {
            setContentView(builder.contentView);
        }
        this.setCanceledOnTouchOutside(true);
    }

    @Override
    public void dismiss() {
        // Only dismiss while the owning activity is still alive
        if (builder != null && builder.context != null
                && builder.context instanceof Activity && !((Activity) builder.context).isFinishing()) {
            super.dismiss();
        }
    }

    @Override
    public void show() {
        // Same guard as dismiss: with a context that is not an Activity, or an activity that is
        // finishing, show silently does nothing.
        if (builder != null && builder.context != null
                && builder.context instanceof Activity && !((Activity) builder.context).isFinishing()) {
            super.show();
        }
    }

    public static class ScreenSize {
        private int width;
        private int height;

        public ScreenSize(int width, int height) {
            this.width = width;
            this.height = height;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }
    }

    public static class DialogBuilder {
        private Context context;
        private View contentView;
        private boolean fullWidth;
        private int widthPx;
        private boolean fullHeight;
        private int heightPx;
        private int[] margins; // left, top, right, bottom
        private int gravity = Gravity.CENTER;
        private int themeRes = R.style.MyDialog;
        private int animationRes;

        public DialogBuilder(Context context) {
            this.context = context;
            // Margins are pixels taken straight off the pixel screen size, and they apply only in
            // the full-width and full-height branches.
            margins = new int[4];
            margins[0] = 60;
            margins[1] = 60;
            margins[2] = 60;
            margins[3] = 60;
        }

        public DialogBuilder setView(View view) {
            this.contentView = view;
            return this;
        }

        public DialogBuilder setFullWidth(boolean fullWidth) {
            this.fullWidth = fullWidth;
            return this;
        }

        public SizedDialog build() {
            return new SizedDialog(this);
        }
    }

}
