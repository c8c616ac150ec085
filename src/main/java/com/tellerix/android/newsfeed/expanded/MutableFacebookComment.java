/*
 * Models a comment that can exist locally before it has a server id. It starts with a temporary id
 * built from its timestamp, and setId may replace that id exactly once with a non-temporary one.
 * Comments sort by creation time with the id as tie-breaker, equality goes by id, and the like
 * count follows the user's like toggles.
 */
package com.tellerix.android.newsfeed.expanded;

import com.tellerix.android.commons.view.animation.util.BaseAnimationController;
import com.tellerix.facebook.model.FacebookUser;

public class MutableFacebookComment implements Comparable<MutableFacebookComment>, BaseAnimationController.Model {

    private final static String TMP_COMMENT_PREFIX = "tmp";
    
    private String mId;
    private FacebookUser mUser;
    private String mMessage;
    private long mTimestamp;
    private boolean mLikedByUser;
    private int mLikes;

    
    public MutableFacebookComment(FacebookUser user, String message, long createdTime) {
        mUser = user;
        mMessage =  message;
        mTimestamp = createdTime;
        mLikedByUser = false;
        mLikes = 0;
        // Example: createdTime 1500 gives "tmp[1500]", so two local comments with the same
        // createdTime share an id and compare equal.
        mId = createTempId();
    }
    
    public MutableFacebookComment(FacebookUser facebookUserIdentity) throws IllegalArgumentException  {
        
    }
    
    @Override
    public String getId() {
        return mId;
    }

    /**
     * The checks run in this order: null, then a new id that looks temporary, then whether the
     * current id is still temporary. Once the id has been replaced, it cannot change again.
     */
    public void setId(String commentId) {
        if (commentId == null) throw new IllegalArgumentException("commentId should not be null");
        if (isTemporalId(commentId)) throw new IllegalArgumentException("commentId should be a valid Facebook id");

        if (!hasTemporalId()) throw new IllegalArgumentException("Cannot change id to comment");

        mId = commentId;
    }

    public String getMessage() {
        return mMessage;
    }

    public long getCreatedTime() {
        return mTimestamp;
    }

    public int getLikes() {
        return mLikes;
    }

    public boolean hasTemporalId() {
        return isTemporalId(mId);
    }

    private static boolean isTemporalId(String commentId) {
        // Any id that starts with the prefix counts as temporary, not only the bracketed form
        // createTempId builds; null is not temporary.
        return (commentId == null ? false : commentId.startsWith(TMP_COMMENT_PREFIX));
    }

    public void setUserLikes(boolean likes) {
        // The count changes only on a real toggle: starting from 3 likes, setting true gives 4,
        // and setting true again keeps 4.
        if (mLikedByUser != likes) {
            if (likes) mLikes++;
            else mLikes--;
        }
        mLikedByUser = likes;
    }

    public boolean getUserLikes() {
        return mLikedByUser;
    }
    
    public FacebookUser getUser(){
        return  mUser;
    }

    @Override
    public final int compareTo(MutableFacebookComment another) {
        long thisTime = getCreatedTime();
        long anotherTime = another.getCreatedTime();
        // Comments with the same time fall back to the string order of their ids, so distinct ids
        // with equal timestamps still sort consistently.
        return (thisTime != anotherTime) ? Long.valueOf(thisTime).compareTo(Long.valueOf(anotherTime)) : getId().compareTo(another.getId());
    }

    @Override
    public boolean equals(Object o) {
        if (o == null) return false;
        
        if (o == this) return true; 
        if (o instanceof MutableFacebookComment) {
            MutableFacebookComment obj = (MutableFacebookComment) o;
            if (obj.getId().equals(this.getId())) return true;
        }
        return false;
    }
  
    private String createTempId() {
        return TMP_COMMENT_PREFIX+"["+mTimestamp+"]";
    }
}
