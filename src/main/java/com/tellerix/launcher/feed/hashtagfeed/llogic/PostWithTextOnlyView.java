/*
 * Row view for one text-only post: bind sets author, message and tag strip, hides the title view
 * when the title is empty, and makes the row clickable with the shared listener. Its view fields
 * are assigned by PostWithTextOnlyView_ after inflation, so bind needs an instance built through
 * that subclass.
 */
package com.tellerix.launcher.feed.hashtagfeed.llogic;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.googlecode.androidannotations.annotations.EViewGroup;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.feedcommon.hashtag.HashtagItemInfo;
import com.tellerix.launcher.feed.hashtagfeed.HashtagView;
import com.tellerix.soho.R;

@EViewGroup(R.layout.hashtag_post_text_only)
public class PostWithTextOnlyView extends LinearLayout {

    @ViewById(R.id.hashtag_author)
    TextView author;
    @ViewById(R.id.hashtag_message)
    TextView message;
    @ViewById(R.id.hashtag_tag)
    HashtagView tag;
    @ViewById(R.id.hashtag_title)
    TextView title;

    public PostWithTextOnlyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PostWithTextOnlyView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PostWithTextOnlyView(Context context) {
        super(context);
    }

    public void bind(HashtagItemInfo info, String[] tags) {

        // hide the title view when there is no title

        author.setText(info.authorName);
        // Visibility is set in both branches, so a title left visible by an earlier bind of this
        // view is hidden again when the new post has none.
        if (TextUtils.isEmpty(info.title)) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(info.title);
        }
        message.setText(info.message);
        tag.setTags(info.tag, tags);
        setOnClickListener(HashtagPostClickListener.INSTANCE);
        // intentData becomes the view tag that HashtagPostClickListener reads on click.
        setTag(info.intentData);
    }

}
