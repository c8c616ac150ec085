/*
 * Status post whose message merges story, message, description and name, and which is rejected at
 * parse when that merged text is empty.
 */
package com.tellerix.facebook.model.posts;

import android.text.TextUtils;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

public class StatusPost extends BasicFacebookPost {

    private static final long serialVersionUID = -3218706950743570489L;

    private String mMessage;

    public StatusPost(Builder builder) {
        super(builder);
        mMessage = joinMessages(builder.story, builder.message, builder.description, builder.name);
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.STATUS;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        // A null result drops posts with nothing to show; otherwise the base parser runs.
        return TextUtils.isEmpty(mMessage) ? null : super.parseFacebookData(fqlPosts);
    }
}
