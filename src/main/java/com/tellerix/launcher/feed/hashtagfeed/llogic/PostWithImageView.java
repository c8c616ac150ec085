/*
 * Row view for one post with an image: bind fills author, message, tag strip and image from a
 * HashtagItemInfo, hides the title when it is empty and shows the video mark only for video posts.
 * Its view fields are assigned by the PostWithImageView_ subclass after it inflates
 * hashtag_post_with_image, so bind works only on an instance built through that subclass.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.commons.view.FitWidthImageView;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.hashtagfeed.HashtagView;
import com.tellerix.soho.R;

@EViewGroup(R.layout.hashtag_post_with_image)
public class PostWithImageView extends LinearLayout {

    /**
     * The fields are package-private so the subclass in this package can assign them.
     */
    @ViewById(R.id.hashtag_message)
    TextView message;
    @ViewById(R.id.hashtag_author)
    TextView author;
    @ViewById(R.id.hashtag_tag)
    HashtagView tag;
    @ViewById(R.id.hashtag_image)
    FitWidthImageView image;
    @ViewById(R.id.hashtag_title)
    TextView title;
    @ViewById(R.id.hashtag_video_mark)
    ImageView videoMark;

    public PostWithImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PostWithImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostWithImageView(Context context) {
        super(context);
    }

    public void bind(HashtagItemInfo info, BetterImagePool imagePool, String[] tags) {

        author.setText(info.authorName);
        if (TextUtils.isEmpty(info.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(info.title);
        }
        message.setText(info.message);
        tag.setTags(info.tag, tags);

        // fall back to a null drawable when loading fails
        try {
            // The image's width and height are passed even when the drawable is null, so the view
            // keeps its size whether or not loading succeeded.
            image.setDrawable(imagePool.getImage(info.imgUrl, image), info.imgWidth, info.imgHeight);
        } catch (BetterImagePool.ImageLoadingException e) {
            image.setDrawable(null, info.imgWidth, info.imgHeight);
        }

        if (info.isVideo) {
            videoMark.setVisibility(View.VISIBLE);
        } else {
            videoMark.setVisibility(View.GONE);
        }

        // The shared click listener reads the view tag, so the tag set next must hold the item's
        // intentData for a click to open it.
        setOnClickListener(HashtagPostClickListener.INSTANCE);
        setTag(info.intentData);
    }
}
