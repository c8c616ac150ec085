/*
 * Caches the description and content text views of a wall post row, found once per inflated view,
 * and clears both texts so a reused row shows nothing stale.
 */
package com.tellerix.android.newsfeed.templates;

import android.view.View;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;

public class WallPostViewHolder extends BaseViewHolder {
    TextView mDescription;
    TextView mContent;

    public WallPostViewHolder(View view) {
        super(view);
        mDescription = (TextView) view.findViewById(R.id.wall_post_content_description);
        mContent = (TextView) view.findViewById(R.id.wall_post);
    }

    public void recycle() {
        mDescription.setText(null);
        mContent.setText(null);
    }
}
