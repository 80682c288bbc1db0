package it.welbevex.andlib.view;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;

/**
 * BluredDrawable.java
 * An image as Drawable that uses a Bitmap and a blur effect.
 */
public class BluredDrawable extends BitmapDrawable {

    // The default value for Blur
    private static final float DEFAULT_RADIUS = 8f;
    // Tells if the button is pressed or not
    private boolean pressed;
    // The radius used for BlurEffect
    private float blurRadius;
    // The type of blur
    private BlurMaskFilter.Blur blurType;

    public BluredDrawable(Bitmap bitmap) {
        // Uses a default radius of 8 and, through the next constructor, an OUTER blur.
        this(bitmap, DEFAULT_RADIUS);
    }

    public BluredDrawable(Bitmap bitmap, float blurRadius) {
        this(bitmap, blurRadius, BlurMaskFilter.Blur.OUTER);
    }

    /**
     * Constructor from Bitmap and blur value
     */
    public BluredDrawable(Bitmap bitmap, float blurRadius, BlurMaskFilter.Blur blurType) {
        super(bitmap);
        this.blurRadius = blurRadius;
        this.blurType = blurType;
    }

    /**
     * @see android.graphics.drawable.BitmapDrawable#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(Canvas canvas) {
        Bitmap originalBitmap = getBitmap();
        // The glow is drawn before super.draw so that the bitmap itself is painted over it.
        if (pressed) {
            // We apply the blur on the alpha
            Bitmap alphaBitmap = originalBitmap.extractAlpha();
            BlurMaskFilter blurFilter = new BlurMaskFilter(blurRadius, blurType);
            Paint paint = new Paint();
            paint.setMaskFilter(blurFilter);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(alphaBitmap, 0.0f, 0.0f, paint);
        }
        super.draw(canvas);
    }

    /**
     * @see android.graphics.drawable.BitmapDrawable#setState(int[])
     */
    @Override
    public boolean setState(int[] stateSet) {
        super.setState(stateSet);
        // Only a change of the pressed flag is reported
        boolean stateChange = false;
        boolean lastPressed = pressed;
        pressed = false;
        for (int i = 0; i < stateSet.length; i++) {
            // Stops at the first match, so pressed is true only if state_pressed appears in
            // stateSet. An empty array leaves it false.
            pressed = stateSet[i] == android.R.attr.state_pressed;
            if (pressed) {
                break;
            }
        }
        if (pressed != lastPressed) {
            invalidateSelf();
            stateChange = true;
        }
        return stateChange;
    }

    /**
     * @see android.graphics.drawable.BitmapDrawable#isStateful()
     */
    @Override
    public boolean isStateful() {
        // Must return true for the framework to pass state changes, including pressed, to
        // setState.
        return true;
    }

}
