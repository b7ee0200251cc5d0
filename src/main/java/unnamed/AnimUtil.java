/*
 * One static helper runs a TranslateAnimation and then turns its end offset into a margin change,
 * so the view stays where the animation left it.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.TranslateAnimation;

/**
 * View animations.
 */
public class AnimUtil {

    /**
     * Slides the view from (fromX, fromY) to (toX, toY), offsets in px from where it is laid out,
     * over ms milliseconds. At the end the view's margins move by (toX, toY) so it stays there,
     * then the listener (may be null) hears onAnimationEnd. A null interpolator keeps the default.
     */
    public static void translate(float fromX, float toX, float fromY, float toY, long ms, final View view,
                                 Interpolator interpolator, final Animation.AnimationListener listener) {
        // A TranslateAnimation only shifts the drawing; the view's layout position is untouched
        // until onAnimationEnd moves the margins.
        TranslateAnimation anim = new TranslateAnimation(fromX, toX, fromY, toY);
        anim.setDuration(ms);
        if (interpolator != null) {
            anim.setInterpolator(interpolator);
        }
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                if (listener != null) {
                    listener.onAnimationStart(animation);
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Only MarginLayoutParams get the offset; with other params the view is drawn back
                // at its laid-out place once the animation ends.
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                if (lp instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) lp;
                    // The casts truncate toward zero, so 10.7 px moves the margin by 10.
                    params.leftMargin += (int) toX;
                    params.topMargin += (int) toY;
                    view.setLayoutParams(params);
                }
                // Detaches the finished animation before the caller's listener runs.
                view.clearAnimation();
                if (listener != null) {
                    listener.onAnimationEnd(animation);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                if (listener != null) {
                    listener.onAnimationRepeat(animation);
                }
            }
        });
        view.startAnimation(anim);
    }
}
