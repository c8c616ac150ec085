/*
 * Shows or hides a group of views together, either at once or by playing one ObjectAnimator per
 * view in a single AnimatorSet, plus an alpha animator per view when fading while moving. fadeIn
 * and fadeOut both go through fadeInOut, which starts the set on the first view's message queue;
 * the set's end listener calls finishFade, which applies the final visibility, alpha, translation
 * or rotation and records the new state. The mode chooses the animated property and its shown and
 * hidden values. MOVE modes measure the views' summed heights when the fade is requested.
 */
package com.tellerix.android.commons.view.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.TargetApi;
import android.os.Build;
import android.view.View;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class FadeSet {
    /**
     * FADE_ONLY animates alpha, the MOVE modes animate translationY and the ROTATE modes animate
     * rotation by 180 degrees in either direction.
     */
    public enum AnimationMode {
        FADE_ONLY,
        MOVE_UP,
        MOVE_DOWN,
        ROTATE_CLOCKWISE,
        ROTATE_ANTICLOCKWISE
    }

    /**
     * Visibility given to the views once they have faded out; mState holds the matching View
     * constant.
     */
    public enum OutState {
        GONE(View.GONE),
        INVISIBLE(View.INVISIBLE);

        private int mState;

        private OutState(int state) {
            mState = state;
        }
    }

    private static final String TAG = FadeSet.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final String ALPHA_PROPERTY = "alpha";
    private static final String TRANSLATION_Y_PROPERTY = "translationY";
    private static final String ROTATION_PROPERTY = "rotation";

    private View[] mViews;
    private OutState mFinalOutState = OutState.GONE;
    private AnimationMode mMode;
    /**
     * When true in a mode other than FADE_ONLY, alpha is animated alongside the movement and
     * finishFade also sets visibility and alpha.
     */
    private boolean mFadeWhileMoving = true;
    private int mDuration;
    /**
     * Extra pixels added beyond the views' total height to form the hidden offset in MOVE modes.
     */
    private int mExtraOverhang;
    /**
     * Whether the views are currently in the shown state; fades toward this state are ignored.
     */
    private boolean mIn;
    /**
     * Set while a fade is running so that overlapping requests are dropped and finishFade runs
     * only once per fade.
     */
    private boolean mFading;

    /**
     * Please use {@link #FadeSet(int, AnimationMode, boolean, View...)}
     * instead, to specify whether all view(s) in fade set starting state is
     * visible or gone, otherwise default is visible.
     */
    public FadeSet(int duration, AnimationMode mode, View... views) {
        this(duration, mode, true, views);
    }

    public FadeSet(int duration, AnimationMode mode, boolean startingVisible,
            View... views) {
        // Only a null array is rejected; an empty varargs array is accepted.
        if (views == null) {
            throw new IllegalArgumentException("At least one view is required");
        }

        mViews = views;
        mMode = mode;
        mDuration = duration;
        mIn = startingVisible;
    }

    public void setOutState(OutState state) {
        mFinalOutState = state;
    }

    public OutState getOutState() {
        return mFinalOutState;
    }

    public void setFadeWhileMoving(boolean fadeWhileMoving) {
        mFadeWhileMoving = fadeWhileMoving;
    }

    public void setExtraOverhang(int offset) {
        mExtraOverhang = offset;
    }

    public boolean isFading() {
        return mFading;
    }

    public void fadeIn(boolean animate) {
        fadeInOut(animate, true);
    }

    public void fadeOut(boolean animate) {
        fadeInOut(animate, false);
    }

    public void fadeInOut(boolean animate, final boolean in) {
        // Repeated fadeIn calls, or any call made while a fade is running, do nothing.
        if (!mFading && (in != mIn)) {
            mFading = true;

            if (animate) {
                ObjectAnimator[] anims;
                // The mode animators fill the first half of the array and the alpha animators the
                // second half; for example, 3 views give 6 slots with alpha at indices 3 to 5.
                if (mFadeWhileMoving && (mMode != AnimationMode.FADE_ONLY)) {
                    anims = new ObjectAnimator[mViews.length * 2];
                    populateAnimationSet(anims, mViews.length, ALPHA_PROPERTY,
                            (in ? 0 : 1), (in ? 1 : 0));
                } else {
                    anims = new ObjectAnimator[mViews.length];
                }

                // Fading in runs from the hidden value to the shown value; for example, MOVE_DOWN
                // with two 40px views and an overhang of 10 goes from translationY 90 to 0.
                populateAnimationSet(anims, 0, getAnimationProperty(),
                        (in ? getFadeOutValue() : getFadeInValue()),
                        (in ? getFadeInValue() : getFadeOutValue()));
                final AnimatorSet set = new AnimatorSet();
                set.playTogether(anims);
                set.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        finishFade(in);
                    }
                });
                // Posting to the first view starts the set from that view's message queue instead
                // of inside the current call.
                mViews[0].post(new Runnable() {
                    @Override
                    public void run() {
                        set.start();
                    }
                });
            } else {
                finishFade(in);
            }
        }
    }

    private void populateAnimationSet(ObjectAnimator[] animations,
            int startOffset, String property, int startValue, int endValue) {
        if (animations != null) {
            int maxItems = mViews.length;
            // Clamps the count so that writes stay inside the array when the offset plus the
            // number of views would run past its end.
            if (mViews.length + startOffset > animations.length) {
                maxItems = animations.length - startOffset;
            }

            for (int i = 0; i < maxItems; i++) {
                animations[i + startOffset] = createAnimator(mViews[i],
                        property, startValue, endValue);
            }
        }
    }

    private ObjectAnimator createAnimator(View view, String property,
            int startValue, int endValue) {
        ObjectAnimator anim = ObjectAnimator.ofFloat(view,
                property, startValue, endValue);
        anim.setDuration(mDuration);
        // Each view is set to the start alpha and made VISIBLE when its animator is created, so
        // views that were hidden can be seen as the fade-in begins.
        if (property.equals(ALPHA_PROPERTY)) {
            view.setAlpha(startValue);
        }
        view.setVisibility(View.VISIBLE);
        return anim;
    }

    protected String getAnimationProperty() {
        switch (mMode) {
            case FADE_ONLY:
                return ALPHA_PROPERTY;

            case ROTATE_CLOCKWISE:
            case ROTATE_ANTICLOCKWISE:
                return ROTATION_PROPERTY;

            case MOVE_UP:
            case MOVE_DOWN:
                return TRANSLATION_Y_PROPERTY;
        }

        // Fallback after the switch; each listed constant returns before reaching it.
        return TRANSLATION_Y_PROPERTY;
    }

    /**
     * Shown value: full alpha (1) for FADE_ONLY, otherwise 0, meaning no offset and no rotation.
     */
    protected int getFadeInValue() {
        switch (mMode) {
            case FADE_ONLY:
                return 1;

            default:
                return 0;
        }
    }

    /**
     * Hidden value: minus or plus the summed heights plus the overhang for MOVE modes, plus or
     * minus 180 degrees for the ROTATE modes, and alpha 0 for FADE_ONLY.
     */
    protected int getFadeOutValue() {
        switch (mMode) {
            case MOVE_UP:
                return -(getViewsTotalHeight() + mExtraOverhang);

            case MOVE_DOWN:
                return getViewsTotalHeight() + mExtraOverhang;

            case ROTATE_CLOCKWISE:
                return 180;

            case ROTATE_ANTICLOCKWISE:
                return -180;

            default:
                return 0;
        }
    }

    /**
     * getHeight is 0 before layout, so a MOVE fade requested that early moves the views only by
     * the overhang.
     */
    private int getViewsTotalHeight() {
        int height = 0;
        for (View view : mViews) {
            height += view.getHeight();
        }
        return height;
    }

    private void finishFade(boolean in) {
        if (mFading) {
            // If fadeWhileMoving is off in a MOVE or ROTATE mode, visibility and alpha are left as
            // createAnimator set them, so views that faded out remain VISIBLE at the hidden
            // offset.
            if (mFadeWhileMoving || (mMode == AnimationMode.FADE_ONLY)) {
                for (View view : mViews) {
                    view.setVisibility(in ? View.VISIBLE : mFinalOutState.mState);
                    if (in) {
                        view.setAlpha(1);
                    }
                }
            }

            // Snaps each view to the exact end translation or rotation; the FADE_ONLY alpha was
            // already handled above.
            switch (mMode) {
                case MOVE_UP:
                case MOVE_DOWN: {
                    int translation = (in ? getFadeInValue() : getFadeOutValue());
                    for (View view : mViews) {
                        view.setTranslationY(translation);
                    }

                    break;
                }

                case ROTATE_CLOCKWISE:
                case ROTATE_ANTICLOCKWISE: {
                    int rotation = (in ? getFadeInValue() : getFadeOutValue());
                    for (View view : mViews) {
                        view.setRotation(rotation);
                    }

                    break;
                }

                default:
                    // Do nothing.
                    break;
            }

            mIn = in;
            mFading = false;
        }
    }
}
