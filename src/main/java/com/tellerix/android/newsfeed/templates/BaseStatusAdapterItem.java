/*
 * Base for posts that show a text message. Subclasses supply the layout and a holder that must be
 * a BaseStatusViewHolder, because fillView and recycleView cast to it. After the superclass fills
 * its views, this class puts the message into the holder's first message text view, passing the
 * linkify manager along.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;

/**
 * Base implementation of posts that show a text message
 * 
 */
public abstract class BaseStatusAdapterItem extends BaseAdapterItem {
	public BaseStatusAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType type, BasicFacebookPost pageItem,
			IDataService dataService) {
		super(context, layoutInflater, type, pageItem, dataService);
	}

	/**
	 * Re-declared with a narrower return type, so subclasses must return a BaseStatusViewHolder.
	 */
	@Override
	public abstract BaseStatusViewHolder createViewHolder(View rootView);

	@Override
	public abstract View createView(ViewGroup parent);
	@Override
	public void fillView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
		super.fillView(view, viewHolder, imagePool);

		BaseStatusViewHolder statusViewHolder = (BaseStatusViewHolder) viewHolder;
		TextViewFillerHelper.fillText(statusViewHolder.mFirstMessageTextView, mMessage, mLinkifyManager);
	}

	@Override
	public void recycleView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
		super.recycleView(view, viewHolder, imagePool);
		BaseStatusViewHolder holder = (BaseStatusViewHolder) viewHolder;
		// Clears the message text so a reused view does not show the previous post's message.
		holder.recycle();
	}

}
