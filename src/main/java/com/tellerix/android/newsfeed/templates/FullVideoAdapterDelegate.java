/*
 * Builds and fills the full-size video layout on behalf of a VideoAdapterItem, reading the
 * parent's message, description and title fields.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.fbnewsfeed.R;

class FullVideoAdapterDelegate {

    private VideoAdapterItem mParent;

    public FullVideoAdapterDelegate(VideoAdapterItem parent) {
        mParent = parent;
    }

    public View createView(LayoutInflater inflater, ViewGroup parent) {
        View view = inflater.inflate(R.layout.nf_post_video_full, parent, false);

        // The message line limit comes from a resource, so it can differ per configuration without
        // code changes.
        int maxLines = parent.getContext().getResources().getInteger(R.integer.nf_post_video_message_max_lines);
        TextView messageView = (TextView) view.findViewById(R.id.post_message);
        messageView.setMaxLines(maxLines);

        return view;
    }

    public void fillView(ViewHolder viewHolder, Drawable image, String url) {
        // The holder must be a VideoViewHolder created for this layout; any other type throws
        // ClassCastException.
        VideoViewHolder videoViewHolder = (VideoViewHolder) viewHolder;

        // description is fallback of message if message is null
        if (!videoViewHolder.setMessage(mParent.mMessage)) {
            videoViewHolder.setMessage(mParent.mDescription);
        }
        videoViewHolder.fillTitle(mParent.mTitle);
        // The URL passed with the image is forwarded unchanged to the holder.
        videoViewHolder.fillImage(image, true, url);
    }
}
