/*
 * Holds the views of a video row and applies text, snapshot and message-area state to them.
 * VideoAdapterItem drives it: setMessage toggles the message group and the content border
 * together, the fill methods hide empty fields, and recycleView clears the snapshot for reuse.
 */
package com.tellerix.android.newsfeed.templates;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.tellerix.fbnewsfeed.R;
import com.tellerix.feedcommon.utils.LinkifyUtil;

class VideoViewHolder extends BaseViewHolder {
    final ImageView mSnapshotView;
    final TextView mMessageView;
    final TextView mTitleView;
    final TextView mDescription;
    final TextView mVideoSource;
    final ViewGroup mMessageViewGroup;
    /**
     * Container whose bordered background is applied only while a message is shown.
     */
    final View mContent;

    public VideoViewHolder(View convertView) {
        super(convertView);
        mContent = convertView.findViewById(R.id.content);
        mSnapshotView = (ImageView) convertView.findViewById(R.id.post_video_snapshot);
        mMessageView = (TextView)convertView.findViewById(R.id.post_message);
        mMessageViewGroup = (ViewGroup) convertView.findViewById(R.id.post_message_group);
        mTitleView = (TextView) convertView.findViewById(R.id.post_video_title);
        mDescription = (TextView) convertView.findViewById(R.id.post_video_description);
        mVideoSource = (TextView) convertView.findViewById(R.id.video_source);
    }
    
    public void fillImage(Drawable image, boolean validate, String url) {
        ImageHelper.setImage(mSnapshotView, image, View.INVISIBLE);
        if (validate) {
            ImageHelper.validateImageSize(image, mSnapshotView, url);
        }
    }

    public boolean setMessage(String message, LinkifyUtil.LinkifyManager linkifyManager) {
        boolean result;
        // The assignment inside the condition keeps whether the message was shown, which is then
        // returned.
        if (result = TextViewFillerHelper.fillText(mMessageView, message, linkifyManager)) {
            mMessageViewGroup.setVisibility(View.VISIBLE);
            mContent.setBackgroundResource(R.drawable.bg_content_border);
        }
        else {
            mMessageViewGroup.setVisibility(View.GONE);
            // Without a message the border and its padding are both removed so the content sits
            // flush.
            mContent.setBackgroundDrawable(null);
            mContent.setPadding(0, 0, 0, 0);
        }
        return result;
    }

    /**
     * The message as plain text, as with a null linkify manager.
     */
    public boolean setMessage(String message) {
        return setMessage(message, null);
    }

    public void fillTitle(String title) {
        // A null manager means plain text, and the view is set to GONE when the title is blank.
        TextViewFillerHelper.fillText(mTitleView, title, null);
    }

    public void fillDescription(String description) {
        TextViewFillerHelper.fillText(mDescription, description, null);
    }

    public void fillSource(final String source) {
        TextViewFillerHelper.fillText(mVideoSource, source, null);
    }

    public void recycleView() {
        // Clearing the drawable keeps a reused row from showing the previous post's snapshot.
        mSnapshotView.setImageDrawable(null);
    }

    /**
     * Shows the message group even when setMessage hid it, leaving its text untouched.
     */
    public void showSimplifiedMessageAreaIfNeeded() {
        if (mMessageViewGroup.getVisibility() != View.VISIBLE) {
            mMessageViewGroup.setVisibility(View.VISIBLE);
        }
    }

}
