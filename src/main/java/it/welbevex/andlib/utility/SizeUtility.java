package it.welbevex.andlib.utility;

import android.content.Context;
import android.view.WindowManager;

/**
 * SizeUtility.java
 * A set of utility methods to handle size of View, Foont, etc..
 */
public class SizeUtility {

    /**
     * Throws so that even reflective instantiation fails; the class only holds static methods.
     */
    private SizeUtility() {
        throw new AssertionError("Never instantiate it!!!");
    }

    /**
     * Gets the pixel dimension from the dp screen size for a given android
     * context
     * 
     * @param context
     *            The context needed to retrieve the Resources
     * @param dp
     *            The dp value to convert in pixel
     * @return The equivalent pixel value
     */
    public static int getPixelFromDp(Context context, float dp) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values. For
        // example, 3 dp at density 1.5 gives 4.5 + 0.5 = 5, not the truncated 4.
        return (int) (dp * scale + 0.5f);
    }

    /**
     * Gets the dp dimension from the pixel screen size for a given android
     * context
     * 
     * @param context
     *            The context needed to retrieve the Resources
     * @param pixel
     *            The pixel value to convert in dp
     * @return The equivalent dip value
     */
    public static float getDpFromPixel(Context context, float pixel) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // No rounding is done here, so the result can be fractional: 5 px at density 1.5 gives
        // about 3.33 dp.
        return pixel / scale;
    }

    /**
     * Gets the size of the screen. The size will be into the screenSize array.
     * The first element is the width, the second is the height.
     * 
     * @param context
     *            The context to use to get the display size
     * @param screenSize
     *            The array where the width and the height will be stored
     */
    public static void getDefaultScreenSize(Context context, int[] screenSize) {
        // The caller's array is filled in place. Index 0 gets the width and index 1 the height,
        // and any further elements are left untouched.
        if (screenSize == null || screenSize.length < 2) {
            throw new IllegalArgumentException("screenSize must be an integer array with at least 2 elements ");
        }
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        screenSize[0] = windowManager.getDefaultDisplay().getWidth();
        screenSize[1] = windowManager.getDefaultDisplay().getHeight();
    }

}
