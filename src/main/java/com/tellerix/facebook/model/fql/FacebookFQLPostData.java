/*
 * Wraps one stream row of a parsed FQL response and answers questions about its attachment, media,
 * likes, target user and event. Detail that lives in the other result sets (big photos, albums,
 * events, users) is fetched through the owning FacebookFQLQuery. That query builds and caches its
 * lookup maps on first use, so it must have parsed its response before these lookups run. A
 * missing likes object or media array gives false, zero, -1 or null from the related getters.
 */
package com.tellerix.facebook.model.fql;

import android.text.TextUtils;
import android.util.Log;

import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.Photo;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookFQLPostData {

    private static final String TAG = FacebookFQLPostData.class.getSimpleName();

    private final String mPostId;

    private final long mTargetId;

    private final FacebookFQLQuery mQuery;

    private final JSONObject mAttachment;

    private final JSONObject mLikes;

    private final JSONArray mMedia;

    public FacebookFQLPostData(final FacebookFQLQuery query, final JSONObject json) {
        mQuery = query;
        mPostId = json.optString("post_id");
        mTargetId = json.optLong("target_id");
        mAttachment = json.optJSONObject("attachment");
        // Media is read once here; getMediaCount and getMedia treat a missing array as empty.
        mMedia = mAttachment.optJSONArray("media");
        mLikes = json.optJSONObject("likes");
    }

    public String getPostId() {
        return mPostId;
    }

    public JSONObject getAttachment() {
        return mAttachment;
    }
    
    public String getObjectType() {
        return mAttachment.optString("fb_object_type");
    }

    public int getMediaCount() {
        return mMedia != null ? mMedia.length() : 0;
    }

    public JSONObject getMedia(final int mediaIndex) {
        return mMedia != null ? mMedia.optJSONObject(mediaIndex) : null;
    }

    /**
     * Tries sources in order. With no photo object, the decoded src becomes a Photo with an empty
     * id and -1 sizes. With a pid, the query's big photo wins, then the src URL with the photo's
     * width and height (default -1), then the largest entry of the images array. An empty pid or
     * no usable source gives null.
     */
    public Photo getMediaPhoto(final int mediaIndex) {
        Photo result;
        JSONObject jsonMedia = getMedia(mediaIndex);
        if (jsonMedia == null) {
            result = null;
        } else {
            JSONObject jsonPhoto = jsonMedia.optJSONObject("photo");
            if (jsonPhoto == null) {
                String url = FacebookFQLHelper.getFullImageUrl(jsonMedia.optString("src"));
                if (url != null) {
                    result = new Photo("", url, -1, -1);
                } else {
                    result = null;
                }
            } else {
                String pid = jsonPhoto.optString("pid");
                if (TextUtils.isEmpty(pid)) {
                    result = null;
                } else{
                    result = mQuery.getBigPhoto(pid);
                    if (result == null) {
                        String url = FacebookFQLHelper.getFullImageUrl(jsonMedia.optString("src"));
                        if (url != null) {
                            int width = jsonPhoto.optInt("width", -1);
                            int height = jsonPhoto.optInt("height", -1);
                            result = new Photo(pid, url, width, height);
                        } else {
                            JSONArray jsonImages = jsonPhoto.optJSONArray("images");
                            if (jsonImages != null) {
                                String extractedUrl = null;
                                int extractedWidth = 0;
                                int extractedHeight = 0;
                                // The first entry is taken unconditionally, and a later one
                                // replaces it only when both sides are strictly larger. For
                                // 400x300, 800x200, 1000x600, the second is rejected (200 < 300)
                                // and 1000x600 is kept. An entry with an empty src leaves the
                                // choice open, so the next entry is taken.
                                for (int i = 0; i < jsonImages.length(); i++) {
                                    JSONObject jsonImage = jsonImages.optJSONObject(i);
                                    int width = jsonImage.optInt("width");
                                    int height = jsonImage.optInt("height");
                                    if (TextUtils.isEmpty(extractedUrl) || (extractedWidth < width && extractedHeight < height)) {
                                        extractedUrl = jsonImage.optString("src");
                                        extractedWidth = width;
                                        extractedHeight = height;
                                    }
                                }
                                if (!TextUtils.isEmpty(extractedUrl)) {
                                    result = new Photo(pid, extractedUrl, extractedWidth, extractedHeight);
                                } else {
                                    result = null;
                                }
                            } else {
                                result = null;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Only the first media entry's album id is used. A post whose first media has no photo object
     * or aid gives null, even if later entries have one.
     */
    public FacebookFQLAlbumInfo getAlbumInfo() {
        FacebookFQLAlbumInfo result;
        JSONObject media = getMedia(0);
        if (media == null) {
            result = null;
        } else {
            JSONObject photo = media.optJSONObject("photo");
            String aid;
            if (photo != null) {
                aid = photo.optString("aid");
            } else {
                aid = null;
            }
            if (!TextUtils.isEmpty(aid)) {
                result = mQuery.getAlbumInfo(aid);
            } else {
                result = null;
            }
        }
        return result;
    }

    /**
     * @return Object with the event information.
     */
    public FacebookFQLEventInfo getEventInfo() {
        FacebookFQLEventInfo result;
        // Takes the text after the first underscore, so post id "100_200" yields event id 200,
        // matching how the event query derives eid from post_id. With no underscore, the whole id
        // is used.
        String eid = mPostId.substring(mPostId.indexOf('_') + 1);
        try {
            long id = Long.decode(eid);
            result = mQuery.getEvenInfo(id);
        } catch (NumberFormatException e) {
            // A non-numeric suffix is logged at debug level and gives a null result.
            Log.d(TAG, "Error retrieving event info: ", e);
            result = null;
        }
        return result;
    }

    public FacebookUser getTargetUser() {
        return mQuery.getUserInfo(mTargetId);
    }

    public String getHref() {
        return mAttachment.optString("href");
    }

    public String getCaption() {
        return mAttachment.optString("caption");
    }

    public boolean hasLikesInfo() {
        return mLikes != null;
    }

    public boolean canBeLiked() {
        return mLikes != null ? mLikes.optBoolean("can_like") : false;
    }

    public boolean getUserLikes() {
        return mLikes != null ? mLikes.optBoolean("user_likes") : false;
    }

    /**
     * -1 covers both an absent likes object and an absent count; hasLikesInfo tells which one
     * applies.
     */
    public int getLikesCount() {
        return mLikes != null ? mLikes.optInt("count", -1) : -1;
    }
}
