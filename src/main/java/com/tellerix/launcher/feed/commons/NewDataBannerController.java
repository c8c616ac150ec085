/*
 * Holds a fresh list of feed items until the user taps a banner. The banner fades in once an
 * update is pending and no sync is running, and fades out when a sync starts. A tap hands the
 * items to the listener and clears them. The view tag records whether the banner is meant to be
 * visible, and the fade-out listener reads it.
 */
package com.tellerix.launcher.feed.commons;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.tellerix.soho.R;

import java.util.List;

public class NewDataBannerController<T> extends BaseSyncAwareController {

    private View mNewItemsBanner;
    /**
     * Items waiting for a tap; null when none are pending.
     */
    private List<T> mPendingUpdate;
    /**
     * Last sync state seen; it is false until the first callback, so an update that arrives before
     * then shows the banner.
     */
    private boolean mSyncInProgress;
    private Animation mFadeInAnim;
    private Animation mFadeOutAnim;

    public interface ApplyPendingDataListener<T> {
        public void applyPendingData(List<T> items);
    }

    public NewDataBannerController(Context ctx, IFeedUtil feedUtil) {
        super(ctx, feedUtil);
    }

    public void initialize(View parentView, final ApplyPendingDataListener<T> listener) {
        mNewItemsBanner = parentView.findViewById(R.id.new_data_banner);
        mNewItemsBanner.setVisibility(View.GONE);
        mNewItemsBanner.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mPendingUpdate != null) {
                    listener.applyPendingData(mPendingUpdate);
                    hideBanner();
                    // Clearing the items keeps a later sync end from showing the banner again for
                    // data already applied.
                    mPendingUpdate = null;
                }
            }
        });

        mFadeInAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
        mFadeOutAnim = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
        mFadeOutAnim.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // nothing
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // GONE is set only after the fade-out ends, so the banner stays visible while it
                // fades. A fade-out cut short by showBanner ends here too, and must not hide it.
                if (!"visible".equals(mNewItemsBanner.getTag())) {
                    mNewItemsBanner.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onSyncStateChanged(boolean syncInProgress) {
        // Shows the banner only when idle, with data pending and the banner not already shown;
        // hides it as soon as a sync begins, keeping the pending data for later.
        if (!syncInProgress && mPendingUpdate != null && !"visible".equals(mNewItemsBanner.getTag())) {
            showBanner();
        } else if (syncInProgress && "visible".equals(mNewItemsBanner.getTag())) {
            hideBanner();
        }
        mSyncInProgress = syncInProgress;
    }

    public void notifyUserAboutPendingUpdate(List<T> data) {
        mPendingUpdate = data;
        // Re-runs the show and hide rules with the last known sync state, so the banner can appear
        // right away.
        onSyncStateChanged(mSyncInProgress);
    }

    private void hideBanner() {
        mNewItemsBanner.clearAnimation();
        mNewItemsBanner.startAnimation(mFadeOutAnim);
        // The tag changes as the fade-out starts, so its end handler sees the banner as meant to
        // be hidden.
        mNewItemsBanner.setTag("invisible");
    }

    private void showBanner() {
        mNewItemsBanner.clearAnimation();
        mNewItemsBanner.setVisibility(View.VISIBLE);
        mNewItemsBanner.startAnimation(mFadeInAnim);
        mNewItemsBanner.setTag("visible");
    }
}
