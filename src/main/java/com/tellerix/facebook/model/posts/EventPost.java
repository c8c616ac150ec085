/*
 * Event post whose parse succeeds only when the FQL data carries event info, which is then kept
 * for getEventInfo.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.fql.FacebookFQLEventInfo;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

public class EventPost extends BasicFacebookPost {

    private static final long serialVersionUID = -5415050820656587879L;
    private FacebookFQLEventInfo mEventInfo;

    public EventPost(Builder builder) {
        super(builder);
    }

    /**
     * LinkPost builds this when the FQL object type is "event", then parses it in its own place.
     */
    public EventPost(LinkPost linkPost) {
        super(linkPost);
    }

    @Override
    public BasicFacebookPost parseFacebookData(final FacebookFQLPostData fqlPosts) {
        mEventInfo = fqlPosts.getEventInfo();
        // A null return rejects the post, and LinkPost passes that null back to its caller.
        return (mEventInfo == null) ? null : super.parseFacebookData(fqlPosts);
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.EVENT;
    }

    /**
     * @return additional and actual-only event details if available
     */
    public FacebookFQLEventInfo getEventInfo() {
        return mEventInfo;
    }
    
}
