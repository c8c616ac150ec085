/*
 * Post with SWF attachment whose message comes from four builder fields and whose title and body
 * come from the FQL attachment during parse.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import org.json.JSONObject;

public class SwfPost extends BasicFacebookPost {

    private static final long serialVersionUID = 7382983555152018025L;

    /**
     * Title and body are null until parseFacebookData sets them.
     */
    private volatile String mTitle;
    private volatile String mBody;
    private final String mImageUrl;
    private final String mMessage;

    public SwfPost(Builder builder) {
        super(builder);
        mImageUrl = builder.imageUrl;
        mMessage = joinMessages(builder.story, builder.message, builder.description, builder.name);
    }

    public String getTitle() {
        return mTitle;
    }

    public String getBody() {
        return mBody;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.SWF;
    }

    public String getImageUrl() {
        return mImageUrl;
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        JSONObject attachment = fqlPosts.getAttachment();
        // The attachment's name becomes the title and its caption the body; optString gives "" for
        // a missing key, so after parse neither is null.
        mTitle = attachment.optString("name");
        mBody = attachment.optString("caption");
        return super.parseFacebookData(fqlPosts);
    }
}
