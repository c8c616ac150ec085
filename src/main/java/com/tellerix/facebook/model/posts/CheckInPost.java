/*
 * Check-in post whose message is fixed at construction, taking the builder message first and the
 * caption second.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;

public class CheckInPost extends BasicFacebookPost {

    private static final long serialVersionUID = -1184439184413099176L;

    private String mMessage;

    public CheckInPost(Builder builder) {
        super(builder);
        mMessage = buildMessage(builder);
    }

    private String buildMessage(Builder builder) {
        // Only null is tested, so an empty message still wins over a caption; if both are null,
        // the message is null.
        return builder.message != null ? builder.message : builder.caption != null ? builder.caption : null;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.CHECKIN;
    }

}
