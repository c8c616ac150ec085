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
import android.widget.ImageView;

import com.tellerix.android.newsfeed.expanded.ZoomImageActivity_;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.fbnewsfeed.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class AlbumAdapterItem extends BaseAdapterItem {
    private final String mTitle;
    private final int mAlbumCount;
    private final String mAlbumDescription;
    /**
     * Photos from the post. With one element the item is in single-image mode; otherwise, only the
     * first three feed the collage URI.
     */
    private Photo[] mPhotos;
    /**
     * Either the single photo's URL or the collage URI. It stays null until the shared collage
     * size is known, and in that state fillView defers to detectImageSizeAndFillImage.
     */
    private String mImageUrl;
    private String mPostId;
    private boolean mSingleImage;

    /**
     * The collage size in pixels, taken from the first image view found with a nonzero width and
     * height and then reused by all album items.
     */
    private static int sImageWidth;
    private static int sImageHeight;
    /**
     * Only once this is true can tryBuildImageUrl produce a collage URI.
     */
    private static boolean sSizesAreInitialized;
    private static final int MAX_IMAGES_IN_ALBUM = 3;

    private static final String TAG = AlbumAdapterItem.class.getSimpleName();
    private static final String ALBUM_URI_START = "album://?";

    public AlbumAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType adapterItemType, AlbumPost post, IDataService dataService) {
        super(context, layoutInflater, adapterItemType, post, dataService);
        mLayoutInflater = layoutInflater;
        mTitle = post.getTitle();
        mAlbumCount = post.getPhotoCount();
        mAlbumDescription = post.getAlbumDescription();
        mPhotos = post.listAlbumPhotos();
        mPostId = post.getPostId();
        // An empty photo array is not single, so it takes the collage path, and buildAlbumUrl then
        // returns null.
        mSingleImage = mPhotos.length == 1;
        if (mSingleImage) {
            mImageUrl = mPhotos[0].url;
        } else {
            tryBuildImageUrl();
        }
    }

    private void tryBuildImageUrl() {
        if (sSizesAreInitialized) {
            mImageUrl = buildAlbumUrl(mPhotos, sImageWidth, sImageHeight);
        }
    }

    private String buildAlbumUrl(Photo[] photos, int width, int height) {
        String albumUrl = null;
        if ((photos != null) && (photos.length != 0)) {
            StringBuilder sb = new StringBuilder();
            sb.append(ALBUM_URI_START);

            // With five photos, only url0, url1 and url2 are written.
            int imageCount = Math.min(photos.length, MAX_IMAGES_IN_ALBUM);
            for (int i = 0; i < imageCount; i++) {
                Uri uri = Uri.parse(photos[i].url);
                if (uri != null) {
                    sb.append("url").append(i).append('=');
                    try {
                        // Each photo URL is percent-encoded so that its own '&' and '=' characters
                        // cannot split the outer query string.
                        sb.append(URLEncoder.encode(uri.toString(), "UTF-8"));
                    } catch (UnsupportedEncodingException e) {
                        Log.e(TAG, "Error while encoding url", e);
                        // Gives up on the whole URI and returns null, so the item behaves as if
                        // the size were still unknown.
                        return albumUrl;
                    }
                    sb.append('&');
                }
            }
            sb.append("total_width=").append(width);
            sb.append("&total_height=").append(height);
            final int padding = mContext.getResources().getDimensionPixelSize(R.dimen.post_album_image_spacing);
            sb.append("&padding=" + Integer.toString(padding));
            sb.append("&one_row=false");
            albumUrl = sb.toString();
        }
        return albumUrl;
    }

    @Override
    protected String getAuthorName() {
        String authorName = super.getAuthorName();
        // Joins the author name and the album title through the album_post_title format string. An
        // empty or null title leaves the base name as it is.
        if (!TextUtils.isEmpty(mTitle)) {
            authorName = mContext.getString(R.string.album_post_title, authorName, mTitle);
        }
        return authorName;
    }

    @Override
    public View createView(ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.nf_post_album, parent, false);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new AlbumViewHolder(view);
    }

    @Override
    public void fillImagePool(ViewHolder viewHolder, IImagesPool imagePool) {
        super.fillImagePool(viewHolder, imagePool);
        if (mImageUrl != null) {
            // The collage URI is prefetched as is, while a single photo is prefetched resized to
            // fit the target image view.
            if (!mSingleImage) {
                imagePool.prefetch(mImageUrl);
            } else {
                AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;
                imagePool.prefetchResized(mImageUrl, albumViewHolder.imageView);
            }
        }
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        super.fillView(view, viewHolder, imagePool);
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;
        if (!TextUtils.isEmpty(mMessage)) {
            albumViewHolder.setMessage(mMessage, mLinkifyManager);
        } else {
            albumViewHolder.setMessage(mAlbumDescription, mLinkifyManager);
        }
        albumViewHolder.setAlbumCount(mAlbumCount);
        // Tags the image view with this post's id, so a layout listener added later can tell
        // whether the view has since been rebound to another post.
        albumViewHolder.imageView.setTag(R.id.album_adapter_image_id_tag, mPostId);

        // There are three cases: a collage whose size is still unknown, a single photo loaded
        // resized, or a collage loaded from the ready URI.
        if (mImageUrl == null && !mSingleImage) {
            detectImageSizeAndFillImage(albumViewHolder.imageView, imagePool);
        } else if (mSingleImage) {
            albumViewHolder.imageView.setImageDrawable(imagePool.getResizedImage(mImageUrl, albumViewHolder.imageView));
        } else {
            albumViewHolder.imageView.setImageDrawable(imagePool.getImage(mImageUrl, albumViewHolder.imageView));
        }

    }

    /**
     * If sizes are already known, the URL is built at once. Otherwise the first nonzero view size
     * is stored for all items and the URL is built from it. With no size yet, it waits for a
     * layout pass.
     */
    private void detectImageSizeAndFillImage(final ImageView imageView, final IImagesPool imagePool) {
        // Another item may already have stored the shared size, in which case the URI is built at
        // once.
        tryBuildImageUrl();
        if (mImageUrl != null) {
            imageView.setImageDrawable(imagePool.getImage(mImageUrl, imageView));
        } else {
            if (imageView.getWidth() > 0 && imageView.getHeight() > 0) {
                sImageWidth = imageView.getWidth();
                sImageHeight = imageView.getHeight();
                sSizesAreInitialized = true;
                tryBuildImageUrl();
                if (mImageUrl != null) {
                    imageView.setImageDrawable(imagePool.getImage(mImageUrl, imageView));
                }
            } else {
                // Each layout pass checks the tag first; if the recycled view now shows another
                // post, the listener only removes itself and loads nothing.
                imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        if (mPostId.equals(v.getTag(R.id.album_adapter_image_id_tag))) {
                            if (v.getWidth() > 0) {
                                detectImageSizeAndFillImage(imageView, imagePool);
                                // Removal happens after the fill, so once a nonzero width has been
                                // seen the listener fires only this one time.
                                imageView.removeOnLayoutChangeListener(this);
                            }
                        } else {
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            }
        }
    }

    @Override
    public void recycleView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        super.recycleView(view, viewHolder, imagePool);
        AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;
        albumViewHolder.recycleView();
    }

    @Override
    public void createExpandedViewClickListeners(BaseViewHolder viewHolder) {
        final AlbumViewHolder albumViewHolder = (AlbumViewHolder) viewHolder;
        View.OnTouchListener onTouchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                boolean result = false;
                // Only ACTION_UP is handled. Other actions return false so that normal touch
                // handling, including the click, goes on.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    String url = null;

                    // Maps a tap to a collage cell. A tap in the right half picks url2 below the
                    // middle, or url1 above it or when url2 is absent. Any other tap, or a missing
                    // parameter, falls back to url0. A single photo always opens its own URL.
                    if (event.getX() > (view.getWidth() / 2)) {
                        if (event.getY() > (view.getHeight() / 2)) {
                            url = Uri.parse(mImageUrl).getQueryParameter("url2");
                        }

                        if (url == null) {
                            url = Uri.parse(mImageUrl).getQueryParameter("url1");
                        }
                    }

                    // In single mode the URL picked from the tap is discarded and the photo's own
                    // URL is used.
                    if (mSingleImage) {
                        url = mImageUrl;
                    } else if (url == null) {
                        url = Uri.parse(mImageUrl).getQueryParameter("url0");
                    }

                    if (url == null) {
                        // Returning true consumes ACTION_UP, so the click listener does not run
                        // when no URL was found.
                        result = true;
                    } else {
                        final Intent intent = ZoomImageActivity_.intent(mContext).imageUrl(url).get();
                        // The intent goes into a view tag rather than starting right away; onClick
                        // reads it, so only a completed click opens the zoom screen.
                        view.setTag(R.id.album_adapter_image_intent_tag, intent);
                    }
                }
                return result;
            }
        };

        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag(R.id.album_adapter_image_intent_tag) != null) {
                    mContext.startActivity((Intent) view.getTag(R.id.album_adapter_image_intent_tag));
                }
            }
        };

        albumViewHolder.imageView.setOnTouchListener(onTouchListener);
        albumViewHolder.imageView.setOnClickListener(onClickListener);
    }
}
