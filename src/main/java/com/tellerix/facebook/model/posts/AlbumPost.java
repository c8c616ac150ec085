/*
 * Models a Facebook album post, either from a builder or converted from a PhotoPost that turned
 * out to be an album. parseFacebookData fills the album id, name, description and photo count from
 * the FQL album info and gathers the post's media photos, then hands off to the base parser.
 * buildFeedbackUri builds an album URI only after that parse has set the album id; until then it
 * uses the base URI.
 */
package com.tellerix.facebook.model.posts;

import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.fql.FacebookFQLAlbumInfo;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import java.util.ArrayList;
import java.util.List;

public class AlbumPost extends BasicFacebookPost {
    private static final String ALBUM_KATANA_URI_TEMPLATE = "fb://album/%s?owner=%s";

    private static final long serialVersionUID = -6919385477307237535L;

    private int mPhotoCount;
    private Photo[] mPhotoList;
    private String mName;
    private String mDescription;
    private String mAlbumId;

    public AlbumPost(Builder builder) {
        super(builder);
    }

    /**
     * Used by PhotoPost when it converts itself to an album; its name and description stay as
     * defaults, and album info from the later parse replaces them.
     */
    public AlbumPost(PhotoPost photoPost) {
        super(photoPost);
        mName = photoPost.getName();
        mDescription = photoPost.getDescription();
    }

    public String getTitle() {
        return mName;
    }

    public int getPhotoCount() {
        return mPhotoCount;
    }

    public String getAlbumDescription() {
        return mDescription;
    }

    /**
     * @return photos attached to the album post.
     */
    public Photo[] listAlbumPhotos() {
        return mPhotoList;
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.ALBUM;
    }

    @Override
    public BasicFacebookPost parseFacebookData(FacebookFQLPostData fqlPosts) {
        // album info data
        FacebookFQLAlbumInfo albumInfo = fqlPosts.getAlbumInfo();
        // Without album info, the photo count stays 0 and name and description keep the values
        // from the constructor.
        if (albumInfo != null) {
            mAlbumId = albumInfo.id;
            mName = albumInfo.name;
            mDescription = albumInfo.description;
            mPhotoCount = albumInfo.photoCount;
        }
        // image data
        List<Photo> photoList = new ArrayList<Photo>();
        int count = fqlPosts.getMediaCount();
        // Null photos are skipped, so the array can be shorter than the media count; a count of 3
        // with index 1 null gives 2 photos.
        for (int index = 0; index < count; ++index) {
            Photo imageData = fqlPosts.getMediaPhoto(index);
            if (imageData != null) {
                photoList.add(imageData);
            }
        }
        // mPhotoList stays null until this parse runs.
        mPhotoList = photoList.toArray(new Photo[photoList.size()]);
        return super.parseFacebookData(fqlPosts);
    }

    @Override
    public Uri buildFeedbackUri() {
        return (getUser() != null && !TextUtils.isEmpty(mAlbumId)) ? Uri.parse(String.format(
                ALBUM_KATANA_URI_TEMPLATE, mAlbumId, getUser().getUid())) : super
                        .buildFeedbackUri();
    }

}
