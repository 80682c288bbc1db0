package it.welbevex.andlib.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;

/**
 * RotatingImageView.java
 * A view that can rotate continuously
 */
public class RotatingImageView extends View {

    // The object that animates the rotation
    private RotateAnimation rotateAnimation;

    // Some constants
    private final int FROM_DEGREE = 0;
    private final int TO_DEGREE = 360;

    public RotatingImageView(Context context) {
        super(context);
    }

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatingImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Starts the animation on the view
     */
    public void startRotation() {
        // Each call restarts the same shared instance from 0 degrees.
        startAnimation(getRotateAnimation());
    }

    /**
     * Stops the rotation on the view
     */
    public void stopRotation() {
        // This stops the animation
        setAnimation(null);
    }

    /**
     * @return The rotateAnimation
     */
    protected RotateAnimation getRotateAnimation() {
        // Created lazily and then reused. Subclasses may override this to supply a different
        // animation.
        if (this.rotateAnimation == null) {
            // The pivot is the view's centre, so the view spins in place.
            this.rotateAnimation = new RotateAnimation(FROM_DEGREE, TO_DEGREE,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            // The rotation will be infinite
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            // One turn a second
            rotateAnimation.setDuration(1000);
        }
        return this.rotateAnimation;
    }

}
