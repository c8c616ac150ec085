package com.tellerix.android.commons.view.animation;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.tellerix.android.commons.view.R;
import com.tellerix.android.util.AnimationListenerAdapter;

/**
 * Shows a checkable menu item whose icon animates while a toggle is pending. While in progress,
 * the item's action view is this class's ImageView, and calls to setChecked are ignored.
 */
public class AnimatedMenuItem {
    private Context mContext;
    private Animation mCommitAnimation;
    private Animation mTransitionAnimation;
    private ImageView mView;
    private boolean mChecked;
    private boolean mInprogress;
    private MenuItem mMenuItem;
    private Drawable mRegularIcon;
    private Drawable mCheckedIcon;

    /**
     * 
     * @param menuItem MenuItem. Create view for drawing animation.
     * @param ctx Context.
     */
    public AnimatedMenuItem(MenuItem menuItem, Context ctx) {
        super();
        mContext = ctx;
        mMenuItem = menuItem;
        // Inflated with no parent, so the layout's root must itself be an ImageView or this cast
        // fails.
        mView = (ImageView) LayoutInflater.from(ctx).inflate(R.layout.animated_action, null);
    }

    /**
     * Sets animation for transition effect when changing states of action button.
     * @param animationId int. Id a animation resource. 
     */
    public void setTransitionAnimation(int animationId) {
        mTransitionAnimation = AnimationUtils.loadAnimation(mContext, animationId);
    }

    /**
     * Sets animation for transition effect when committing action by clicking on the button.
     * @param animationId int. Id a animation resource.
     */
    public void setCommitAnimation(int animationId) {
        mCommitAnimation = AnimationUtils.loadAnimation(mContext, animationId);
        // The pending state ends only when this animation finishes. Removing the action view
        // brings back the item's own icon.
        mCommitAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                mInprogress = false;
                mMenuItem.setActionView(null);
            }
        });
    }

    /**
     * Sets regular icon for unchecked state action button.
     * @param resId int. Id a image resource.
     */
    public void setRegularIcon(int resId) {
        mRegularIcon = mContext.getResources().getDrawable(resId);
    }

    /**
     * Sets checked icon for checked state action button.
     * @param resId int. Id a image resource.
     */
    public void setCheckedIcon(int resId) {
        mCheckedIcon = mContext.getResources().getDrawable(resId);
    }

    /**
     * Sets state for use with checkbox action button.
     * @param check boolean.
     */
    public void setChecked(boolean check) {
        // Ignored while a toggle is pending, so a state refresh cannot overwrite the flipped state
        // shown by the animation.
        if (!mInprogress) {
            mChecked = check;
            mMenuItem.setChecked(mChecked);
            if (check) {
                mMenuItem.setIcon(mCheckedIcon);
                mView.setImageDrawable(mCheckedIcon);
            } else {
                mMenuItem.setIcon(mRegularIcon);
                mView.setImageDrawable(mRegularIcon);
            }
        }
    }

    /**
     * Start animation. Change checkbox states and draws transition animation.
     */
    public void startToggleAnimation() {
        // Must run before mInprogress is set, or the flip would be ignored by setChecked.
        setChecked(!mChecked);
        mInprogress = true;
        mMenuItem.setActionView(mView);
        mView.startAnimation(mTransitionAnimation);
    }

    /**
     * Draws committing animation without changing current state.
     */
    public void commitToggleAnimation(boolean doAction) {
        // Does not change state. The pending state ends through the listener added in
        // setCommitAnimation, so that must have been called first.
        mView.startAnimation(mCommitAnimation);
    }

    /**
     * Cancel animation. Change checkbox states to previous state. 
     */
    public void resetToggleAnimation() {
        mView.clearAnimation();
        // Cleared before the revert below, since setChecked does nothing while in progress.
        mInprogress = false;
        mMenuItem.setActionView(null);
        setChecked(!mChecked);
    }

    /**
     * Animation state.
     * @return boolean. True if action in progress.
     */
    public boolean isInProgress() {
        return mInprogress;
    }
    
    /**
     * Checkbox state.
     * @return boolean. Current checkbox state.
     */
    public boolean isChecked() {
        return mChecked;
    }

    /**
     * Enable/disable action button.
     * @param enabled boolean.
     */
    public void setEnabled(boolean enabled){
        mMenuItem.setEnabled(enabled);
    }

    /**
     * Shows/hides action button
     * @param visible boolean.
     */
    public void setVisible(boolean visible){
        mMenuItem.setVisible(visible);
    }
}
