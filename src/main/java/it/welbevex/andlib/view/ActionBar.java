package it.welbevex.andlib.view;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * ActionBar.java
 * Class that represents the "Simulated ActionBar" and allows to perform some
 * common operations on it.
 */
public class ActionBar {

    // The ActionBar view
    private View actionBarView;

    // The status of the action bar
    private Bundle state = new Bundle();

    // The activity that uses this ActionBar
    private Activity activity;

    /**
     * The id must resolve in the activity's current content view. Otherwise actionBarView is null
     * and every later method throws NullPointerException.
     */
    private ActionBar(Activity activity, int actionBarId) {
        this.actionBarView = activity.findViewById(actionBarId);
        this.activity = activity;
    }

    /**
     * Static constructor to obtain ActionBar instance
     */
    public static ActionBar getActionBar(Activity activity, int actionBarId) {
        // Each call builds a new instance with its own empty state, so animation state is never
        // shared between instances.
        return new ActionBar(activity, actionBarId);
    }

    /**
     * Hides the button in input
     * 
     * @param firstButtonId
     *            The first mandatory button
     * @param others
     *            The other buttons to be managed
     */
    public void hideButtons(int firstButtonId, int... others) {
        // We manage the first
        View view = actionBarView.findViewById(firstButtonId);
        // Ids not found inside the action bar are skipped silently rather than failing.
        if (view != null) {
            view.setVisibility(View.GONE);
        }
        // And then the others
        if (others != null) {
            // others is null only when a caller passes an explicit null array. Passing no extra
            // ids gives a zero-length array.
            for (int id : others) {
                view = actionBarView.findViewById(id);
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Shows the button in input
     * 
     * @param firstButtonId
     *            The first mandatory button
     * @param others
     *            The other buttons to be managed
     */
    public void showButtons(int firstButtonId, int... others) {
        // We manage the first
        View view = actionBarView.findViewById(firstButtonId);
        // Ids not found inside the action bar are skipped silently, as in hideButtons.
        if (view != null) {
            view.setVisibility(View.VISIBLE);
        }
        // And then the others
        if (others != null) {
            for (int id : others) {
                view = actionBarView.findViewById(id);
                if (view != null) {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Registers a listener for the button in input
     * 
     * @param buttonId
     *            The button registered for listener
     * @param listener
     *            The OnClickListener added
     */
    public void registerListenerForButton(int buttonId, View.OnClickListener listener) {
        View button = actionBarView.findViewById(buttonId);
        if (button != null) {
            button.setOnClickListener(listener);
        }
    }

    /**
     * Starts one animation on the interested button
     * 
     * @param buttonId
     *            The id of the button
     * @param animationId
     *            The id of the interested Animation
     */
    public void startAnimation(int buttonId, int animationId) {
        // Whe need to get the button
        View button = actionBarView.findViewById(buttonId);
        // When the id is not found, nothing is started or recorded, and state keeps its previous
        // values.
        if (button != null) {
            // We need to get the Animation
            Animation animation = AnimationUtils.loadAnimation(actionBarView.getContext(), animationId);
            // Now we can start
            button.startAnimation(animation);
            // We save the animation status on the bundle
            state.putBoolean("isRunning", true);
            // setState reads these keys back to restart the same animation, so the key names must
            // stay in sync.
            state.putInt("buttonId", buttonId);
            state.putInt("animationId", animationId);

        }
    }

    /**
     * Stops the animation running on the ActionBar view
     * 
     * @param buttonId
     *            The id of the animated button
     */
    public void stopAnimation(int buttonId) {
        View button = actionBarView.findViewById(buttonId);
        if (button != null) {
            // This is the animation attached by startAnimation. With a repeat count of zero, the
            // current cycle runs to its end and no further cycles follow.
            Animation animation = button.getAnimation();
            if (animation != null) {
                // We remove all the repeat
                animation.setRepeatCount(0);
            }
            // Finally we save the new state
            state.clear();
            // clear drops buttonId and animationId, so a later setState sees only isRunning false
            // and restarts nothing.
            state.putBoolean("isRunning", false);
        }
    }

    /**
     * Sets the title text on the action bar TextView
     * 
     * @param titleResourceId
     *            The id of the title
     * @param titleViewId
     *            The view where title will be added
     */
    public void setTitle(int titleResourceId, int titleViewId) {
        TextView textView = (TextView) actionBarView.findViewById(titleViewId);
        if (textView != null) {
            textView.setText(titleResourceId);
        }
    }

    /**
     * Sets the title text on the action bar TextView using a custom font loaded
     * by an asset resource
     * 
     * @param titleResourceId
     *            The id of the title
     * @param titleViewId
     *            The views where to add the text and the custom font.
     * @param assetFontFile
     *            The asset font file to use as font
     */
    public void setTitleWithCustomFont(int titleResourceId, int titleViewId, String assetFontFile) {
        // A new Typeface is created from the asset on every call. assetFontFile is a path inside
        // the assets folder.
        TextView textView = (TextView) actionBarView.findViewById(titleViewId);
        if (textView != null) {
            AssetManager assets = actionBarView.getContext().getResources().getAssets();
            Typeface font = Typeface.createFromAsset(assets, assetFontFile);
            textView.setTypeface(font);
        }
        if (textView != null) {
            textView.setText(titleResourceId);
        }
    }

    /**
     * @return the state
     */
    public Bundle getState() {
        // Returns the live Bundle, not a copy, so it changes with later start and stop calls.
        return state;
    }

    /**
     * @param state
     *            the state to set
     */
    public void setState(Bundle state) {
        // The given bundle is only read, never stored; the internal state is rebuilt by
        // startAnimation. Missing keys read as false and 0, and a null bundle throws
        // NullPointerException.
        boolean isRunning = state.getBoolean("isRunning");
        if (isRunning) {
            int buttonId = state.getInt("buttonId");
            int animationId = state.getInt("animationId");
            // We can start the animation
            startAnimation(buttonId, animationId);
        }
    }

}
