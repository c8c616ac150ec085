/*
 * Answers queries with a MatrixCursor of the posts that DataService lists as invisible and that
 * carry at least one stored hashtag. The URI, projection, selection and sort order are all
 * ignored. query binds a DataService connection and loads the posts. wrapInCursor keeps only the
 * posts that pass hasAnyTag and turns each into a HashtagItemInfo. The common fields come from
 * convertTextOnly, and a title and image are then added according to the post's concrete type.
 * Inserts, deletes and updates are not supported.
 */
package com.tellerix.android.newsfeed.hashtag;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.util.Log;

import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.facebook.model.posts.VideoPost;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.feedcommon.hashtag.NetworkType;

import java.util.List;

/**
 * Provides a {@link Cursor} of the {@link BasicFacebookPost}s matching the stored hash tags
 * 
 */
public class FacebookHashtagContentProvider extends ContentProvider {

    private static final String TAG = FacebookHashtagContentProvider.class.getName();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        String[] tags = HashtagDAO.getTags(getContext());
        // The connection is unbound in finally, so it is released whether binding, loading or
        // cursor building succeeds or throws. Any exception along that path is logged and makes
        // the query return null instead of a cursor.
        DataService.DataServiceConnection c = new DataService.DataServiceConnection(getContext());
        try {
            List<BasicFacebookPost> posts = c.bind().getInvisiblePosts();
            return wrapInCursor(posts, tags);
        } catch (Exception e) {
            Log.w(TAG, "Failed to bind to DataService", e);
            return null;
        } finally {
            c.unbind();
        }
    }

    private Cursor wrapInCursor(List<BasicFacebookPost> posts,
            String[] tags) {
        // The columns always come from HashtagDAO.sPostsProjection, whatever projection the caller
        // passed.
        MatrixCursor cursor = new MatrixCursor(HashtagDAO.sPostsProjection);
        for (BasicFacebookPost facebookPost : posts) {
            if (hasAnyTag(facebookPost,tags)){
                // The types are tested in this order and the first match wins. A post that matches
                // none of the four types is still added, carrying only the common text fields.
                if (facebookPost instanceof AlbumPost) {
                    AlbumPost albumPost = (AlbumPost) facebookPost;
                    HashtagItemInfo infos = convertTextOnly(facebookPost);
                    infos.title = albumPost.getTitle();
                    // Only the first album photo supplies the image. If the photo list is null or
                    // empty, the image fields keep the defaults from convertTextOnly.
                    if (albumPost.listAlbumPhotos()!= null && albumPost.listAlbumPhotos().length > 0) {
                        infos.imgUrl = albumPost.listAlbumPhotos()[0].url;
                        infos.imgWidth = albumPost.listAlbumPhotos()[0].width;
                        infos.imgHeight = albumPost.listAlbumPhotos()[0].height;
                    }
                    HashtagDAO.fillCursor(cursor, infos);

                } else if (facebookPost instanceof PhotoPost) {
                    PhotoPost photoPost = (PhotoPost) facebookPost;
                    HashtagItemInfo infos = convertTextOnly(facebookPost);
                    infos.title = photoPost.getDescription();
                    // With no photo, the row has only the description as title and no image
                    // fields.
                    if (photoPost.getPhoto() != null) {
                        infos.imgUrl = photoPost.getPhoto().url;
                        infos.imgWidth = photoPost.getPhoto().width;
                        infos.imgHeight = photoPost.getPhoto().height;
                    }
                    HashtagDAO.fillCursor(cursor, infos);
                } else if (facebookPost instanceof VideoPost) {
                    VideoPost videoPost = (VideoPost) facebookPost;
                    HashtagItemInfo infos = convertTextOnly(facebookPost);
                    infos.title = videoPost.getTitle();
                    infos.imgUrl = videoPost.getImageUrl();
                    infos.imgWidth = videoPost.getSnapshotWidth();
                    infos.imgHeight = videoPost.getSnapshotHeight();
                    // Only video posts set isVideo. Every other branch leaves it at the
                    // HashtagItemInfo default.
                    infos.isVideo = true;
                    HashtagDAO.fillCursor(cursor, infos);

                } else if (facebookPost instanceof LinkPost) {
                    LinkPost linkPost = (LinkPost) facebookPost;
                    HashtagItemInfo infos = convertTextOnly(facebookPost);
                    infos.title = linkPost.getTitle();
                    infos.imgUrl = linkPost.getImageUrl();
                    infos.imgWidth = linkPost.getImageWidth();
                    infos.imgHeight = linkPost.getImageHeight();
                    HashtagDAO.fillCursor(cursor, infos);

                } else {
                    HashtagDAO.fillCursor(cursor, convertTextOnly(facebookPost));
                }
            }
        }

        return cursor;
    }

    /**
     * Returns on the first tag the post carries. An empty tag array therefore matches nothing, and
     * the cursor stays empty.
     */
    private boolean hasAnyTag(BasicFacebookPost facebookPost, String[] tags) {
        for(String tag:tags){
            if(facebookPost.hasHashTag(tag)){
                return true;
            }
        }
        return false;
    }
    
    private HashtagItemInfo convertTextOnly(BasicFacebookPost facebookPost) {
        HashtagItemInfo info = new HashtagItemInfo();
        // The numeric id is the second underscore-separated part of the post id. For example,
        // "123_456" splits into ["123","456"] and gives 456. An id without an underscore or with a
        // non-numeric second part throws here, which makes query return null.
        info.id = Long.parseLong(facebookPost.getPostId().split("_")[1]);
        info.message = facebookPost.getMessage();
        info.authorName = facebookPost.getUser().getFullName();
        info.feed = NetworkType.FACEBOOK;
        info.postId = facebookPost.getPostId();
        info.createTime = facebookPost.getTimestamp();
        info.tag = facebookPost.getHashTags();
        // The details link uses the full post id, not the parsed numeric id.
        info.intentData = "details://com.tellerix.android.facebook/" + facebookPost.getPostId();

        return info;
    }

    @Override
    public String getType(Uri uri) {
        // The same type string is returned for every URI.
        return "hashtag_feed/facebook";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

}
