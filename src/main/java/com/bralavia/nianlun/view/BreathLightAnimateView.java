/*
 * Runs a breathing fade on an image, then hands over to a countdown ring. startAnimate begins with
 * a fade-out. The two AlphaAnimation listeners chain fade-out and fade-in and count each finished
 * fade, and after the fiftieth the image hides and the countdown starts. When the countdown ends,
 * this view's animation is cleared and the registered listener is told; clearAnimate restores the
 * image and a zero count.
 */
package com.bralavia.nianlun.view;

import android.animation.Animator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.bralavia.nianlun.R;
import com.bralavia.nianlun.base.BaseView;

public class BreathLightAnimateView extends BaseView {

    private ImageView breathImageView;
    private CountdownProgressView progressView;
    private AlphaAnimation animationFadeIn;
    private AlphaAnimation animationFadeOut;
    /**
     * Counts finished fades since the last reset; fade-outs end on odd counts and fade-ins on even
     * ones, so only a fade-in can reach 50.
     */
    private int animateCount;

    /**
     * Length of each fade in milliseconds, so one breath of out and in lasts 2000 ms.
     */
    private final int BREATH_INTERVAL_TIME = 1000;
    private final int COUNTDOWN_INTERVAL_TIME = 60;
    private Listener listener;

    public BreathLightAnimateView(Context context) {
        super(context);
    }

    public BreathLightAnimateView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setContentView(R.layout.view_breathlight_animate);

        breathImageView = (ImageView) findViewById(R.id.breathImageView);
        progressView = (CountdownProgressView) findViewById(R.id.countdownProgressView);
        progressView.setVisibility(INVISIBLE);
        progressView.addListener(new CountdownProgressView.Listener() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears this view's own animation, not the image's, before telling the listener.
                clearAnimation();
                if (listener != null){
                    listener.onAnimationEnd();
                }
            }
        });

        animationFadeIn = new AlphaAnimation(0.1f, 1.0f);
        animationFadeIn.setDuration(BREATH_INTERVAL_TIME);
        animationFadeOut = new AlphaAnimation(1.0f, 0.1f);
        animationFadeOut.setDuration(BREATH_INTERVAL_TIME);

        animationFadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateCount++;
                // Starting from 0, 25 out-in pairs reach 50, about 50 seconds of breathing at 1000
                // ms per fade, before the countdown takes over.
                if (animateCount == 50) {
                    breathImageView.clearAnimation();
                    breathImageView.setVisibility(INVISIBLE);
                    progressView.setVisibility(VISIBLE);

                    // Passes 60 / 6, which is 10, to the countdown view.
                    progressView.startAnimation(COUNTDOWN_INTERVAL_TIME / 6);
                } else {
                    breathImageView.startAnimation(animationFadeOut);

                    Log.d("breath animateFadeout", String.valueOf(animateCount));
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        animationFadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animateCount++;
                breathImageView.startAnimation(animationFadeIn);
                Log.d("breath animateFadein", String.valueOf(animateCount));
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
    }

    public void startAnimate(){
        // Starts with the fade from full alpha to 0.1, so it must be called after onCreate has
        // built the animations.
        breathImageView.startAnimation(animationFadeOut);
    }

    public void clearAnimate(){
        // setAnimation(null) drops the running fade without firing its end callback, which
        // clearAnimation() would do, starting the next fade.
        breathImageView.setAnimation(null);
        // Shows the image again in place of the countdown ring, and resets the count so the next
        // start runs the full 50 fades again.
        breathImageView.setVisibility(VISIBLE);
        progressView.setVisibility(INVISIBLE);
        animateCount = 0;
    }

    public void addListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener{
        void onAnimationEnd();
    }
}
