/*
 * Blinks a view by fading it from opaque to transparent over the given milliseconds; a repeat
 * count of 1 runs the fade twice, so the blink lasts two durations.
 */
package app.util;

import android.view.View;
import android.view.animation.AlphaAnimation;

public class ViewBlinker {
    public static void blink(View view, int duration) {
        AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
        alphaAnimation.setDuration(duration);
        alphaAnimation.setRepeatCount(1);
        view.setAnimation(alphaAnimation);
        alphaAnimation.start();
    }
}
