/*
 * Builds the body view of an expanded news-feed post by choosing a builder from the page's feed
 * type. Each builder inflates a layout or creates a view, fills its text through
 * TextViewFillerHelper, and passes image URLs to the shared AsyncImageDowloaderManager. Download
 * callbacks can change a view after it has been returned to the caller. Click listeners open a
 * zoomed image, an album, a video or a link through the private startActivity helpers, which send
 * a VIEW intent and report whether any activity accepted it.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.FacebookIdentity;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedAlbumPage;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedLinkPage;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPhotoPage;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedSwfPage;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedVideoPage;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedWallPostPage;
import com.tellerix.android.newsfeed.templates.ImageHelper;
import com.tellerix.android.newsfeed.templates.TextViewFillerHelper;
import com.tellerix.android.newsfeed.templates.ThumbVideoAdapterDelegate;
import com.tellerix.android.newsfeed.util.LinkViewHelper;
import com.tellerix.fbnewsfeed.R;

import java.util.concurrent.atomic.AtomicReference;

public class ExpandedPostBodyFactory {

    /**
     * Checked with String.matches, so the pattern must cover the whole URL. The leading and
     * trailing ".*" let the extension sit anywhere, so a path ending in "clip.mp4" followed by a
     * query string still matches. Matching is case-sensitive, so ".MP4" does not match.
     */
    private static String REGX_SUPPORTED_MEDIA_FORAMTS = ".*\\.(mp4|3gp|ts|webm|mkv).*";

    /**
     * Returns null for STATUS posts and for PHOTO posts without an image URL. Callers must handle
     * a missing body. Each case casts newsfeedPage to the page class for that feed type, so the
     * feed type and the page's runtime class must agree or a ClassCastException follows.
     */
    static View getBodyView(Context context, LoadDataResponse response,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        View postView = null;
        switch (response.newsfeedPage.getFeedType()) {

            // Status posts get no body view here, so postView stays null.
            case STATUS:
                break;
            case SWF:
                postView = fillSwfBody(context, (FacebookNewsFeedSwfPage) response.newsfeedPage,
                        asyncDownloaderManager);
                break;

            case PHOTO:
                postView = fillPhotoBody(context, (FacebookNewsFeedPhotoPage) response.newsfeedPage,
                        asyncDownloaderManager);
                break;
            case VIDEO:
                postView = fillVideoBody(context, (FacebookNewsFeedVideoPage) response.newsfeedPage,
                        asyncDownloaderManager);
                break;
            case WALL_POST:
                postView = fillWallPostBody(context,
                        (FacebookNewsFeedWallPostPage) response.newsfeedPage, response.postAuthor,
                        response.postSource);
                break;
            case LINK:
            // Check-ins fall through to the link builder, so their page object must be a
            // FacebookNewsFeedLinkPage.
            case CHECKIN:
                postView = fillLinkBody(context, (FacebookNewsFeedLinkPage) response.newsfeedPage,
                        asyncDownloaderManager);
                break;
            case ALBUM:
                postView = fillAlbumBody(context, (FacebookNewsFeedAlbumPage) response.newsfeedPage,
                        asyncDownloaderManager);
                break;
            // Any feed type not listed above, such as one added to the enum later, stops here
            // rather than silently producing no body.
            default:
                throw new IllegalStateException(
                        "ExpandedPostBodyFactory : Not supported post type");
        }

        return postView;
    }

    /**
     * Inflated without a parent, so the caller decides where the view is attached.
     */
    private static View fillWallPostBody(Context context, FacebookNewsFeedWallPostPage newsfeedPage,
            FacebookIdentity postAuthor, FacebookIdentity postSource) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.nf_expanded_wall_post, null);
        String description = null;

        // The "author to source" line is built only when both identities are known. Otherwise null
        // is passed to fillText for the description view.
        if (postAuthor != null && postSource != null) {
            description = context.getString(R.string.wall_post_description_tmpl,
                    postAuthor.getFullName(), postSource.getFullName());
        }

        TextViewFillerHelper.fillText(
                (TextView) v.findViewById(R.id.wall_post_content_description), description);
        TextViewFillerHelper
                .fillText((TextView) v.findViewById(R.id.wall_post), newsfeedPage.getMessage());

        return v;
    }

    /**
     * Produces no view (null) when the page has no image URL. Otherwise the scaling image view
     * itself is the whole body.
     */
    private static View fillPhotoBody(Context context, FacebookNewsFeedPhotoPage newsfeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {
        View v = null;
        final String photoUrl = newsfeedPage.getImageUrl();

        if (photoUrl != null) {
            HorizontallyScalingImageView scallingImageView = new HorizontallyScalingImageView(
                    context);
            // The View.GONE argument is handed to the download manager together with the target
            // view; the image arrives asynchronously.
            asyncDownloaderManager.setImageDrawable(photoUrl, scallingImageView,
                    View.GONE);
            v = scallingImageView;
            setShowZoomImageActivityListener(context, scallingImageView, photoUrl);
        }
        return v;
    }

    /**
     * Tapping the photo starts ZoomImageActivity with the same URL under the "imageUrl" extra.
     */
    private static void setShowZoomImageActivityListener(final Context context,
            HorizontallyScalingImageView scallingImageView, final String photoUrl) {
        scallingImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ZoomImageActivity.class);
                intent.putExtra("imageUrl", photoUrl);
                context.startActivity(intent);
            }
        });
    }

    /**
     * The fill steps only write into separate child views of the inflated album layout, so their
     * order does not matter.
     */
    private static View fillAlbumBody(Context context, FacebookNewsFeedAlbumPage newsFeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View body = inflater.inflate(R.layout.nf_expanded_album, null);

        fillAlbumTitle(context, newsFeedPage, body);
        fillAlbumPictures(context, newsFeedPage, asyncDownloaderManager, body);
        fillAlbumCount(context, newsFeedPage, body);
        fillAlbumDescription(context, newsFeedPage, body);
        setAlbumImagesListener(context, newsFeedPage, body);
        return body;
    }

    private static void fillAlbumDescription(Context context, FacebookNewsFeedAlbumPage newsFeedPage,
            View body) {
        TextView tv = (TextView) body.findViewById(R.id.album_description);
        String description = newsFeedPage.getDescription();
        TextViewFillerHelper.fillText(tv, description);

    }

    /**
     * The shown number prefers the album's reported photo count over the number of URIs listed.
     * With 5 URIs and a count of 12 it shows "12". With a count of 0 it falls back to "5". With
     * only 2 URIs the whole counter group is hidden.
     */
    private static void fillAlbumCount(Context context, FacebookNewsFeedAlbumPage newsFeedPage,
            View body) {

        ViewGroup vg = (ViewGroup) body.findViewById(R.id.album_counter_group);
        TextView counterTextView = (TextView) body.findViewById(R.id.album_counter);

        Integer number = newsFeedPage.getPhotoCount();
        // show counter only if album has 3 or more images
        if (newsFeedPage.listAlbumPhotos().length >= 3) {

            // A non-positive photo count is treated as unknown, and the listed URI count is used
            // instead.
            if (number > 0) {
                counterTextView.setText(number.toString());
            } else {
                counterTextView.setText(Integer.toString(newsFeedPage.listAlbumPhotos().length));
            }
            vg.setVisibility(View.VISIBLE);
        } else {
            vg.setVisibility(View.GONE);
        }

    }

    private static void fillAlbumTitle(Context context, FacebookNewsFeedAlbumPage newsFeedPage,
            View body) {

        TextView tv = (TextView) body.findViewById(R.id.album_title);
        String title = newsFeedPage.getTitle();
        TextViewFillerHelper.fillText(tv, title);

    }

    /**
     * The layout has exactly three image slots. Slot i is loaded from the i-th URI when one exists
     * and is not null; otherwise the slot is hidden. Two URIs fill slots 1 and 2 and hide slot 3.
     * URIs beyond the third are ignored.
     */
    private static void fillAlbumPictures(Context context, FacebookNewsFeedAlbumPage newsFeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager, View body) {
        Uri[] photosURL = newsFeedPage.listAlbumPhotos();

        ImageView[] images = new ImageView[] {
                (ImageView) body.findViewById(R.id.post_album_image1),
                (ImageView) body.findViewById(R.id.post_album_image2),
                (ImageView) body.findViewById(R.id.post_album_image3) };

        for (int i = 0; i < images.length; i++) {

            ImageView imgView = images[i];
            if (i < photosURL.length && photosURL[i] != null) {
                asyncDownloaderManager.setImageDrawable(photosURL[i].toString(), imgView,
                        View.GONE);
            }
            else {
                imgView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * The listener sits on the container of all three images, so a tap anywhere on them opens the
     * album.
     */
    private static void setAlbumImagesListener(final Context context,
            final FacebookNewsFeedAlbumPage page, View body) {

        View imagesView = body.findViewById(R.id.post_album_images);
        imagesView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // try to open album page for configured facebook app
                Uri katanaUri = page.buildFeedbackUri();
                // startActivity returns false when the URI is null or no activity can handle it;
                // only then is the browser URI tried. If that also fails, the tap does nothing.
                if (!startActivity(context, katanaUri)) {
                    // album page not opened try open in browser
                    Uri browserUri = page.getBrowserUri();
                    startActivity(context, browserUri);
                }

            }
        });
    }

    /**
     * The thumbnail gets a placeholder right away; the downloaded snapshot may replace it later.
     */
    private static View fillVideoBody(final Context context,
            final FacebookNewsFeedVideoPage newsFeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View body = inflater.inflate(R.layout.nf_expanded_video, null);

        fillVideoTitle(body, newsFeedPage);
        fillVideoThumbnail(context, body, newsFeedPage, asyncDownloaderManager);

        setVideoPlayButtonListener(context, body, newsFeedPage);

        fillVideoDescription(body, newsFeedPage);

        return body;
    }

    /**
     * An empty or null title hides the title view rather than leaving a blank line.
     */
    private static void fillVideoTitle(View body, FacebookNewsFeedVideoPage newsFeedPage) {

        String videoTitle = newsFeedPage.getTitle();
        TextView titleText = (TextView) body.findViewById(R.id.post_video_title);
        if (!TextUtils.isEmpty(videoTitle)) {
            titleText.setText(videoTitle);
            titleText.setVisibility(View.VISIBLE);
        }
        else {
            titleText.setVisibility(View.GONE);
        }

    }

    /**
     * The placeholder stays in place unless the download succeeds with a drawable wider than the
     * minimum snapshot-width dimension. If that dimension is 100 px, an 80 px wide snapshot is
     * dropped and the placeholder is kept.
     */
    private static void fillVideoThumbnail(final Context context, View body,
            FacebookNewsFeedVideoPage newsFeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        final ImageView videoSnapshotImageView = (ImageView) body
                .findViewById(R.id.post_video_snapshot);

        Drawable placeHolderImage = ThumbVideoAdapterDelegate.getPlaceHolderImage(context);

        // Set before the download starts so the view is never empty while waiting or after a
        // rejected snapshot.
        videoSnapshotImageView.setImageDrawable(placeHolderImage);

        String videoSnapshotUrl = newsFeedPage.getImageUrl();
        if (videoSnapshotUrl != null) {
            asyncDownloaderManager.startAsyncDownload(videoSnapshotUrl,
                    new AsyncImageDowloaderManager.ImageDownloadedListener() {

                        @Override
                        public void onDownloaded(AtomicReference<Drawable> drawable, String url,
                                boolean isSuccessfull) {

                            Drawable snapshot = drawable.get();
                            // Wrapped in an AtomicReference by the download manager, the drawable
                            // may be null even when the flag reports success, so both are checked.
                            if (isSuccessfull
                                    && snapshot != null
                                    && snapshot.getIntrinsicWidth() > context.getResources()
                                            .getDimensionPixelSize(
                                                    R.dimen.nf_post_video_full_template_minium_snapshot_width)) {
                                videoSnapshotImageView.setImageDrawable(snapshot);
                            }

                        }

                    });
        }

    }

    /**
     * The target is resolved at tap time, not when the body is built.
     */
    private static void setVideoPlayButtonListener(final Context context, View body,
            final FacebookNewsFeedVideoPage newsFeedPage) {
        View playBtn = body.findViewById(R.id.post_video_play_btn);
        playBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Uri youtubeVideoUri = newsFeedPage.getYoutubeVideoUri(context);

                if (youtubeVideoUri != null) {
                    startActivity(context, youtubeVideoUri);
                }
                else if (!TextUtils.isEmpty(newsFeedPage.getSourceUrl())
                        && newsFeedPage.getSourceUrl().matches(REGX_SUPPORTED_MEDIA_FORAMTS)) {
                    // Giving the MIME type lets video players claim the intent instead of a
                    // browser.
                    startActivity(context, Uri.parse(newsFeedPage.getSourceUrl()), "video/*");
                }
                else if (!TextUtils.isEmpty(newsFeedPage.getDisplayUrl())) {
                    startActivity(context, Uri.parse(newsFeedPage.getDisplayUrl()), null);
                }
                else {
                    startActivity(context, Uri.parse(newsFeedPage.getHref()), null);
                }
            }
        });

    }

    /**
     * Same show-or-hide rule as the title: empty or null hides the view.
     */
    private static void fillVideoDescription(View body,
            FacebookNewsFeedVideoPage newsFeedPage) {

        String videoDescription = newsFeedPage.getVideoDescription();
        TextView descriptionText = (TextView) body.findViewById(R.id.post_video_description);
        if (!TextUtils.isEmpty(videoDescription)) {
            descriptionText.setText(videoDescription);
            descriptionText.setVisibility(View.VISIBLE);
        }
        else {
            descriptionText.setVisibility(View.GONE);
        }

    }

    /**
     * Shows a title, a body text and an optional image. A tap anywhere on the view opens the href.
     */
    private static View fillSwfBody(final Context context, final FacebookNewsFeedSwfPage newsfeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.nf_expanded_swf, null);

        TextView title = (TextView) v.findViewById(R.id.nf_post_swf_title);
        TextViewFillerHelper.fillText(title, newsfeedPage.getTitle());

        TextView body = (TextView) v.findViewById(R.id.nf_post_swf_body);
        TextViewFillerHelper.fillText(body, newsfeedPage.getBody());

        ImageView imageView = (ImageView) v.findViewById(R.id.nf_post_swf_image);
        // The image view starts with no drawable, so a missing or failed image never shows stale
        // content.
        ImageHelper.setImage(imageView, null, View.GONE);

        String imageUrl = newsfeedPage.getImageUrl();
        // The download is started only for a non-empty URL; otherwise the view keeps the null
        // state set above.
        if (!TextUtils.isEmpty(imageUrl)) {

            asyncDownloaderManager.setImageDrawable(imageUrl, imageView,
                    View.GONE);
        }

        fillHrefView(context, v, newsfeedPage.getHref());

        return v;
    }

    /**
     * Starts with the thumbnail layout and no image inside a FrameLayout. Once the image
     * downloads, the callback may swap the FrameLayout's children for the full-image or small
     * layout.
     */
    private static View fillLinkBody(final Context context,
            final FacebookNewsFeedLinkPage newsfeedPage,
            AsyncImageDowloaderManager asyncDownloaderManager) {

        final FrameLayout bodyView = new FrameLayout(context);
        final LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        inflater.inflate(R.layout.link_content_thumb, bodyView);

        // A null image passes null to both thumbnail image views with View.GONE, since neither
        // orientation applies yet.
        fillLinkThumbnailImage(context, bodyView, newsfeedPage, null);
        fillLinkTitle(bodyView, context, newsfeedPage);
        fillLinkBodyText(bodyView, newsfeedPage);

        // The click listener is set on the FrameLayout itself, not a child. It therefore survives
        // the removeAllViews calls in the download callback.
        fillHrefView(context, bodyView, newsfeedPage.getHref());

        final String linkImageUrl = newsfeedPage.getImageUrl();

        if (linkImageUrl != null) {
            AsyncImageDowloaderManager.ImageDownloadedListener listener = new AsyncImageDowloaderManager.ImageDownloadedListener() {

                @Override
                public void onDownloaded(AtomicReference<Drawable> drawable, String url,
                        boolean isSuccessfull) {

                    Drawable image = drawable.get();
                    if (image != null) {

                        // isBigImage is checked first, so a big image uses the full-image layout
                        // even if it is also landscape or portrait.
                        if (LinkViewHelper.isBigImage(context, image)) {
                            bodyView.removeAllViews();
                            // removeAllViews drops the old title and body views, so both are
                            // filled again in the new layout.
                            inflater.inflate(R.layout.nf_expanded_link_full_image, bodyView);

                            fillLinkFullImage(bodyView, newsfeedPage, image);
                            fillLinkTitle(bodyView, context, newsfeedPage);
                            fillLinkBodyText(bodyView, newsfeedPage);

                        }
                        else if (LinkViewHelper.isLandscapeImage(context, image)
                                || LinkViewHelper.isPortraitImage(context, image)) {
                            // The thumbnail layout is still in place, so only the image views
                            // change; the title and body filled earlier stay.
                            fillLinkThumbnailImage(context, bodyView, newsfeedPage, image);
                        }
                        else {
                            // neither big, landscape nor portrait, so use the small view
                            bodyView.removeAllViews();
                            // As in the big-image branch, the new layout needs its title and body
                            // filled again.
                            inflater.inflate(R.layout.link_content_small, bodyView);
                            fillLinkSmallImage(bodyView, newsfeedPage, image);
                            fillLinkTitle(bodyView, context, newsfeedPage);
                            fillLinkBodyText(bodyView, newsfeedPage);
                        }
                    }
                }
            };

            asyncDownloaderManager.startAsyncDownload(linkImageUrl, listener);
        }

        return bodyView;
    }

    /**
     * An empty or null href leaves the view without a click listener. The href is parsed at tap
     * time.
     */
    private static void fillHrefView(Context context, View body, final String href) {
        if (!TextUtils.isEmpty(href)) {
            final Context thisContext = context;
            body.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    startActivity(thisContext, Uri.parse(href));
                }
            });
        }
    }

    private static void fillLinkFullImage(FrameLayout body,
            FacebookNewsFeedLinkPage newsFeedPage, Drawable image) {
        ImageView imageView = (ImageView) body.findViewById(R.id.full_link_image);
        ImageHelper.setImage(imageView, image, View.GONE);

    }

    /**
     * Portrait is tested before landscape, so an image both helpers accept goes to the portrait
     * view. An image that is neither, or null, leaves both views with a null drawable.
     */
    private static void fillLinkThumbnailImage(Context ctx, FrameLayout body,
            FacebookNewsFeedLinkPage newsFeedPage, Drawable image) {

        Drawable portraitImage = null;
        Drawable landScapeImage = null;

        if (image != null) {
            if (LinkViewHelper.isPortraitImage(ctx, image)) {
                portraitImage = image;
                landScapeImage = null;
            }
            else if (LinkViewHelper.isLandscapeImage(ctx, image)) {
                portraitImage = null;
                landScapeImage = image;
            }
        }

        ImageView thumbPortraitImageView = (ImageView) body.findViewById(R.id.thumb_portrait_image);
        ImageView thumbLandscapeImageView = (ImageView) body
                .findViewById(R.id.thumb_landscape_image);

        ImageHelper.setImage(thumbLandscapeImageView, landScapeImage, View.GONE);
        ImageHelper.setImage(thumbPortraitImageView, portraitImage, View.GONE);

    }

    private static void fillLinkSmallImage(FrameLayout body, FacebookNewsFeedLinkPage newsFeedPage,
            Drawable image) {

        ImageView imageView = (ImageView) body.findViewById(R.id.link_content_small_image);
        ImageHelper.setImage(imageView, image, View.GONE);
    }

    /**
     * The title is trimmed before the emptiness check, so a title of only spaces hides the view.
     */
    private static void fillLinkTitle(View body, Context context,
            FacebookNewsFeedLinkPage newsfeedPage) {

        String title = newsfeedPage.getTitle().trim();
        TextView hrefTextView = (TextView) body.findViewById(R.id.title);

        if (!TextUtils.isEmpty(title)) {

            // Two leading spaces are added. The ImageSpan over index 0 to 1 replaces the first
            // space with the browser icon, and the second space separates the icon from the text.
            SpannableString titleText = new SpannableString("  " + title);
            ImageSpan imageSpan = new ImageSpan(context, R.drawable.ic_link_browser);
            titleText.setSpan(imageSpan, 0, 1, 0);
            hrefTextView.setText(titleText, TextView.BufferType.SPANNABLE);
            hrefTextView.setVisibility(View.VISIBLE);
        }
        else {
            hrefTextView.setVisibility(View.GONE);
        }

    }

    private static void fillLinkBodyText(View body, FacebookNewsFeedLinkPage newsfeedPage) {

        String bodyText = newsfeedPage.getBody();
        TextView bodyTextView = (TextView) body.findViewById(R.id.body);
        TextViewFillerHelper.fillText(bodyTextView, bodyText);
    }

    /**
     * Opens the URI with no MIME type.
     */
    private static boolean startActivity(Context context, Uri uri) {
        return startActivity(context, uri, null);
    }

    /**
     * Returns true only when the URI is non-null and startActivity did not throw
     * ActivityNotFoundException. The album listener relies on this to decide whether to try its
     * browser fallback.
     */
    private static boolean startActivity(Context context, Uri uri, String dataMimeType) {
        boolean result = false;
        if (uri != null) {
            Intent intent = new Intent(Intent.ACTION_VIEW);

            // setData alone lets Android work out the type from the URI; setDataAndType is used
            // only when the caller gives an explicit MIME type.
            if (TextUtils.isEmpty(dataMimeType)) {
                intent.setData(uri);
            }
            else {
                intent.setDataAndType(uri, dataMimeType);
            }

            // FLAG_ACTIVITY_NEW_TASK lets the intent start from a context that is not an Activity.
            // The other flags bring an existing task to the front and clear this activity if that
            // task is reset.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                    | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                    | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

            // A missing handler is swallowed, so the method reports false instead of crashing the
            // click.
            try {
                context.startActivity(intent);
                result = true;
            } catch (ActivityNotFoundException exc) {

            }
        }

        return result;
    }

}
