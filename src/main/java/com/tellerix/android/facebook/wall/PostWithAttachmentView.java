/*
 * Extends the post row with up to three attachment thumbnails and the attachment's name, caption
 * and description. The static inflate picks a single-image or many-image layout. onFinishInflate
 * collects whichever thumbnail views that layout contains and gives them one shared click
 * listener. populateView first runs the base binding, then fills the attachment text, then the
 * images. Each thumbnail is tagged with a PostImageHolder recording its row position, media index
 * and source URL. The click listener uses the index to reopen the tapped media item and dispatches
 * on the type from getType. An ImageDownloaderContentObserver uses the URL to fill an image that
 * arrives later, but only if the view still shows that item.
 */
package com.tellerix.android.facebook.wall;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.FacebookMedia;
import com.tellerix.android.facebook.lib.FacebookMediaItem;
import com.tellerix.android.facebook.lib.FacebookPost;
import com.tellerix.android.facebook.lib.FacebookUser;
import com.tellerix.facebook.lib.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * View showing a single wall post with attached images.
 */
public class PostWithAttachmentView extends PostView {
	/**
	 * Hides PostView.TAG, so log lines from this class carry this class's name.
	 */
	protected  static final String TAG = PostWithAttachmentView.class.getSimpleName();

    private TextView mImageName;
    private TextView mImageCaption;
    private TextView mImageText;

    private RelativeLayout mImageLayout;
    private LinearLayout mRowLayout;
    /**
     * Holds only the thumbnail views that exist in the inflated layout, in the order post_image,
     * post_image2, post_image3; a view's index here is the index of the media item it shows.
     */
    private List<ImageView> mImageViews;

    /**
     * We use a single onClickListener for all the images that display in the view.
     */
    private OnClickListener mImageViewClickListener;

    public PostWithAttachmentView(Context context) {
        super(context);
        // PostView's constructor has already run its own private create; this one builds the list
        // and listener before inflation calls onFinishInflate.
        create();
    }

    public PostWithAttachmentView(Context context, AttributeSet attr) {
        super(context, attr);
        create();
    }

    private void create() {
        mImageViews = new ArrayList<ImageView>();
        mImageViewClickListener = new OnClickListener() {

            @Override
            public void onClick(final View v) {
                // The tag was set in setMedia, so a thumbnail is expected to be tapped only after
                // populateView has bound it.
                final PostImageHolder info = (PostImageHolder) v.getTag();
                final FacebookPost data = getPost();
                try {
                    // Reopens the attachment media on each click and selects the item at the
                    // tapped thumbnail's index; the media is closed after dispatch.
                    FacebookMedia media = getPost().getAttachment().getMedia(getContext());
                    final FacebookMediaItem mediaData = media.get(info.getThumbnailPosition());
                    switch (getType(mediaData)) {
                        case PostTypes.STATUS_UPDATE: {
                            openCommentsPage(data);
                        }
                            break;
                        case PostTypes.WALL_POST: {
                            openCommentsPage(data);
                        }
                            break;
                        case PostTypes.PHOTO: {
                            openAlbumView(data, mediaData);
                        }
                            break;
                        case PostTypes.PHOTO_ALBUM: {
                            openAlbumView(data, mediaData);
                        }
                            break;
                        case PostTypes.LINK: {
                            openUrlView(data, mediaData);
                        }
                            break;
                        case PostTypes.NOTE: {
                            openCommentsPage(data);
                        }
                            break;
                        case PostTypes.VIDEO: {
                            openVideoView(data);
                        }
                            break;
                        case PostTypes.LIKE: {
                            openCommentsPage(data);
                        }
                            break;
                        case PostTypes.EVENT: {
                            openEventsPage(data);
                        }
                            break;
                    }
                    media.close();
                } catch (IOException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        };
    }

    public int getType(FacebookMediaItem media) {
        String sourceName = getPost().getSourceName();
        String targetName = getPost().getTargetName();
        String mediaType = media.getType();
        String fObjectType = getPost().getAttachment().getObjectType();

        // The checks run in order and the first match wins. An "event" object type (matched
        // case-sensitively) outranks everything. Next come the media type (link, video), then the
        // object type (album, photo), then source versus target name. Example: a "photo" object
        // whose media type is "link" is classed as LINK.
        if (getPost().getAttachment().getObjectType().equals("event")) {
            return PostTypes.EVENT;
        } else if (mediaType.equalsIgnoreCase("link")) {
            return PostTypes.LINK;
        } else if (mediaType.equalsIgnoreCase("video")) {
            return PostTypes.VIDEO;
        } else if (fObjectType.equalsIgnoreCase("album")) {
            return PostTypes.PHOTO_ALBUM;
        } else if (fObjectType.equalsIgnoreCase("photo")) {
            return PostTypes.PHOTO;
        } else if (sourceName.equalsIgnoreCase(targetName)) {
            return PostTypes.STATUS_UPDATE;
        } else {
            return PostTypes.WALL_POST;
        }
    }

    /**
     * @param context The activity context used to inflate a new view.
     * @param numberOfSupportedImages The number of supported images. Can be 1, 2 or 3.
     * @return A new inflated view.
     */
    public static PostWithAttachmentView inflate(Context context, int numberOfSupportedImages) {
        PostWithAttachmentView view;
        // 1 selects the single-image layout and 2 or 3 the many-image layout; any other count
        // throws instead of inflating.
        if (numberOfSupportedImages == 1) {
            view = (PostWithAttachmentView) inflate(context, R.layout.post_row_with_image, null);
        } else if (numberOfSupportedImages != 2 && numberOfSupportedImages != 3) {
            throw new UnsupportedOperationException("Number of images supported are 1 or 3");
        } else {
            view = (PostWithAttachmentView) inflate(context, R.layout.post_row_many_images, null);
        }
        return view;
    }

    @Override
    protected void onFinishInflate() {
        mImageLayout = (RelativeLayout) findViewById(R.id.post_image_layout);
        mImageName = (TextView) findViewById(R.id.post_image_name);
        mImageCaption = (TextView) findViewById(R.id.post_image_caption);
        mImageText = (TextView) findViewById(R.id.post_image_txt);

        // An id that is missing from the chosen layout is skipped by addImageView, so the list
        // holds only the thumbnails that exist.
        addImageView(R.id.post_image);
        addImageView(R.id.post_image2);
        addImageView(R.id.post_image3);

        for (int index = 0; index < mImageViews.size(); index++) {
            ImageView image = mImageViews.get(index);
            image.setOnClickListener(mImageViewClickListener);
        }

        // Image views are gathered before the base class binds its own children.
        super.onFinishInflate();
    }

    /**
     * Updates the view with the supplied data object.
     *
     * @param user Users' who posted the feed.
     *
     * @param post
     *            The post to display.
     */
    @Override
    public void populateView(FacebookUser user, FacebookPost post, int position, Map<String, Bitmap> bitmapCache,
            boolean IOpermitted) {
        super.populateView(user, post, position, bitmapCache, IOpermitted);
        // Runs after the base binding, so getPost already returns the new post.
        setAttachment(position);
        setMedia(position, bitmapCache, IOpermitted);

    }

    private void setMedia(int position, Map<String, Bitmap> bitmapCache, boolean IOpermitted) {
        try {
            FacebookMedia media = getPost().getAttachment().getMedia(getContext());

            for (int index = 0; index < mImageViews.size(); index++) {
                final ImageView imageView = mImageViews.get(index);
                // Views beyond the number of media items are hidden. Example: with two media items
                // and three views, the third is set to GONE.
                if (index < media.size()) {
                    final FacebookMediaItem mediaItem = media.get(index);
                    imageView.setVisibility(View.VISIBLE);
                    // The tag is replaced on every bind, which lets a late download detect that
                    // the view has moved to another item.
                    imageView.setTag(new PostImageHolder(position, index, mediaItem.getSrc()));
                    if (bitmapCache != null && bitmapCache.containsKey(mediaItem.getSrc())) {
                        // When IO is not permitted, even a cached bitmap is replaced by the
                        // placeholder.
                        if (IOpermitted) {
                            imageView.setImageBitmap(bitmapCache.get(mediaItem.getSrc()));
                        } else {
                            imageView.setImageResource(R.drawable.ic_fb_placeholder_photo);
                        }
                    } else {
                        if (IOpermitted) {
                            final ContentObserver observer = new ImageDownloaderContentObserver(mediaItem,imageView);
                            // getItem returns a bitmap if one is already available; otherwise the
                            // observer is called later to set the image.
                            final Bitmap imageBitmap = mediaItem.getItem(getContext(),observer);  
                            if (imageBitmap == null) {
                                imageView.setImageResource(R.drawable.ic_fb_placeholder_photo);
                            }else {
                                imageView.setImageBitmap(imageBitmap);
                                // The bitmap arrived at once, so the observer is unregistered
                                // because no later update is needed.
                                getContext().getContentResolver().unregisterContentObserver(observer);
                            }
                        } else {
                            imageView.setImageResource(R.drawable.ic_fb_placeholder_photo);
                        }
                    }
                } else {
                    imageView.setVisibility(View.GONE);
                }
            }
            media.close();
        } catch (IOException e) {
            // An IO failure is only logged, leaving the views as they were when the error
            // occurred.
            Log.d(TAG, e.getMessage());
        }
    }

    private void setAttachment(int position) {
        String attachemntName = getPost().getAttachment().getName();
        if (attachemntName.length() != 0) {
            int count = attachemntName.length();
            // Text longer than 420 characters is cut to 420 and gets "...", so a 500-character
            // name becomes 423 characters.
            if (count > MAX_ATTACHMENT_TEXT_LENGTH) {
                // Limiting the text length
                attachemntName = attachemntName.substring(0, MAX_ATTACHMENT_TEXT_LENGTH) + "...";
            }
            mImageName.setText(attachemntName);
            mImageName.setVisibility(View.VISIBLE);

        } else {
            // Clearing the text as well as hiding the view stops a reused row from keeping the
            // previous post's text.
            mImageName.setText("");
            mImageName.setVisibility(View.GONE);
        }

        String attachmentCaption = getPost().getAttachment().getCaption();
        if (attachmentCaption.length() != 0) {
            int count = attachmentCaption.length();
            if (count > MAX_ATTACHMENT_TEXT_LENGTH) {
                // Limiting the text length
                attachmentCaption = attachmentCaption.substring(0, MAX_ATTACHMENT_TEXT_LENGTH) + "...";
            }

            mImageCaption.setText(attachmentCaption);
            mImageCaption.setVisibility(View.VISIBLE);
        } else {
            mImageCaption.setText("");
            mImageCaption.setVisibility(View.GONE);
        }

        String attachemntDescription = getPost().getAttachment().getDescription();
        if (attachemntDescription.length() != 0) {
            // Limiting the text length
            int count = attachemntDescription.length();
            if (count > MAX_ATTACHMENT_TEXT_LENGTH) {
                attachemntDescription = attachemntDescription.substring(0, MAX_ATTACHMENT_TEXT_LENGTH) + "...";
            }

            mImageText.setText(attachemntDescription);
            mImageText.setVisibility(View.VISIBLE);
        } else {
            mImageText.setText("");
            mImageText.setVisibility(View.GONE);
        }

    }

    public void addImageView(int resourceId) {
        ImageView view = (ImageView) findViewById(resourceId);
        if (view != null) {
            mImageViews.add(view);
        }
    }

    private void openAlbumView(FacebookPost post, FacebookMediaItem media) {
        LauncherFactory.getLauncher().showFacebookAlbum(getContext(), post, media);
    }

    private void openVideoView(FacebookPost data) {
        // Opens the attachment's href with ACTION_VIEW; nothing happens when the href is empty.
        if (data != null && !TextUtils.isEmpty(data.getAttachment().getHref())) {
            getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(data.getAttachment().getHref())));
        }
    }

    private void openUrlView(FacebookPost data, FacebookMediaItem media) {
        // Prefers the attachment's href and falls back to the media item's own href; if both are
        // empty the click does nothing.
        if (data != null && !TextUtils.isEmpty(data.getAttachment().getHref())) {
            getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW, Uri.parse(data.getAttachment().getHref())));
        } else if (media!=null && !TextUtils.isEmpty(media.getHref())) {
            getContext().startActivity(
                    new Intent(Intent.ACTION_VIEW,Uri.parse(media.getHref())));
        }
    }

    private void openCommentsPage(FacebookPost post) {
        // TODO FLOW needed.
    }

    private void openEventsPage(FacebookPost post) {
        // Event posts open the post's comments page.
        LauncherFactory.getLauncher().showFacebookCommentsPage(getContext(), post);
    }

	/**
	 * Tag data attached to each thumbnail; setMedia creates a new one on every bind.
	 */
	private class PostImageHolder {

        private int mPostPosition;

        private int mThumbnailPosition;

        private String mUrl;

        public PostImageHolder(int position, int thumbnaiPosition, String url) {
            mPostPosition = position;
            mThumbnailPosition = thumbnaiPosition;
            mUrl = url;
        }

        public int getPostPosition() {
            return mPostPosition;
        }

        public int getThumbnailPosition() {
            return mThumbnailPosition;
        }

        public String getUrl() {
            return mUrl;
        }
    }

    /**
     * Applies a thumbnail download that finishes after setMedia has returned, handling a single
     * notification per observer.
     */
    private final class ImageDownloaderContentObserver extends ContentObserver {
        private final FacebookMediaItem mediaItem;
        private final ImageView imageView;

        private ImageDownloaderContentObserver(FacebookMediaItem mediaItem, ImageView imageView) {
            // Passes no handler, so onChange may run off the UI thread; the image is therefore set
            // through runOnUiThread, which requires the context to be an Activity.
            super(null);
            this.mediaItem = mediaItem;
            this.imageView = imageView;
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Fetches again with no observer, because this notification already indicates that the
            // bitmap is available.
            final Bitmap imageBitmap = mediaItem.getItem(getContext(), null);
            if (imageBitmap!=null) {
                ((Activity)getContext()).runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        PostImageHolder holder = (PostImageHolder)imageView.getTag();
                        // The row may have been rebound to another item while the download ran;
                        // the image is set only if the view's tag still carries this item's URL.
                        if (holder.getUrl().equals(mediaItem.getSrc())) {
                            imageView.setImageBitmap(imageBitmap);
                        }
                    }
                });
            }else {
                Log.d(TAG+" setMedia->onChange", "Received update with EMPTY bitmap for media item ");
            }
            // Unregisters after the first notification whether or not a bitmap was obtained.
            getContext().getContentResolver().unregisterContentObserver(this);
        }
    }
}
