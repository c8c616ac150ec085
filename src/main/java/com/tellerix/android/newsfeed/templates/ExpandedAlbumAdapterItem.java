/*
 * Lays out an album post's photos into up to four image slots, turns each slot into an image URL
 * and a height, and binds them into the expanded album view. The constructor splits the photos
 * into slots once. The per-slot settings are built lazily from the container's measured width and
 * cached in mImageSettings, so fillImagePool, fillView and the tap handling all see the same URLs.
 * When the container has no width yet, a layout-change listener builds them after measurement.
 * Touch and click listeners then map a tap on a slot back to one photo and open it zoomed.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.newsfeed.expanded.ZoomImageActivity_;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.util.LinkViewHelper;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.fbnewsfeed.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ExpandedAlbumAdapterItem extends BaseAdapterItem {
    private static final String                 TAG                    = ExpandedAlbumAdapterItem.class
                                                                               .getSimpleName();

    /**
     * Prefix of the URI built by buildAlbumUrl; the rest is a query string carrying the encoded
     * photo URLs and the layout values.
     */
    private static final String                 ALBUM_URI_START        = "album://?";
    /**
     * At most this many photo URLs go into one composed album URI, and the touch listener compares
     * against it to choose between the strip and split tap layouts.
     */
    private static final int                    MAX_IMAGES_IN_ALBUM    = 3;

    /**
     * One entry per image view slot, filled once by the constructor; a null entry means the slot
     * has no photos and its view ends up hidden.
     */
    private final Photo[][]                     mPhotosPerImage        = new Photo[ExpandedAlbumViewHolder.IMAGE_VIEW_COUNT][];
    /**
     * Built lazily from the container width and then kept for the life of the item; null until the
     * container has been measured.
     */
    private ImageSettings[]                     mImageSettings;
    private final String                        mAlbumDescription;
    private final String                        mTitle;
    private final int                           mAlbumCount;
    /**
     * Number of filled slots; it decides the isOneRow flag that every slot receives.
     */
    private final int                           mImageRowCount;

    /**
     * Pixel heights read from resources on the first getImageHeight call and then shared by all
     * instances.
     */
    private static boolean                      sHeightsAreInitialized = false;
    private static int                          sAlbumHeight;
    private static int                          sAlbumSmallRowHeight;
    private static int                          sPortraitHeight;
    private static int                          sLandscapeHeight;

    public ExpandedAlbumAdapterItem(final Context context, final LayoutInflater layoutInflater,
            final TemplateType templateType, final AlbumPost page, final IDataService fbService) {
        super(context, layoutInflater, templateType, page, fbService);
        mLayoutInflater = layoutInflater;

        mTitle = page.getTitle();
        mAlbumCount = page.getPhotoCount();

        mAlbumDescription = page.getAlbumDescription();

        mImageRowCount = buildPhotoPerImageArray(page.listAlbumPhotos(), mPhotosPerImage);
    }

    /**
     * Splits the photos into slots and returns how many slots were filled, or 0 for null or no
     * photos. Nine or more use only the first nine, as three groups of three. Eight give 1, 1, 3,
     * 3 and seven give 1, 3, 3. Four to six give 1 and 3, so with six photos the last two are
     * dropped. One to three go together into slot 0. For example five photos give slot 0 = [p0],
     * slot 1 = [p1, p2, p3] and the result 2.
     */
    private static int buildPhotoPerImageArray(final Photo[] photos,
            final Photo[][] photosPerImage) {
        if (photos == null || photos.length == 0) {
            return 0;
        }

        final int length = photos.length;
        int rowCount;

        if (length >= 9) {
            photosPerImage[0] = new Photo[] { photos[0], photos[1], photos[2] };
            photosPerImage[1] = new Photo[] { photos[3], photos[4], photos[5] };
            photosPerImage[2] = new Photo[] { photos[6], photos[7], photos[8] };
            rowCount = 3;
        } else if (length == 8) {
            photosPerImage[0] = new Photo[] { photos[0] };
            photosPerImage[1] = new Photo[] { photos[1] };
            photosPerImage[2] = new Photo[] { photos[2], photos[3], photos[4] };
            photosPerImage[3] = new Photo[] { photos[5], photos[6], photos[7] };
            rowCount = 4;
        } else if (length == 7) {
            photosPerImage[0] = new Photo[] { photos[0] };
            photosPerImage[1] = new Photo[] { photos[1], photos[2], photos[3] };
            photosPerImage[2] = new Photo[] { photos[4], photos[5], photos[6] };
            rowCount = 3;
        } else if (length >= 4) {
            photosPerImage[0] = new Photo[] { photos[0] };
            photosPerImage[1] = new Photo[] { photos[1], photos[2], photos[3] };
            rowCount = 2;
        } else {
            photosPerImage[0] = photos.clone();
            rowCount = 1;
        }

        return rowCount;
    }

    /**
     * Returns the pixel height for one slot, or 0 for an empty slot. A single photo gets the
     * portrait or landscape height by its aspect. Several photos get the small-row height when
     * isOneRow is true, otherwise the album height.
     */
    private int getImageHeight(final Photo[] photos, final boolean isOneRow) {
        if (photos == null || photos.length == 0) {
            return 0;
        }

        // Resource values are read once, on the first call from any instance, through this item's
        // context.
        if (sHeightsAreInitialized == false) {
            final Resources resources = mContext.getResources();
            sPortraitHeight = resources.getDimensionPixelSize(R.dimen.portrait_photo_height);
            sLandscapeHeight = resources.getDimensionPixelSize(R.dimen.landscape_photo_height);
            sAlbumHeight = resources.getDimensionPixelSize(R.dimen.album_content_height);
            sAlbumSmallRowHeight = resources.getDimensionPixelSize(R.dimen.album_small_row_height);
            sHeightsAreInitialized = true;
        }

        if (photos.length == 1) {
            final Photo photo = photos[0];
            return LinkViewHelper.isPortraitImage(mContext, photo.width, photo.height) ? sPortraitHeight
                    : sLandscapeHeight;
        } else {
            return isOneRow ? sAlbumSmallRowHeight : sAlbumHeight;
        }
    }

    /**
     * Returns the cached settings, building them at once if the container already has a width.
     * Otherwise it returns null and registers a one-shot layout listener. The container tag ties
     * that listener to this item, so if the view is rebound to another item in the meantime, the
     * listener just removes itself.
     */
    private ImageSettings[] getImageSettings(final View view,
            final ExpandedAlbumViewHolder viewHolder, final IImagesPool imagePool) {
        if (mImageSettings == null) {
            final String tag = "album_" + getId();
            final View container = viewHolder.imageContainer;
            container.setTag(tag);

            if (container.getWidth() > 0) {
                mImageSettings = buildImageSettingsArray(container.getWidth());
            } else {
                // Container can be still not measured yet at this stage (especially when
                // prefetching images). Lets wait for the moment of measurement,
                // tag is here to ensure that container is still bound to this adapter item.
                final Runnable action = new Runnable() {
                    @Override
                    public void run() {
                        // With an image pool refill the view, otherwise only compute the settings.
                        if (imagePool != null) {
                            fillView(view, viewHolder, imagePool);
                        } else {
                            // Now that the width is known, this call passes the width check and
                            // caches the settings.
                            getImageSettings(view, viewHolder, imagePool);
                        }
                    }
                };

                container.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(final View v, final int left, final int top,
                            final int right, final int bottom, final int oldLeft, final int oldTop,
                            final int oldRight, final int oldBottom) {
                        // A rebound container carries another item's tag, so the listener is
                        // dropped without building anything.
                        if (!tag.equals(v.getTag())) {
                            v.removeOnLayoutChangeListener(this);
                        } else if (v.getWidth() > 0) {
                            action.run();
                            v.removeOnLayoutChangeListener(this);
                        }
                    }
                });
            }
        }
        return mImageSettings;
    }

    /**
     * Builds one ImageSettings per slot from the container width. A slot whose URL could not be
     * built stays null, and fillView hides its view.
     */
    private ImageSettings[] buildImageSettingsArray(final int containerWidth) {
        final ImageSettings[] imageSettings = new ImageSettings[ExpandedAlbumViewHolder.IMAGE_VIEW_COUNT];
        int imageViewNumber = 0;
        // True whenever more than one slot is filled, and then passed unchanged to every slot.
        final boolean isOneRow = mImageRowCount > 1;
        for (Photo[] onePhoto : mPhotosPerImage) {
            int height = getImageHeight(onePhoto, isOneRow);
            // Slots with several photos may be narrowed by selectAlbumPhotos before the URL is
            // built.
            if (onePhoto != null && onePhoto.length > 1) {
                onePhoto = selectAlbumPhotos(onePhoto, containerWidth, height, isOneRow);
            }

            final String url;
            if (onePhoto != null && onePhoto.length == 1) {
                final Photo photo = onePhoto[0];
                final int width = containerWidth;
                // A single photo is scaled to the full container width keeping its aspect ratio,
                // which replaces the height from getImageHeight; for example a 1000x500 photo in a
                // 720 px container gets height 360.
                height = photo.height * containerWidth / photo.width;
                url = ImageSizeOption.exactly(width, height).decorateUrl(photo.url);
            } else {
                // Empty slots and slots with several photos go through buildAlbumUrl, which
                // returns null for an empty slot.
                url = buildAlbumUrl(onePhoto, containerWidth, height, isOneRow);
            }

            if (url != null) {
                imageSettings[imageViewNumber] = new ImageSettings(url, height, isOneRow, onePhoto);
            }

            imageViewNumber++;
        }

        return imageSettings;
    }

    /**
     * When isOneRow is false, the container size is converted from pixels to density-independent
     * units before photos are picked; for example 720 px at density 2 becomes 360. Otherwise the
     * photos are returned unchanged.
     */
    private Photo[] selectAlbumPhotos(final Photo[] photos, final int containerWidth,
            final int height, final boolean isOneRow) {
        if (!isOneRow) {
            final float metrics = mContext.getResources().getDisplayMetrics().density;
            final float w = containerWidth / metrics;
            final float h = height / metrics;

            return AlbumPhotosSelectorUtil.selectBestPhotos(photos, w, h);
        }
        return photos;
    }

    private String buildAlbumUrl(final Photo[] photos, final int containerWidth, final int height,
            final boolean isOneRow) {
        if (photos == null || photos.length == 0) {
            return null;
        }
        final StringBuilder builder = new StringBuilder();
        builder.append(ALBUM_URI_START);

        final int len = Math.min(photos.length, MAX_IMAGES_IN_ALBUM);
        for (int i = 0; i < len; i++) {
            final Uri uri = Uri.parse(photos[i].url);
            if (uri != null) {
                builder.append("url");
                builder.append(i);
                builder.append("=");
                try {
                    builder.append(URLEncoder.encode(uri.toString(), "UTF-8"));
                } catch (final UnsupportedEncodingException e) {
                    // should never happen; log error and give up on the url
                    Log.e(TAG, "Error while encoding url", e);
                    return null;
                }

                builder.append("&");
            }
        }
        builder.append("total_width=").append(containerWidth);
        builder.append("&total_height=").append(height);

        // padding
        final Resources resources = mContext.getResources();
        // The spacing between album images, in pixels, travels with the URI as the padding value.
        final int padding = resources.getDimensionPixelSize(R.dimen.post_album_image_spacing);
        builder.append("&padding=" + Integer.toString(padding));
        builder.append("&one_row=" + Boolean.toString(isOneRow));

        return builder.toString();
    }

    /**
     * Puts the author name and the album title into a formatted string resource when the title is
     * non-empty; otherwise the plain name is kept.
     */
    @Override
    protected String getAuthorName() {
        String authorName = super.getAuthorName();
        if (!TextUtils.isEmpty(mTitle)) {
            authorName = mContext.getString(R.string.album_post_title, authorName, mTitle);
        }
        return authorName;
    }

    @Override
    public View createView(final ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.nf_post_expanded_album, parent, false);
    }

    @Override
    public ViewHolder createViewHolder(final View view) {
        return new ExpandedAlbumViewHolder(view);
    }

    /**
     * Prefetches every built slot URL. If the container is not measured yet, nothing is prefetched
     * now, and the layout listener later runs fillView with this pool instead.
     */
    @Override
    public void fillImagePool(final ViewHolder viewHolder, final IImagesPool imagePool) {
        super.fillImagePool(viewHolder, imagePool);
        final ExpandedAlbumViewHolder holder = (ExpandedAlbumViewHolder) viewHolder;

        final ImageSettings[] imageSettings = getImageSettings(null, holder, imagePool);

        if (imageSettings != null) {
            for (final ImageSettings oneImageSettings : imageSettings) {
                if (oneImageSettings != null) {
                    imagePool.prefetch(oneImageSettings.url);
                }
            }
        }
    }

    /**
     * Binds the message, the photo count and the images. The post message wins, and the album
     * description is shown only when the message is empty.
     */
    @Override
    public void fillView(final View view, final ViewHolder viewHolder, final IImagesPool imagePool) {
        super.fillView(view, viewHolder, imagePool);
        final ExpandedAlbumViewHolder holder = (ExpandedAlbumViewHolder) viewHolder;

        if (!TextUtils.isEmpty(mMessage)) {
            holder.setMessage(mMessage, mLinkifyManager);
        } else {
            // show description when there is no message
            holder.setMessage(mAlbumDescription, mLinkifyManager);
        }

        holder.setAlbumCount(mAlbumCount);

        // May be null on the first bind before measurement; the layout listener then calls this
        // method again with the same view and holder.
        final ImageSettings[] imageSettings = getImageSettings(view, holder, imagePool);
        if (imageSettings != null) {
            for (int i = 0; i < imageSettings.length; i++) {
                final ImageView imageView = holder.getImageView(i);
                final ImageSettings oneImageSettings = imageSettings[i];
                // Empty slots are collapsed so the remaining images close up.
                if (oneImageSettings == null) {
                    imageView.setVisibility(View.GONE);
                } else {
                    // Each view takes the height computed for its URL, and the layout request
                    // makes the new height take effect.
                    imageView.getLayoutParams().height = oneImageSettings.height;
                    imageView.setVisibility(View.VISIBLE);
                    imageView.requestLayout(); // We have changed layout params so
                    // better request layout.
                    imageView.setImageDrawable(imagePool.getImage(oneImageSettings.url, imageView));
                }
            }
        }
    }

    /**
     * Releases the image drawables held by the holder after the base cleanup.
     */
    @Override
    public void recycleView(final View view, final ViewHolder viewHolder, final IImagesPool imagePool) {
        super.recycleView(view, viewHolder, imagePool);
        final ExpandedAlbumViewHolder holder = (ExpandedAlbumViewHolder) viewHolder;
        holder.recycleView();
    }

    /**
     * Attaches the same touch and click listeners to all four image views and tags each view with
     * its slot index. On ACTION_UP the touch listener runs before the click and stores the chosen
     * photo URL on the view. The click that follows reads that tag and opens the zoom screen.
     */
    @Override
    public void createExpandedViewClickListeners(final BaseViewHolder viewHolder) {
        final ExpandedAlbumViewHolder holder = (ExpandedAlbumViewHolder) viewHolder;

        final View.OnTouchListener touchListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(final View v, final MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // We don't have different tags for different actions
                    // so write the info about the crop and take it in onClickListener.
                    final int imageIdTag = (Integer) v.getTag(R.id.album_adapter_image_id_tag);
                    // If the settings are not built yet, the tap resolves no photo.
                    final ImageSettings oneRowImageSettings = mImageSettings != null ? mImageSettings[imageIdTag]
                            : null;
                    if (oneRowImageSettings != null && oneRowImageSettings.photos != null
                            && oneRowImageSettings.photos.length != 0) {
                        String imageUrl = null;
                        final Photo[] photos = oneRowImageSettings.photos;
                        if (photos.length == 1) {
                            imageUrl = photos[0].url;
                        } else if (oneRowImageSettings.isOneRow == true
                                || photos.length < MAX_IMAGES_IN_ALBUM) {
                            // Strip layout: the photos sit side by side in equal columns, so the x
                            // position divided by the column width gives the index. With three
                            // photos in a 900 px view, x = 450 gives 450 / 300, which is column 1.
                            final int imageIndex = (int) (event.getX() / (v.getWidth() / photos.length));
                            if (imageIndex >= 0 && imageIndex < photos.length) {
                                imageUrl = photos[imageIndex].url;
                            }
                        } else {
                            // Split layout: the left half is photo 0 and the right half is
                            // stacked. For example, in an 800x400 view, x = 600 gives column 1,
                            // and y = 300 gives 300 / 200 = 1, so the index is 2.
                            final int column = (int) (event.getX() / (v.getWidth() / 2));
                            final int imageIndex = column == 0 ? 0
                                    : (int) (event.getY() / (v.getHeight() / 2)) + 1;
                            if (imageIndex >= 0 && imageIndex < photos.length) {
                                imageUrl = photos[imageIndex].url;
                            }
                        }

                        v.setTag(R.id.album_adapter_image_intent_tag, imageUrl);
                    }
                }
                // Returning false leaves the event unconsumed, so the normal click handling still
                // fires.
                return false;
            }
        };

        final View.OnClickListener clickListener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Object imageTag = v.getTag(R.id.album_adapter_image_intent_tag);
                // A null tag means no photo was resolved for the tap, so nothing opens.
                if (imageTag != null) {
                    ZoomImageActivity_.intent(mContext).imageUrl(imageTag.toString()).start();
                }
            }
        };

        for (int i = 0; i < ExpandedAlbumViewHolder.IMAGE_VIEW_COUNT; i++) {
            final ImageView imageView = holder.getImageView(i);
            imageView.setOnTouchListener(touchListener);
            imageView.setOnClickListener(clickListener);
            imageView.setTag(R.id.album_adapter_image_id_tag, i);
        }

    }

    /**
     * Per-slot result: the URL to load, the view height in pixels, the isOneRow flag used for tap
     * mapping, and the photos the URL was built from.
     */
    static final class ImageSettings {
        final String  url;
        final int     height;
        final boolean isOneRow;
        final Photo[] photos;

        public ImageSettings(final String url, final int height, final boolean isOneRow,
                final Photo[] photos) {
            this.url = url;
            this.height = height;
            this.isOneRow = isOneRow;
            this.photos = photos;
        }
    }

}
