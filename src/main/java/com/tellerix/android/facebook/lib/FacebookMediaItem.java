/*
 * Holds one media attachment of a post, read from a cursor row, and loads its image from the src
 * URL through an authenticated FacebookLib. Setters can change fields after construction; getItem
 * reads postId, _id and src at the time it is called.
 */
package com.tellerix.android.facebook.lib;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.util.Log;

public class FacebookMediaItem
{
    private static final String TAG = FacebookMediaItem.class.getSimpleName();

    private String _id;

    private String postId;
    private String alt;
    private String href;
    private String src;
    private String type;

    private String photoPhotoId;
    private String photoAlbumId;
    private String photoAlbumOwner;

    /**
     * Reads all nine columns by name without checking that each exists, so the cursor is expected
     * to supply every one; the photo fields use columns named with "_dot_".
     */
    public FacebookMediaItem(Cursor cursor)
    {
        this._id = cursor.getString(cursor.getColumnIndex("_id"));
        this.postId = cursor.getString(cursor.getColumnIndex("post_id"));
        this.alt = cursor.getString(cursor.getColumnIndex("alt"));
        this.href = cursor.getString(cursor.getColumnIndex("href"));
        this.src = cursor.getString(cursor.getColumnIndex("src"));
        this.type = cursor.getString(cursor.getColumnIndex("type"));

        this.photoPhotoId = cursor.getString(cursor.getColumnIndex("photo_dot_pid"));
        this.photoAlbumId = cursor.getString(cursor.getColumnIndex("photo_dot_aid"));
        this.photoAlbumOwner = cursor.getString(cursor.getColumnIndex("photo_dot_owner"));
    }

    public String getLocalId()
    {
        return _id;
    }

    public String getPostId()
    {
        return postId;
    }

    public void setPostId(String postId)
    {
        this.postId = postId;
    }

    public String getAlt()
    {
        return alt;
    }

    public void setAlt(String alt)
    {
        this.alt = alt;
    }

    public String getHref()
    {
        return href;
    }

    public void setHref(String href)
    {
        this.href = href;
    }

    public String getSrc()
    {
        return src;
    }

    public void setSrc(String src)
    {
        this.src = src;
    }

    public Bitmap getItem(Context context, ContentObserver dataObserver)
    {
        Bitmap bitmap = null;

        try
        {
            FacebookLib lib = FacebookLib.getAuthenticatedLib(context);
            // The cache key joins the post id's hash, passed through Math.abs, with the local id,
            // e.g. "media/12345/7".
            bitmap = lib.getBitmap("media/" + Math.abs(this.postId.hashCode()) + "/" + this._id, src, dataObserver);
        }
        catch (AuthenticationFailure e)
        {
            // When no authenticated lib is available the failure is only logged at debug level and
            // null is returned.
            Log.d(TAG, e.getMessage());
        }

        return bitmap;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }

    public String getPhotoPhotoId()
    {
        return photoPhotoId;
    }

    public void setPhotoPhotoId(String photoPhotoId)
    {
        this.photoPhotoId = photoPhotoId;
    }

    public String getPhotoAlbumId()
    {
        return photoAlbumId;
    }

    public void setPhotoAlbumId(String photoAlbumId)
    {
        this.photoAlbumId = photoAlbumId;
    }

    public String getPhotoAlbumOwner()
    {
        return photoAlbumOwner;
    }

    public void setPhotoAlbumOwner(String photoAlbumOwner)
    {
        this.photoAlbumOwner = photoAlbumOwner;
    }
}
