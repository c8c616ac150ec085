/*
 * Drives the Facebook variant of the compose screen by pushing status text, location, tagged
 * friends and post-button state into an IFragmentView, reading and writing the shout state sShout
 * inherited from Presenter. The friend and place choosers open only when ShoutUtils reports an
 * active Facebook session; otherwise a sign-out error dialog is shown. Chooser results come back
 * through onFriendsResult and onLocationResult, which store them in sShout and then refresh the
 * affected views and the post button. The theme colour, icon and title getters supply the
 * network's resource ids.
 */
package com.tellerix.android.shs.shout.app;

import android.content.Context;
import android.content.Intent;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.ShoutAnalytics;
import com.tellerix.android.shs.shout.activities.FriendsActivity;
import com.tellerix.android.shs.shout.activities.PlacesActivity;
import com.tellerix.android.shs.shout.data.MySelectedPlace;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.android.shs.shout.utils.ShoutUtils;

import java.util.List;

public class FacebookPresenter extends Presenter {
    
    /**
     * Friend counts up to this value are shown without a name, as updateFriendsView does.
     */
    private static final int FB_MINM_FRIEND_COUNT = 3;
    /**
     * Names longer than this are cut to this many characters before the ellipsis is added.
     */
    private static final int MAX_FRIEND_NAME_SIZE = 25;
    private static final String FRIEND_NAME_ELLIPSIS = "...";
    
    public FacebookPresenter(IFragmentView ifragment, Context context, ShoutAnalytics shoutAnalytics) {
        super(ifragment, context, shoutAnalytics);
    }
    
    @Override
    public void updatePostButton() {
        // The superclass runs first, and the Facebook label is then applied over whatever text it
        // set.
        super.updatePostButton();
        mIFragment.updatePostButtonText(R.string.network_post_facebook);
    }

    @Override
    public void loadViews() {
        setShoutNetworkStatus(Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
        mIFragment.setNetworkViews();
        mIFragment.setCounterVisibility(false);
        updateVideoImageView();
        mIFragment.setStatusHint(mContext.getResources().getString(R.string.facebook_status_hint));
        // The status text must be set before statusEmpty is checked below, so the keyboard
        // decision reflects the restored text.
        mIFragment.setStatusText(sShout.getText());
        updateLocationView();
        updateFriendsView();
        
        mIFragment.setFriendsButtonVisibility(true);
        mIFragment.setMentionsButtonVisibility(false);
        
        updatePostButton();
        if (!statusEmpty()) {
            mIFragment.hideKeyboard(true);
        }
    }

    @Override
    public void launchFriendsChooser() {
        super.launchFriendsChooser();
        if (ShoutUtils.isCurrentFBSessionActive(mContext)) {
            Intent intent = new Intent();
            // Passes the currently tagged ids under the same extra key that onFriendsResult reads
            // back.
            intent.putExtra("com.tellerix.shout.extra.TAG_IDS", sShout.getFriendsIds());
            intent.setClass(mContext, FriendsActivity.class);
            mIFragment.startActivity(intent, ACTIVITY_RESULT_FRIENDS);
        } else {
            ShoutUtils.showSignOutErrorDialog(mContext, Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
        }
    }

    @Override
    public void launchLocationChooser() {
        super.launchLocationChooser();
        if (ShoutUtils.isCurrentFBSessionActive(mContext)) {
            Intent intent = new Intent();
            intent.setClass(mContext, PlacesActivity.class);
            mIFragment.startActivity(intent, ACTIVITY_RESULT_PLACES);
        } else {
            ShoutUtils.showSignOutErrorDialog(mContext, Shout.ShoutNetworksEnum.SHOUT_FACEBOOK);
        }
    }
    
    @Override
    public void onFriendsResult(Intent data) {
        String[] selectedIdList = data.getStringArrayExtra("com.tellerix.shout.extra.TAG_IDS");
        List<String> avatars = data.getStringArrayListExtra("com.tellerix.shout.extra.TAG_AVATARS_URLS");
        String friendName = data.getStringExtra("com.tellerix.shout.extra.TAG_NAME");
        // The ids array must be present in the result, because its length becomes the friend
        // count.
        sShout.setFriendsIds(selectedIdList);
        sShout.setFriendsAvatarUrls(avatars);
        sShout.setFriendName(friendName);
        sShout.setFriendCount(selectedIdList.length);
        // The friend views and post button are refreshed only after every field of sShout is
        // updated.
        updateFriendsView();
        updatePostButton();
    }
    
    @Override
    public void onLocationResult(Intent data) {
        MySelectedPlace selectedPlace = (MySelectedPlace) data.getParcelableExtra("com.tellerix.shout.extra.SELECTEDPLACE");
        setLocation(selectedPlace);
        updateLocationView();
        updatePostButton();
    }
    
    @Override
    public void updateLocationView() {
        String location;
        // A missing place is treated like an empty name, so both cases hide the location row.
        if (sShout.getSelectedPlace() == null) {
            location = "";
        } else {
            location = sShout.getSelectedPlace().getName();
        }

        if (location.isEmpty()) {
            mIFragment.setLocationVisibility(false);
        } else {
            location = mContext.getResources().getString(R.string.location_at, location);
            mIFragment.setLocationVisibility(true);
            mIFragment.setLocationText(location);
        }
        // The location menu is hidden in both branches.
        mIFragment.setLocationMenuVisibility(false);
    }
    
    private String createFriendsText(int tagCount, String friendName) {

        
        // For example, a 30-character name is cut to 25 characters and then "..." is added, giving
        // 28.
        if (friendName.length() > MAX_FRIEND_NAME_SIZE) {
          friendName = friendName.substring(0, MAX_FRIEND_NAME_SIZE);    // cap the friend name...
          friendName += FRIEND_NAME_ELLIPSIS;
        }
        
        // The count passed is tagCount - 1, so the named friend is not counted again; tagCount 4
        // passes 3.
        return mContext.getResources().getString(R.string.friends_text, friendName, tagCount - 1);
    }

    private void setLocation(MySelectedPlace selectedPlace) {
       sShout.setSelectedPlace(selectedPlace);
    }

    @Override
    public boolean validateSession() {
        return ShoutUtils.isCurrentFBSessionActive(mContext);
    }
    
    @Override
    public void updateFriendsView() {
        super.updateFriendsView();
        // For example, a count of 4 shows the stored name, while a count of 3 passes an empty
        // name.
        if (friends()) {
            if (sShout.getFriendCount() > FB_MINM_FRIEND_COUNT) {
                mIFragment.setFriendsText(sShout.getFriendName(), sShout.getFriendCount());
            }
            else {
                mIFragment.setFriendsText("", sShout.getFriendCount());
            }
            mIFragment.setFriendsAvatarUrls(sShout.getFriendsAvatarUrls());
        }
    }
    
    @Override
    public int getNetworkThemeColour() {
        return R.color.facebook_blue;
    }
    
    @Override
    public int getNetworkThemeIcon() {
        return R.drawable.g_facebook_f_logo_normal_crop;
    }
    
    @Override
    public int getNetworkTitleRes() {
        return R.string.network_title_facebook;
    }
}
