/*
 * Renders a video post as a feed row with message, title, description, source and a snapshot
 * image, and opens the video when the snapshot is tapped. The snapshot is fetched through the
 * image pool only when its pixel size is large enough for the view, with the same check used when
 * prefetching and when filling, otherwise a black placeholder is shown. Tapping builds a view
 * intent: for YouTube hosts it tries to extract a video id and use a vnd.youtube URI, falling back
 * to the plain link when no id is found or no activity handles it.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.posts.VideoPost;
import com.tellerix.fbnewsfeed.R;

import java.util.List;

/**
 * Implementation of the item presenter for video posts
 *
 */
public class VideoAdapterItem extends BaseAdapterItem {
    private static String TAG = VideoAdapterItem.class.getSimpleName();
    /**
     * Minimum source density used to decide whether a snapshot is sharp enough for its view size.
     */
    private static final int MIN_IMAGE_DPI = 120;
    protected final String mTitle;
    protected final String mDescription;
    protected final String mVideoUri;
    protected final String mSnapshotURL;
    /**
     * Pixel size reported by the post for the snapshot, compared against the view in
     * imageIsBigEnough.
     */
    private int mSnapshotWidth;
    private int mSnapshotHeight;
    private final String mSource;
    
    public VideoAdapterItem(final Context context, 
            final LayoutInflater layoutInflater, 
            final TemplateType templateType, 
            final VideoPost post,
            final IDataService dataService) {
        super(context, layoutInflater, templateType, post, dataService);
        mTitle = post.getTitle();
        mDescription = post.getVideoDescription();
        mVideoUri = post.getPostLink();
        mSnapshotURL = post.getImageUrl();
        mSnapshotWidth = post.getSnapshotWidth();
        mSnapshotHeight = post.getSnapshotHeight();
        mSource = post.getSource();
    }

    @Override
    public View createView(final ViewGroup parent) {
        return mLayoutInflater.inflate(R.layout.nf_post_video, parent, false);
    }

    @Override
    public ViewHolder createViewHolder(final View convertView) {
        return new VideoViewHolder(convertView);
    }

    @Override
    public void fillImagePool(ViewHolder holder, IImagesPool imagesPool) {
        super.fillImagePool(holder, imagesPool);
        final VideoViewHolder viewHolder = (VideoViewHolder) holder;
        
        ImageView snapshotView = viewHolder.mSnapshotView;
        // Prefetches only under the same condition fillView uses, so nothing is loaded that will
        // not be displayed.
        if (!TextUtils.isEmpty(mSnapshotURL) && imageIsBigEnough(snapshotView)) {
            imagesPool.prefetchResized(mSnapshotURL, snapshotView);
        }
    }

    /**
     * Converts the view size to the image pixels needed at 120 dpi; e.g. a 480 px wide view on a
     * 240 xdpi screen needs 480*120/240 = 240 px. Before layout the view is 0x0, so the minimum is
     * 0 and any snapshot passes.
     */
    private boolean imageIsBigEnough(ImageView snapshotView) {
        DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
        float xdpi = dm.xdpi;
        float ydpi = dm.ydpi;
        int targetWidth = snapshotView.getWidth();
        int targetHeight = snapshotView.getHeight();
        int minWidthImage = (int)(targetWidth * MIN_IMAGE_DPI / xdpi);
        int minHeightImage = (int)(targetHeight * MIN_IMAGE_DPI / ydpi);
        return (mSnapshotWidth >= minWidthImage && mSnapshotHeight >= minHeightImage);
    }

    @Override
    public void fillView(final View view, final ViewHolder holder, IImagesPool imagesPool) {
        // The base class fills the shared parts of the row before the video-specific fields are
        // set.
        super.fillView(view, holder, imagesPool);
        
        VideoViewHolder viewHolder = (VideoViewHolder) holder;

        viewHolder.setMessage(mMessage, mLinkifyManager);
        viewHolder.fillTitle(mTitle);
        viewHolder.fillDescription(mDescription);
        viewHolder.fillSource(mSource);

        ImageView snapshotView = viewHolder.mSnapshotView;
        if (!TextUtils.isEmpty(mSnapshotURL) && imageIsBigEnough(snapshotView)) {
            Drawable bitmap = imagesPool.getResizedImage(mSnapshotURL, snapshotView);
            viewHolder.fillImage(bitmap, true, mSnapshotURL);
        }
        else {
            // Snapshots that are missing or too small are replaced by a solid black image rather
            // than hiding the view.
            snapshotView.setImageResource(android.R.color.black);
            snapshotView.setVisibility(View.VISIBLE);
        }

        // A post with a place forces the message group visible even when setMessage hid it for an
        // empty message.
        if (mPlace != null) {
            viewHolder.showSimplifiedMessageAreaIfNeeded();
        }
    }
    
    @Override
    public void recycleView(View view, ViewHolder holder, IImagesPool imagesPool) {
        super.recycleView(view, holder, imagesPool);
        VideoViewHolder viewHolder = (VideoViewHolder) holder;
        viewHolder.recycleView();
    }

    @Override
    public void createExpandedViewClickListeners(BaseViewHolder baseViewHolder) {
        super.createExpandedViewClickListeners(baseViewHolder);
        final VideoViewHolder viewHolder = (VideoViewHolder) baseViewHolder;
        viewHolder.mSnapshotView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty link cannot be opened, so a generic error toast is shown instead of
                // firing an intent.
                if (TextUtils.isEmpty(mVideoUri)) {
                    Toast.makeText(mContext, R.string.nf_template_error_case_generic, Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent intent = getVideoPlayIntent(mVideoUri) ;
                    try {
                        mContext.startActivity(intent);
                    }
                    catch (ActivityNotFoundException x) {
                        Log.v(TAG, "Failed to open intent " + intent + 
                                " for uri=" + mVideoUri, x);
                    }
                }
            }
        });
    }
        
    private Intent getVideoPlayIntent(String videoUri) {
        final Uri data = Uri.parse(videoUri);
        final String host = data.getHost();
        boolean isYoutubeLink = host != null && (host.endsWith("youtube.com") || host.endsWith("youtu.be"));
        Intent intent = null;
        if (isYoutubeLink) {
            String youTubeID = extractYoutubeId(data);
            intent = (youTubeID != null) ? 
                    new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:"+youTubeID)) : null;
            // Falls back to the original URI when no id was extracted or no installed activity
            // resolves the vnd.youtube intent.
            if (intent == null || !this.isValidIntent(intent, mContext)) {
                intent = new Intent(Intent.ACTION_VIEW, data);
            }
        }
        else {
            intent = new Intent(Intent.ACTION_VIEW, data);
        }
        return intent;
    }

    /**
     * Flags of 0 ask for every matching activity; an empty list means startActivity would have no
     * target.
     */
    private boolean isValidIntent(final Intent intent, final Context context) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, 0);
        return list.size() != 0;
    }

    /**
     * When the last path segment is attribution_link, the u parameter's value is formatted into a
     * copy of the URI with its query cleared, and that string is parsed again; other URIs are
     * returned as they are.
     */
    private static Uri clearYouTubeAttributionLink(Uri data) {
        String lastPathSegment = data.getLastPathSegment();
        if ("attribution_link".equals(lastPathSegment)) {
            // the real link is carried in the "u" query parameter
            String actualPath = data.getQueryParameter("u");
            String dimmedDataStr = data.buildUpon().clearQuery().path("%s").build().toString();  // build template string
            String dataStr = String.format(dimmedDataStr, actualPath);
            data = Uri.parse(dataStr);
        }
        return data;
    }

    /**
     * Tries three sources in order: the v query parameter, the last part of the fragment on /user/
     * paths, then the last path segment. E.g. /watch?v=abc gives "abc", youtu.be/abc gives "abc",
     * and /user/name#p/c/xyz gives "xyz".
     */
    private static String extractYoutubeId(Uri data) {
        String youTubeID = null;
        data = clearYouTubeAttributionLink(data);
        
        youTubeID = data.getQueryParameter("v");
        if (youTubeID == null || TextUtils.isEmpty(youTubeID)) {//try user/<user_name>#p/c/video_id/video_id
            boolean isUserFragment = data.getPath().startsWith("/user/");
            if (isUserFragment) {
                //can contain several id"s, one per directory
                String fragment = data.getFragment();
                int index = fragment != null ? fragment.lastIndexOf("/") : -1;
                int fragmentLength = fragment != null ? fragment.length() : 0;
                // Requiring text after the last slash skips fragments like "p/c/", where index 3
                // is not below length 4 - 1, so the lookup moves on to the path segment.
                if (index != -1 && index < fragmentLength-1) {
                    youTubeID = fragment.substring(index+1, fragmentLength);
                }
            }
            if (youTubeID == null || TextUtils.isEmpty(youTubeID)) {//try v/<video_id> or watch/<video_id> or u/<something>/<video_id> ?
                youTubeID = data.getLastPathSegment();
                // An empty segment becomes null, which makes the caller fall back to the plain
                // link.
                youTubeID = !TextUtils.isEmpty(youTubeID) ? youTubeID : null;
            }
        }
        return youTubeID;
    }

}
