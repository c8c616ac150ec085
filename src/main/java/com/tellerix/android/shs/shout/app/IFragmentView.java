/*
 * Lists the calls a presenter makes to drive the compose screen: status text and hint, post button
 * state, tagged friends, location, photo and video views, the character counter, the keyboard and
 * activity launches. FacebookPresenter uses it as its only route to the view.
 */
package com.tellerix.android.shs.shout.app;

import android.content.Intent;
import android.graphics.Bitmap;

import com.tellerix.android.shs.shout.data.Shout;

import java.util.List;

public interface IFragmentView {
    void setStatusText(String statusText);
    void setStatusHint(String text);
    void startActivity(Intent intent);
    /**
     * FacebookPresenter passes ACTIVITY_RESULT_FRIENDS or ACTIVITY_RESULT_PLACES as the request
     * code here.
     */
    void startActivity(Intent intent, int requestCode);
    void enablePostButton(boolean enabled);
    void updatePostButtonColor(boolean normal);
    void updatePostButtonIcon(int resId);
    void updatePostButtonText(int resId);
    void updatePostButtonText(String text);
    void setNetworkViews();

    
    /**
     * FacebookPresenter passes an empty name when the friend count is 3 or less.
     */
    void setFriendsText(String friendName, int friendCount);
    void addFriendName(String string);
    void setFriendsAvatarUrls(List<String> friendAvatars);
    void setFriendsVisibility(boolean visible);
    void setFriendsButtonVisibility(boolean visible);
    void setLocationMenuVisibility(boolean visible);
    void setMentionsButtonVisibility(boolean b);
    void setLocationText(String text);
    void setLocationSpinnerVisibility(boolean visible);

    void setPhoto(Bitmap bitmap);
    void setPhotoMenuVisibility(boolean visible);
    void setPhotoVisibility(boolean visible);
    void setVideoPlayVisibility(boolean visible);

    void setLocationVisibility(boolean visible);
    
    void showPhotoLoadingProgress();
    void hidePhotoLoadingProgress();
    
    void setCharCount(String charCount);
    void setCounterVisibility(boolean visible);
    
    /**
     * FacebookPresenter calls this with true, and only when the status text is not empty.
     */
    void hideKeyboard(boolean showStatusKeyboardByDefault);
    void trackUserPosts(Shout sShout);

}
