/*
 * Runs the feed-switching popup. switchFeeds shows a full-screen fader popup and a popup of
 * stacked titles at the client view's top, then animates each title out from the top title's
 * position. A click on a title, or a cancel from the fader, picks the feed and animates the titles
 * back. Every running animation is tracked in mAnimations. While any are running, opening and
 * clicks are ignored. The popups are dismissed only once the last one ends and selection is off.
 * handlePanelEnabledState must run before switchFeeds, because it fills the title stack and
 * decides whether switching is allowed at all.
 */
package com.tellerix.launcher.feed.switcher;

import android.content.Context;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.tellerix.launcher.feed.FeedTitleView;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Take care of feed switching tasks. when the user clicks the fader view the feed switching view is animated
 * closed by rearranging the title views that we render in a popup window.
 */
public class MultipleFeedSwitcher implements FeedSwitcher, View.OnClickListener, Animation.AnimationListener {
    private static final String TAG = MultipleFeedSwitcher.class.getSimpleName();
    private static final boolean DEBUG = false;

    private final Context mContext;
    private final FeedSwitcherClient mFeedSwitcherClient;
    private final View mFaderView;
    private final PopupWindow mFaderPopup;

    private final FeedTitleSwitcherView mTitleLayout;
    private final PopupWindow mTitlePopup;

    /**
     * Animations started through prepareAnimation and not yet ended. When non-empty, it blocks
     * switchFeeds, onClick and the deferred open animation.
     */
    private final List<Animation> mAnimations = new ArrayList<Animation>();
    private final DecelerateInterpolator mInterpolator = new DecelerateInterpolator(1.1f);
    private final Handler mHandler;

    /**
     * True only while more than one panel is enabled. It is set by handlePanelEnabledState.
     */
    private boolean mSwitchingEnabled;
    /**
     * True from switchFeeds until stopFeedSwitching. onAnimationEnd reads it to decide whether the
     * popups can be dismissed.
     */
    private boolean mSelecting;

    public MultipleFeedSwitcher(Context context, FeedSwitcherClient feedSwitcherClient) {
        mContext = context;
        mHandler = new Handler();
        mFeedSwitcherClient = feedSwitcherClient;

        /*
         * This is the fader view, the semi transparent part that covers the screen
         */
        mFaderView = new View(context);
        mFaderView.setBackgroundColor(context.getResources().getColor(R.color.feed_switcher_fader));

        /*
         * We use a lightweight wrapper container to detect back key and touch events on the popup window
         */
        PopupContainer faderContentView = new PopupContainer(context);
        // Back key or any touch on the fader becomes onClick(null). That closes with the current
        // top title as the clicked one, which keeps the current panel and turns the arrow back.
        faderContentView.setOnCancelPopupListener(new PopupContainer.OnCancelPopupListener() {
            @Override
            public void onCancelPopup() {
                onClick(null);
            }
        });
        faderContentView.addView(mFaderView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        mFaderPopup = new PopupWindow(faderContentView);
        // Focusable so the popup's content receives key events, which lets PopupContainer see the
        // back key.
        mFaderPopup.setFocusable(true);

        /*
         * A composite view that can display all feed titles on top of each other
         */
        mTitleLayout = new FeedTitleSwitcherView(context);
        mTitleLayout.setOnTitleClickListener(this);
        mTitleLayout.setOnShoutListener(new FeedTitleView.OnShoutListener() {
            @Override
            public void onClick(FeedTitleView view) {
                FeedType feedType = view.getFeedType();

                // Closes at once without animation, so both popups are gone before the shout is
                // launched.
                stopFeedSwitching(null, false);

                feedType.launchShout(mContext);
            }
        });

        mTitlePopup = new PopupWindow(mTitleLayout);
    }

    public void handlePanelEnabledState() {
        Collection<FeedType> availableTitles = mFeedSwitcherClient.getEnabledPanelTypes();
        // Any open switcher is closed at once, so it never shows titles from the old set of
        // panels.
        stopFeedSwitching(null, false);

        // Switching is only possible with more than one enabled panel
        mSwitchingEnabled = availableTitles.size() > 1;

        // Titles are rebuilt here even when only one panel is enabled.
        mTitleLayout.setAvailableTitles(availableTitles);

        // Add arrows to indicate that we can switch panel
        for (FeedType feedType : mFeedSwitcherClient.getEnabledPanelTypes()) {
            FeedTitleView title = mFeedSwitcherClient.getTitleView(feedType);
            // The client's own titles get the arrow drawable only when switching is possible.
            // Otherwise they are given 0. For example, one enabled panel makes mSwitchingEnabled
            // false, so every title gets 0.
            title.setTitleArrow(mSwitchingEnabled ? R.drawable.arrow_down : 0);
        }
    }

    private void animateOpen() {
        mFaderPopup.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        mFaderPopup.setHeight(ViewGroup.LayoutParams.MATCH_PARENT);
        mFaderPopup.showAtLocation(mFeedSwitcherClient.getClientView(), Gravity.NO_GRAVITY, 0, 0);

        // The client's current panel becomes the top title, so the stack opens from the title
        // already on screen.
        FeedType feedType = mFeedSwitcherClient.getCurrentPanel();
        mTitleLayout.setTopTitle(feedType);

        // Copy state to switcher's titles
        for (FeedType otherType : mFeedSwitcherClient.getEnabledPanelTypes()) {
            FeedTitleView title = mFeedSwitcherClient.getTitleView(otherType);
            FeedTitleView switcher = mTitleLayout.getTitleView(otherType);
            // Each switcher title mirrors the matching client title. Only the current panel's
            // title keeps the arrow.
            switcher.copyState(title);
            switcher.setTitleArrow(otherType == feedType ? R.drawable.arrow_down : 0);
        }

        mTitlePopup.setWidth(mFeedSwitcherClient.getFeedWidth());
        mTitlePopup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        int[] location = new int[2];
        mFeedSwitcherClient.getClientView().getLocationOnScreen(location);
        // The title popup is placed at the client view's on-screen y, so its top title lines up
        // with the visible feed title.
        mTitlePopup.showAtLocation(mFeedSwitcherClient.getClientView(), Gravity.TOP, 0, location[1]);

        // Posted so the popup's views are laid out before getLocationOnScreen is read. The guard
        // skips the animation if switching was stopped before this ran, or if animations are
        // already running.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!mSelecting || mAnimations.size() > 0) {
                    return;
                }

                Animation fader = new AlphaAnimation(0f, 1f);
                prepareAnimation(fader);
                mFaderView.startAnimation(fader);

                int[] topTitleLocation = new int[2];
                int[] otherTitleLocation = new int[2];
                mTitleLayout.getTopTitleView().getLocationOnScreen(topTitleLocation);

                int cnt = mTitleLayout.getChildCount();
                for (int i = cnt - 1; i >= 0; --i) {
                    FeedTitleView title = (FeedTitleView) mTitleLayout.getChildAt(i);

                    title.getLocationOnScreen(otherTitleLocation);

                    // Each title starts at the top title's position and slides into its own place.
                    // For example, with the top title at y = 100 and another at y = 160, fromY is
                    // -60, so that title slides down 60px.
                    Animation animation = new TranslateAnimation(topTitleLocation[0] - otherTitleLocation[0], 0f, topTitleLocation[1] - otherTitleLocation[1], 0f);
                    prepareAnimation(animation);
                    title.startAnimation(animation);
                }

                Animation rotator = new RotateAnimation(0f, 180f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                prepareAnimation(rotator);
                // fillAfter keeps the arrow turned 180° after the animation ends, while the list
                // stays open.
                rotator.setFillAfter(true);

                mTitleLayout.getTopTitleView().getTitleArrowView().startAnimation(rotator);
            }
        });
    }

    private void animateClose(FeedTitleView clickedTitle) {
        Animation fader = new AlphaAnimation(1f, 0f);
        prepareAnimation(fader);
        mFaderView.startAnimation(fader);

        int[] topTitleLocation = new int[2];
        int[] otherTitleLocation = new int[2];
        mTitleLayout.getTopTitleView().getLocationOnScreen(topTitleLocation);

        int cnt = mTitleLayout.getChildCount();
        for (int i = cnt - 1; i >= 0; --i) {
            FeedTitleView title = (FeedTitleView) mTitleLayout.getChildAt(i);

            title.getLocationOnScreen(otherTitleLocation);
            // This reverses the open animation: every title slides from its own place onto the top
            // title's position.
            Animation animation = new TranslateAnimation(0f, topTitleLocation[0] - otherTitleLocation[0], 0f, topTitleLocation[1] - otherTitleLocation[1]);

            prepareAnimation(animation);
            title.startAnimation(animation);
        }

        // Clicking the current top title keeps the panel, so its arrow turns back from 180° to 0°.
        // Any other title gets the arrow set and faded in.
        if (clickedTitle == mTitleLayout.getTopTitleView()) {
            Animation rotator = new RotateAnimation(180f, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotator.setFillBefore(true);
            prepareAnimation(rotator);

            mTitleLayout.getTopTitleView().getTitleArrowView().startAnimation(rotator);
        } else {
            // Fade in arrow on the newly selected title
            Animation fadeArrow = new AlphaAnimation(0, 1);
            prepareAnimation(fadeArrow);
            clickedTitle.setTitleArrow(R.drawable.arrow_down);
            clickedTitle.getTitleArrowView().startAnimation(fadeArrow);
        }
    }

    /**
     * Ignored while already selecting, while an animation runs, or when switching is off.
     */
    public void switchFeeds() {
        if (mSelecting) {
            return;
        }

        if (mAnimations.size() > 0 || !mSwitchingEnabled) {
            return;
        }

        mSelecting = true;
        animateOpen();
    }

    /**
     * With animation, the popups stay up until onAnimationEnd dismisses them. Without it, they are
     * dismissed here at once. mSelecting is cleared after animateClose, so the last animation to
     * end sees it false.
     */
    public void stopFeedSwitching(FeedTitleView clickedTitle, boolean animate) {
        if (animate) {
            animateClose(clickedTitle);
        } else {
            mFaderPopup.dismiss();
            mTitlePopup.dismiss();
        }

        mSelecting = false;
    }

    @Override
    public void onClick(View view) {
        // Clicks count only while the list is open and nothing is animating, so taps during the
        // open animation are dropped.
        if (mSelecting && mAnimations.size() <= 0) {
            FeedTitleView title;
            if (view instanceof FeedTitleView) {
                title = (FeedTitleView) view;
                // The clicked title moves to the end of the child list so it draws above the
                // others as they collapse onto the top position. The client switches panel before
                // the close animation starts.
                title.bringToFront();

                FeedType feedType = title.getFeedType();
                mFeedSwitcherClient.setCurrentPanel(feedType);
            } else {
                title = mTitleLayout.getTopTitleView();
            }

            stopFeedSwitching(title, true);
        }
    }

    /**
     * Every animation goes through here, so each one is counted and reports back to
     * onAnimationEnd. The duration is ANIMATION_DURATION in milliseconds, 400.
     */
    private void prepareAnimation(Animation animation) {
        mAnimations.add(animation);

        animation.setInterpolator(mInterpolator);
        animation.setAnimationListener(this);
        animation.setDuration(ANIMATION_DURATION);
    }

    public void onAnimationStart(Animation animation) {
    }

    public void onAnimationEnd(Animation animation) {
        mAnimations.remove(animation);

        // During opening mSelecting is true, so the popups stay up. After a close, the last
        // animation to end dismisses both popups.
        if (mAnimations.size() == 0 && !mSelecting) {
            mFaderPopup.dismiss();
            mTitlePopup.dismiss();
        }
    }

    public void onAnimationRepeat(Animation animation) {
    }
}
