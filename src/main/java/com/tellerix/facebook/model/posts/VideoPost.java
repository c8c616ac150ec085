package com.tellerix.facebook.model.posts;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.RequiresImageSize;
import com.tellerix.facebook.model.fql.FacebookFQLHelper;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

public class VideoPost extends BasicFacebookPost implements RequiresImageSize {

    private static final long serialVersionUID = 8332949140679082841L;
    private String mImageUrl;
    private String mLink;
    private String mSource;
    private String mVideoTitle;
    private String mDescription;
    private int mSnapshotWidth;
    private int mSnapshotHeight;

    public VideoPost(Builder builder) {
        super(builder);
        // Uses the full-size image URL when the helper finds one, otherwise the builder URL
        // unchanged.
        String imageUrl = FacebookFQLHelper.getFullImageUrl(builder.imageUrl);
        if (imageUrl == null) {
            imageUrl = builder.imageUrl;
        }
        mImageUrl = imageUrl;
        mVideoTitle = builder.name;
        mDescription = builder.description;
        mLink = builder.postLink;
    }

    @Override
    public void copyFrom(BasicFacebookPost fromPost) {
        super.copyFrom(fromPost);
        if (fromPost instanceof VideoPost) {
            VideoPost videoPost = (VideoPost) fromPost;
            mLink = videoPost.mLink;
            mDescription = videoPost.mDescription;
            mVideoTitle = videoPost.mVideoTitle;
            // update image size only if image url has changed
            if (mImageUrl == null || !mImageUrl.equals(videoPost.mImageUrl)) {
                mImageUrl = videoPost.mImageUrl;
                mSnapshotWidth = videoPost.mSnapshotWidth;
                mSnapshotHeight = videoPost.mSnapshotHeight;
            }
        }
    }

    /**
     * Get the video title
     *
     * @return the video title if one exists, otherwise {@code null}.
     */
    public String getTitle() {
        return mVideoTitle;
    }

    /**
     * Get the display URL of the video if it exists
     *
     * @return the display URL if exists, otherwise {@code null}
     */
    public String getDisplayUrl() {
        return null;
    }

    /**
     * Get the Uri for a YouTube video if one exists.
     *
     * @param ctx the context
     * @return the YouTube video's Uri.
     */
    public Uri getYoutubeVideoUri(Context ctx) {
        return null;
    }

    /**
     * Get the video's description.
     *
     * @return the video description that exists, otherwise {@code null}.
     */
    public String getVideoDescription() {
        return mDescription;
    }

    public String getSource() {
        String result;
        // The host is computed once from the link and cached. With no link the source is null.
        if (mSource != null) {
            result = mSource;
        } else if (mLink == null) {
            result = null;
        } else {
            mSource = Uri.parse(mLink).getHost();
            result = mSource;
        }
        return result;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.VIDEO;
    }

    @Override
    public String getImageUrl() {
        return mImageUrl;
    }

    public String getPostLink() {
        return mLink;
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        String href = fqlPosts.getHref();
        // href replaces the builder link only when it is not empty.
        if (!TextUtils.isEmpty(href)) {
            mLink = href;
        }
        // image data
        Photo imageData = fqlPosts.getMediaPhoto(0);
        // The first media photo replaces the image URL only when it is present.
        if (imageData != null) {
            mImageUrl = imageData.url;
        }
        return super.parseFacebookData(fqlPosts);
    }

    @Override
    public void handleImageSizeDetected(Context context, int imageWidth, int imageHeight) {
        // Only the size is stored. Unlike LinkPost, no template type is derived.
        mSnapshotWidth = imageWidth;
        mSnapshotHeight = imageHeight;
    }

    public int getSnapshotWidth() {
        return mSnapshotWidth;
    }

    public int getSnapshotHeight() {
        return mSnapshotHeight;
    }
}
