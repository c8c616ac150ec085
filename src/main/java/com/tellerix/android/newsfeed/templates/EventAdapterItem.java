/*
 * List item for event posts, built from the event info that the post carries. fillImagePool
 * prefetches the event cover image, sized to the cover view, whenever a URL exists. fillView then
 * fills the title and description, takes the cached cover image from the same pool, and formats
 * the event date for the client. recycleView drops the cover drawable. getLocation reports the
 * event's own location. Callbacks cast the holder to EventViewHolder, which createViewHolder
 * supplies.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.util.ViewUtils;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.fql.FacebookFQLEventInfo;
import com.tellerix.facebook.model.posts.EventPost;
import com.tellerix.fbnewsfeed.R;

import java.util.Date;

public class EventAdapterItem extends BaseAdapterItem {

    /**
     * Read once in the constructor; the fill and prefetch methods read its fields, so it must not
     * be null.
     */
    private final FacebookFQLEventInfo mEventInfo;

    public EventAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType type, EventPost pageItem, IDataService dataService) {
        super(context, layoutInflater, type, pageItem, dataService);
        mEventInfo = pageItem.getEventInfo();
    }

    @Override
    public View createView(ViewGroup parent) {
    	return mLayoutInflater.inflate(R.layout.nf_post_event, parent, false);
    }

    @Override
    public ViewHolder createViewHolder(View rootView) {
        return new EventViewHolder(rootView);
    }

    @Override
    public void fillImagePool(ViewHolder viewHolder, IImagesPool imagePool) {
        super.fillImagePool(viewHolder, imagePool);
        EventViewHolder holder = (EventViewHolder) viewHolder;
        if (!TextUtils.isEmpty(mEventInfo.imageUrl)) {
            // The prefetch is sized to mCoverPhoto, the same view that fillView passes to
            // getResizedImage.
            imagePool.prefetchResized(mEventInfo.imageUrl,  holder.mCoverPhoto);
        }
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        super.fillView(view, viewHolder, imagePool);

        EventViewHolder holder = (EventViewHolder) viewHolder;

        // Title and description
        holder.fillTitle(mEventInfo.name);
        holder.fillDescription(mEventInfo.description);

        // Image
        if (!TextUtils.isEmpty(mEventInfo.imageUrl)) {
            // true asks the holder to check the image size against the cover view for this URL.
            holder.fillImage(imagePool.getResizedImage(mEventInfo.imageUrl, holder.mCoverPhoto), true, mEventInfo.imageUrl);
            holder.mCoverPhoto.setVisibility(View.VISIBLE);
        } else {
            // GONE removes the cover's space from the layout when the event has no image.
            holder.mCoverPhoto.setVisibility(View.GONE);
        }

        // Date and time
        Date date = ViewUtils.getClientDate(mEventInfo.date);
        // The date comes from ViewUtils.getClientDate and is formatted as a full date string.
        holder.fillDate(ViewUtils.getFullDateString(date));
        // Date-only events pass null for the time, so no clock time is shown; other events get a
        // 24-hour time string from the same date.
        holder.fillTime(mEventInfo.isDateOnly ? null : ViewUtils.get24hTimeString(date));
    }

    @Override
    public void recycleView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
        super.recycleView(view, viewHolder, imagePool);
        EventViewHolder holder = (EventViewHolder) viewHolder;
        holder.recycleView();
    }

    @Override
    protected String getLocation() {
        // Uses the event's location in place of the default one.
        return mEventInfo.location;
    }
}
