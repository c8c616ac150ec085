/*
 * Photo post that decides during parse whether it is really an album. It becomes an AlbumPost when
 * the object type is "album", there is more than one media item, or the album type is REGULAR,
 * unless the status type is "tagged_in_photo". Otherwise it keeps the first media photo, which
 * getImageUrl prefers and buildFeedbackUri needs, together with the album id, to build a photo
 * URI.
 */
package com.tellerix.facebook.model.posts;

import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.fql.FacebookFQLAlbumInfo;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

public class PhotoPost extends BasicFacebookPost {

    private static final String PHOTO_KATANA_URI_TEMPLATE = "fb://photo/%s/%s/%s";

    private static final long serialVersionUID = -6990230216516397855L;

    private FacebookFQLAlbumInfo.AlbumType mAlbumType;
    private final String mImageUrl;
    private final String mName;
    private final String mDescription;
    private final String mMessage;
    private final String mStatusType;
    private Photo mPhoto;
    private String mAlbumId;

    public PhotoPost(Builder builder) {
        super(builder);
        mImageUrl = builder.imageUrl;
        mName = builder.name;
        mDescription = builder.description;
        // Story and message are merged by the base-class helper into the one message returned by
        // getMessage.
        mMessage = joinMessages(builder.story, builder.message);
        mStatusType = builder.statusType;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.PHOTO;
    }

    public Photo getPhoto() {
        return mPhoto;
    }

    public String getImageUrl() {
        Photo photo = getPhoto();
        // After parse, the parsed photo's URL wins over the builder URL.
        return photo != null ? photo.url.toString() : mImageUrl; 
    }

    @Override
    public String getMessage() {
        return mMessage;
    }

    public String getName() {
        return mName;
    }

    public String getDescription() {
        return mDescription;
    }

    public FacebookFQLAlbumInfo.AlbumType getAlbumType() {
        return mAlbumType;
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        FacebookFQLAlbumInfo albumInfo = fqlPosts.getAlbumInfo();
        // Album info is read first because a REGULAR album type is one of the triggers for the
        // album test below.
        if (albumInfo != null) {
            mAlbumType = albumInfo.type;
            mAlbumId = albumInfo.id;            
        }
        BasicFacebookPost result;
        // Two media items give an album for any status type except "tagged_in_photo", which stays
        // a single photo even inside an album.
        if (("album".equals(fqlPosts.getObjectType()) ||
                fqlPosts.getMediaCount() > 1 ||
                mAlbumType == FacebookFQLAlbumInfo.AlbumType.REGULAR) &&
                !"tagged_in_photo".equals(mStatusType)) {
            // Returns the new AlbumPost's parse result in place of this post.
            result = new AlbumPost(this).parseFacebookData(fqlPosts);
        } else {
            mPhoto = fqlPosts.getMediaPhoto(0);
            result = super.parseFacebookData(fqlPosts);
        }
        return result;
    }

    @Override
    public Uri buildFeedbackUri() {
        Uri result;
        if (getUser() != null && mPhoto != null && !TextUtils.isEmpty(mAlbumId)) {
            String subString = String.format(PHOTO_KATANA_URI_TEMPLATE, getUser().getUid(), mAlbumId, mPhoto.id);
            result = Uri.parse(subString);
        } else {
            result = super.buildFeedbackUri();
        }
        return result;
    }

}
