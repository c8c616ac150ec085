package com.tellerix.android.newsfeed.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.tellerix.android.util.AnimationListenerAdapter;
import com.tellerix.fbnewsfeed.R;

/**
 * Provides an action consistent of animated transition between different stages of the animation. It is intended to animate the default action buttons.
 * 
 *
 */
public class AnimatedMenuItem {

    private Animation mTransitionAnimation;
    private Animation mCommitAnimation;
    private Drawable mRegularIcon;
    private Drawable mCheckedIcon;
    private ImageView mView;
    private MenuItem mMenuItem;
    private Context mContext;
    private boolean mChecked;
    /** Indicates that the animation is currently in progress. */
    private boolean mInprogress;

    public AnimatedMenuItem(MenuItem menuItem, Context ctx) {
        mContext = ctx;
        mMenuItem = menuItem;
        // Inflated without a parent; this one view is reused as the action view on every toggle.
        mView = (ImageView) LayoutInflater.from(ctx).inflate(R.layout.animated_action, null);
    }

    /**
     * Sets the animation which is being immediately started when the animation happens. This animation is not finishing. It should only be used
     * to visually indicate that the user action happened. It should be finished by either commitToggleAnimation or resetToggleAnimation.
     */
    public void setTransitionAnimation(int animationId) {
        mTransitionAnimation = AnimationUtils.loadAnimation(mContext, animationId);
    }

    /**
     * Determines the animation played by commitToggleAnimation. When it ends, the action view is removed from the menu item.
     */
    public void setCommitAnimation(int animationId) {
        mCommitAnimation = AnimationUtils.loadAnimation(mContext, animationId);
        mCommitAnimation.setAnimationListener(new AnimationListenerAdapter() {
            @Override
            public void onAnimationEnd(Animation animation) {
                // Clearing the flag lets setChecked take effect again; the checked state set at
                // toggle start is kept.
                mInprogress = false;
                mMenuItem.setActionView(null);
            };
        });
    }

    public void setRegularIcon(int drawable) {
        mRegularIcon = mContext.getResources().getDrawable(drawable);
    }

    public void setCheckedIcon(int drawable) {
        mCheckedIcon = mContext.getResources().getDrawable(drawable);
    }

    /** Sets the checked state and the matching icon; ignored while an animation is in progress. */
    public void setChecked(boolean checked) {
        // Keeps outside updates from overwriting the toggled icon while an animation runs.
        if (mInprogress) {
            return;
        }

        mChecked = checked;
        mMenuItem.setChecked(checked);
        if (checked) {
            mMenuItem.setIcon(mCheckedIcon);
            mView.setImageDrawable(mCheckedIcon);
        } else {
            mMenuItem.setIcon(mRegularIcon);
            mView.setImageDrawable(mRegularIcon);
        }
    }

    /** Starts the animation. */
    public void startToggleAnimation() {
        // Immediately update icon state in order to speed up user experience.
        setChecked(!mChecked);
        // Must come after setChecked above, or that call would be ignored.
        mInprogress = true;
        // The animated view stands in for the plain icon until commit or reset removes it.
        mMenuItem.setActionView(mView);
        mView.startAnimation(mTransitionAnimation);
    }

    /**
     * Plays the commit animation. The parameter is not used.
     */
    public void commitToggleAnimation(boolean checked) {
        // mInprogress stays true until the commit listener, attached in setCommitAnimation, sees
        // the animation end.
        mView.startAnimation(mCommitAnimation);
    }

    /** Stops the animation, removes the action view and reverts the checked state. */
    public void resetToggleAnimation() {
        mView.clearAnimation();
        // Cleared before setChecked below, otherwise the revert would be ignored.
        mInprogress = false;
        mMenuItem.setActionView(null);
        setChecked(!mChecked);
    }

    public boolean isChecked() {
        return mChecked;
    }
}
