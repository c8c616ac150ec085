/*
 * Describes one link or image attached to a tweet and fills it in two ways. resolveTinyUrls
 * follows the link over HTTP and, for an image content type, switches the entry to MEDIA and reads
 * the image bounds. updateExtendedInfo copies title, text and image fields from a preview JSON.
 * The has* predicates then tell callers whether the entry has anything to show. mLoaded becomes
 * true once a preview or image is known, and false for a plain article link.
 */
package com.tellerix.android.twitter.lib;

import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.inqtwitterfeedlib.LinkUtils;

import java.io.Serializable;

import org.json.JSONObject;

public class TweetExtendedInfo implements Serializable {
  private static final long serialVersionUID = 7933377256230456203L;

  private static final String TAG = TweetExtendedInfo.class.getSimpleName();

  public enum infoType {
    ARTICLE, MEDIA
  }

  /**
   * Starts as the type given to the constructor; resolveTinyUrls may switch it once the content
   * type is known.
   */
  public infoType mType;
  public String mUrl;
  public String mTitle;
  public String mText;
  public String mImageUrl;
  public Boolean mLoaded;
  public int mImageWidth;
  public int mImageHeight;

  public TweetExtendedInfo(infoType type, String url) {
    super();
    mType = type;
    mUrl = url;
    mLoaded = false;
  }

  /**
   * The image fields are cleared first, so JSON that lacks any one of image_url, image_width or
   * image_height leaves the entry with no media. Title and text are overwritten only when their
   * keys exist. A parse failure, such as a width of "abc", is logged and keeps whatever was copied
   * before it.
   */
  public void updateExtendedInfo(JSONObject result_json) {
    mLoaded = true;
    mImageUrl = "";
    mImageWidth = 0;
    mImageHeight = 0;

    if (result_json != null) {
      try {
        Log.d(TAG, "JSON:"+ result_json.toString());

        if (result_json.has("title")) {
          mTitle = result_json.getString("title");
        }

        if (result_json.has("text")) {
          mText = result_json.getString("text");
        }

          if (result_json.has("image_url") && result_json.has("image_width") && result_json.has("image_height")) {
            mImageUrl = result_json.getString("image_url");
            // Dimensions are read as strings and parsed, so "640" becomes 640.
            mImageWidth = Integer.parseInt(result_json.getString("image_width"));
            mImageHeight = Integer.parseInt(result_json.getString("image_height"));
          }
      } catch (Exception e) {
        Log.e(TAG,"JSONException:"+e.getMessage());
      }
    }
  }

  /**
   * All three must hold: a width of 0, a height of 0 or an empty URL means there is nothing to
   * preview.
   */
  public boolean hasMediaContent() {
    return ((mImageWidth!=0)&&(mImageHeight!=0)&&(!TextUtils.isEmpty(mImageUrl)));
  }

  public boolean hasTitle() {
    return !TextUtils.isEmpty(mTitle);
  }

  public boolean hasText() {
    return !TextUtils.isEmpty(mText);
  }

  /**
   * Resolves a shortened URL and does a HTTP Head on it to determine if it is URL or Media content.
   * For Media content we fetch the image bounds.
   */
  public void resolveTinyUrls() {
    try {
      String url = HTTPHelper.resolveTinyUrl(mUrl);
      // On failure mUrl keeps its unresolved value, and the content-type probe below still runs
      // against it.
      mUrl = LinkUtils.processLink(url);
    } catch (Exception e) {
      Log.e(TAG, "Cannot resolve tinyurl: " + e.toString());
    }
    try {
      String contentType = HTTPHelper.getContentTypeFromUrl(mUrl);
      // A missing content type leaves the type, the flag and the image fields untouched.
      if (contentType != null) {
        if (HTTPHelper.isImageContentType(contentType)) {
          Log.d(TAG, "Link type: MEDIA, url: " + mUrl);
          mType = infoType.MEDIA;
          mImageUrl = mUrl;
          mLoaded = true; // this will be marked that there is preview to show
          try {
            // fetch the header of the part - without the real content
            BitmapFactory.Options opts = HTTPHelper.getBitmapHeaderFromUrl(mUrl);
            // If the header fetch throws, the bounds keep their previous values, so
            // hasMediaContent can still be false for a MEDIA entry.
            mImageWidth = opts.outWidth;
            mImageHeight = opts.outHeight;
            Log.d(TAG, "Link type: MEDIA(" + mImageWidth + "x" + mImageHeight + "), url: " + mUrl);
          } catch (Exception e) {
            Log.e(TAG, "Link type: MEDIA(cannot find image bounds), url: " + mUrl + " exception: " + e.toString());
          }
        } else {
          Log.d(TAG, "Link type: ARTICLE, url: " + mUrl);
          mType = infoType.ARTICLE;
          mLoaded = false; // this will be marked as URL
        }
      } else {
        Log.d(TAG, "cannot retrieve content type (missing header)");
      }
    } catch (Exception e) {
      Log.e(TAG, "Cannot get content type for url: " + mUrl);
    }
  }
  
}
