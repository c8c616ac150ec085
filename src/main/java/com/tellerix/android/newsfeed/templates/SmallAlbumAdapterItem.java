package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.expanded.ZoomImageActivity_;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.fbnewsfeed.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Implements to display album post.
 */
public class SmallAlbumAdapterItem extends BaseAdapterItem {

  private static final String TAG = SmallAlbumAdapterItem.class.getSimpleName();
  private static final String ALBUM_URI_START = "album://?";
  private static final int MAX_IMAGES_IN_ALBUM = 3;
  /**
   * Pixel sizes are read once from resources and shared by all instances; sSizesAreInitialized
   * guards that read.
   */
  private static int sImageWidth;
  private static int sImageHeight;
  private static boolean sSizesAreInitialized;

  private final String mTitle;
  private final int mAlbumCount;

  private final String mAlbumDescription;

  /**
   * Null when the album has no photos or encoding failed; in that case taps on the image are
   * ignored.
   */
  private String mImageUrl;

  public SmallAlbumAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType templateType, AlbumPost page, IDataService dataService) {
    super(context, layoutInflater, templateType, page, dataService);
    mLayoutInflater = layoutInflater;
    mTitle = page.getTitle();
    mAlbumCount = page.getPhotoCount();
    mAlbumDescription = page.getAlbumDescription();
    if (!sSizesAreInitialized) {
      sImageWidth = context.getResources().getDimensionPixelSize(R.dimen.small_album_image_width);
      sImageHeight = context.getResources().getDimensionPixelSize(R.dimen.small_album_image_heigh);
      sSizesAreInitialized = true;
    }
    // The sizes must already be loaded at this point, because they become total_width and
    // total_height in the URL.
    mImageUrl = buildAlbumUrl(page.listAlbumPhotos(), sImageWidth, sImageHeight);
  }

  private String buildAlbumUrl(Photo[] photos, int totalWidth, int totalHeight) {
    if (photos == null || photos.length == 0) {
      return null;
    }
    StringBuilder sb = new StringBuilder();
    sb.append(ALBUM_URI_START);
    // Photos beyond MAX_IMAGES_IN_ALBUM are dropped, and the parameter index is i, so the names
    // run url0, url1, url2.
    int itemCount = Math.min(photos.length, MAX_IMAGES_IN_ALBUM);
    for (int i = 0; i < itemCount; i++) {
      Uri url = Uri.parse(photos[i].url);
      if (url != null) {
        sb.append("url").append(i).append("=");
        try {
          // Each photo URL is percent-encoded so its own ? and & cannot split the outer query;
          // getQueryParameter decodes it again in the touch listener.
          sb.append(URLEncoder.encode(url.toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
          Log.e(TAG, "Error while encoding url", e);
          // A failed encode abandons the whole album URL rather than returning a partial one.
          return null;
        }
        sb.append("&");
      }
    }
    sb.append("total_width=").append(totalWidth);
    sb.append("&total_height=").append(totalHeight);
    // Spacing is read from resources on every build, unlike the cached sizes.
    int padding = mContext.getResources().getDimensionPixelSize(R.dimen.small_album_image_spacing);
    sb.append("&padding=" + Integer.toString(padding));

    sb.append("&one_row=false");
    return sb.toString();
  }

  @Override
  protected String getAuthorName() {
    String authorName = super.getAuthorName();
    // With a title, the author line becomes album_post_title formatted from the base author name
    // and the title; otherwise the base name is used unchanged.
    if (!TextUtils.isEmpty(mTitle)) {
      authorName = mContext.getString(R.string.album_post_title, authorName, mTitle);
    }
    return authorName;
  }

  @Override
  public View createView(ViewGroup parent) {
    return mLayoutInflater.inflate(R.layout.nf_post_small_album,parent, false);
  }

  @Override
  public ViewHolder createViewHolder(View view) {
    return new AlbumViewHolder(view);
  }

  @Override
  public void fillImagePool(ViewHolder viewHolder, IImagesPool images) {
    super.fillImagePool(viewHolder, images);
    // Queues the composite album image under the same key that fillView later passes to getImage.
    images.prefetch(mImageUrl);
  }

  @Override
  public void fillView(View view, ViewHolder viewHolder, IImagesPool images) {
    super.fillView(view, viewHolder, images);
    AlbumViewHolder album = (AlbumViewHolder) viewHolder;
    // The post message wins; the album description is shown only when the message is null or
    // empty.
    if (!TextUtils.isEmpty(mMessage)) {
      album.setMessage(mMessage, mLinkifyManager);
    } else {
      album.setMessage(mAlbumDescription, mLinkifyManager);
    }
    album.setAlbumCount(mAlbumCount);
    album.imageView.setImageDrawable(images.getImage(mImageUrl, album.imageView));
  }

  @Override
  public void recycleView(View view, ViewHolder viewHolder, IImagesPool images) {
    super.recycleView(view, viewHolder, images);
    AlbumViewHolder album = (AlbumViewHolder) viewHolder;
    album.recycleView();
  }

  @Override
  public void createExpandedViewClickListeners(BaseViewHolder viewHolder) {
    AlbumViewHolder album = (AlbumViewHolder) viewHolder;
    View.OnTouchListener touchListener = new View.OnTouchListener() {

      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // Only finger-up is examined; every other event falls through with false, so the view
        // still tracks the press.
        if (event.getAction() == MotionEvent.ACTION_UP) {
          String imageUrl = null;
          if (mImageUrl == null) {
            return true;// Ignore image click
          }
          // The right half picks url1, or url2 when the tap is also in the bottom half. For
          // example, on a 400x300 view a tap at (250, 200) asks for url2; an album of two photos
          // has no url2, so it falls back to url1.
          if (event.getX() > v.getWidth() / 2) {
            if (event.getY() > v.getHeight() / 2) {
              imageUrl = Uri.parse(mImageUrl).getQueryParameter("url2");
            }
            if (imageUrl == null) {
              imageUrl = Uri.parse(mImageUrl).getQueryParameter("url1");
            }
          }
          // Reached by left-half taps, and by right-half taps on an album with a single photo.
          if (imageUrl == null) {
            imageUrl = Uri.parse(mImageUrl).getQueryParameter("url0");
          }
          if (imageUrl == null) {
            // Returning true consumes the up event, so no click fires and any intent stored by an
            // earlier tap is not launched again.
            return true;// Ignore image click
          }
          Intent intent = ZoomImageActivity_.intent(mContext).imageUrl(imageUrl).get();
          // The intent is parked on the view because onClick receives no coordinates; the touch
          // listener runs before the view's own click handling for the same up event.
          v.setTag(R.id.album_adapter_image_intent_tag, intent);
        }
        return false;// Do what image view should do on touch event
      }
    };
    View.OnClickListener clickListener = new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // A click that was not preceded by an up event that stored an intent does nothing.
        if (v.getTag(R.id.album_adapter_image_intent_tag) != null) {
          mContext.startActivity((Intent) v.getTag(R.id.album_adapter_image_intent_tag));
        }
      }
    };
    album.imageView.setOnTouchListener(touchListener);
    album.imageView.setOnClickListener(clickListener);
  }

}
