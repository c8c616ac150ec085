/*
 * Link post holding title, body, link and image URL from the builder, with gaps filled from the
 * FQL attachment during parse. parseFacebookData can hand the post off to an EventPost, or reject
 * it with null when it has neither title nor body. The display template starts as NO_IMAGE and is
 * chosen later from the image size reported through handleImageSizeDetected. copyFrom merges
 * refreshed data but keeps the measured size while the image URL is unchanged.
 */
package com.tellerix.facebook.model.posts;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.newsfeed.templates.FacebookAppNameHelper;
import com.tellerix.android.newsfeed.util.LinkViewHelper;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.RequiresImageSize;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import org.json.JSONException;
import org.json.JSONObject;

public class LinkPost extends BasicFacebookPost implements RequiresImageSize {

    /**
     * The layout chosen from the measured image size; NO_IMAGE covers both an unmeasured image and
     * one that fits no size class.
     */
    public static enum TemplateType {
        NO_IMAGE,
        BIG_IMAGE,
        PORTRAIT_IMAGE,
        LANDSCAPE_IMAGE,
        SMALL_IMAGE
    }

    private static final long serialVersionUID = 4451456824943957320L;
    private String mImageUrl;
    private String mBody;
    private String mLink;
    private String mTitle;
    private String mCaption;
    private String mAppName;
    private TemplateType mTemplateType;
    private int mImageWidth;
    private int mImageHeight;

    public LinkPost(Builder builder) {
        super(builder);
        mImageUrl = builder.imageUrl;
        // Stays NO_IMAGE until handleImageSizeDetected reports a size.
        mTemplateType = TemplateType.NO_IMAGE;
        mBody = builder.description;
        mLink = builder.postLink;
        mTitle = builder.name;
        mAppName = builder.appName;
    }

    @Override
    public void copyFrom(BasicFacebookPost fromPost) {
        super.copyFrom(fromPost);
        if (fromPost instanceof LinkPost) {
            LinkPost linkPost = (LinkPost) fromPost;
            mBody = linkPost.mBody;
            mLink = linkPost.mLink;
            mTitle = linkPost.mTitle;
            mCaption = linkPost.mCaption;
            mAppName = linkPost.mAppName;
            // update image size only if image url has changed
            if (mImageUrl == null || !mImageUrl.equals(linkPost.mImageUrl)) {
                mImageUrl = linkPost.mImageUrl;
                mTemplateType = linkPost.mTemplateType;
                mImageWidth = linkPost.mImageWidth;
                mImageHeight = linkPost.mImageHeight;
            }
        }
    }

    public String getLink() {
        return mLink;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.LINK;
    }

    public TemplateType getTemplateType() {
        return mTemplateType;
    }

    @Override
    public void handleImageSizeDetected(Context context, int imageWidth, int imageHeight) {
        mTemplateType = getTemplateType(context, imageWidth, imageHeight);
    }

    /**
     * Also stores the dimensions as a side effect. The checks run in a fixed order and the first
     * match wins, so an image that passes both the big and landscape tests becomes BIG_IMAGE.
     */
    private TemplateType getTemplateType(Context context, int imageWidth, int imageHeight) {
        TemplateType result;
        mImageWidth = imageWidth;
        mImageHeight = imageHeight;
        if (LinkViewHelper.isBigImage(context, imageWidth, imageHeight)) {
            result = TemplateType.BIG_IMAGE;
        } else if (LinkViewHelper.isLandscapeImage(context, imageWidth, imageHeight)) {
            result = TemplateType.LANDSCAPE_IMAGE;
        } else if (LinkViewHelper.isPortraitImage(context, imageWidth, imageHeight)) {
            result = TemplateType.PORTRAIT_IMAGE;
        } else if (LinkViewHelper.isSmallImage(context, imageWidth, imageHeight)) {
            result = TemplateType.SMALL_IMAGE;
        } else {
            result = TemplateType.NO_IMAGE;
        }
        return result;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    public int getImageWidth() {
        return mImageWidth;
    }

    public int getImageHeight() {
        return mImageHeight;
    }

    public String getBody() {
        return mBody;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSource() {
        // The helper picks between the FQL caption and the builder's app name.
        return FacebookAppNameHelper.chooseString(mCaption, mAppName);
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        BasicFacebookPost result;
        // For event objects the post is replaced: the returned value is the EventPost's parse
        // result, which may be null, not this object.
        if ("event".equals(fqlPosts.getObjectType())) {
            result = new EventPost(this).parseFacebookData(fqlPosts);
        } else {
            JSONObject attachment = fqlPosts.getAttachment();
            // Builder values take precedence, and the attachment only fills empty ones; optString
            // yields "" for a missing key, so a missing name leaves the title empty.
            if (TextUtils.isEmpty(mTitle)) {
                mTitle = attachment.optString("name");
            }
            if (TextUtils.isEmpty(mBody)) {
                mBody = attachment.optString("description");
            }
            // Rejects a link that has neither a title nor a body.
            if (TextUtils.isEmpty(mTitle) && TextUtils.isEmpty(mBody)) {
                result = null;
            } else {
                if (TextUtils.isEmpty(mLink)) {
                    // use href data if exists
                    mLink = fqlPosts.getHref();
                }
                if (TextUtils.isEmpty(mLink)) {
                    // parse from attachment
                    try {
                        // Falls back to the first attachment media item's href, URL-decoded; if
                        // that path is missing, the JSONException is swallowed and mLink keeps its
                        // empty value.
                        mLink = Uri.decode(attachment.getJSONArray("media").getJSONObject(0).getString("href"));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                // image data
                Photo imageData = fqlPosts.getMediaPhoto(0);
                // Without a first media photo, the builder's image URL is kept.
                if (imageData != null) {
                    mImageUrl = imageData.url;
                }
                // The caption is always replaced by the FQL value, even when that value is null.
                mCaption = fqlPosts.getCaption();
                result = super.parseFacebookData(fqlPosts);
            }
        }
        return result;
    }

}
