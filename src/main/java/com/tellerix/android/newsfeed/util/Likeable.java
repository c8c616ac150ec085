/*
 * Lets callers read and change an item's like state, check if it can be liked, and track whether
 * liking is in progress.
 */
package com.tellerix.android.newsfeed.util;

public interface Likeable {

    boolean getUserLikes();

    void setUserLikes(boolean userLikes);

    boolean canBeLiked();

    boolean isLikingInProgress();

    void setLikingInProgress(boolean inProgress);
}
