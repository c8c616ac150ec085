/*
 * Base for list items of posts that carry a photo, which read the photo URL and album type from
 * the post once, in the constructor. fillImagePool prefetches a resized copy sized to the holder's
 * image view, fillView later asks the same pool for it, and recycleView clears the holder. A tap
 * on the image opens a zoom screen for the same URL. For cover-photo albums, the message is used
 * as the author name, not as body text. Every callback casts the holder to PhotoViewHolder, so it
 * must come from createViewHolder here.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;

import com.tellerix.android.newsfeed.expanded.ZoomImageActivity_;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.fql.FacebookFQLAlbumInfo;
import com.tellerix.facebook.model.posts.PhotoPost;

/**
 * Base implementation of posts that include a photo, along a message and a
 * timestamp
 * 
 */
public abstract class BasePhotoAdapterItem extends BaseAdapterItem {

	protected final String mImageUrl;
	protected final FacebookFQLAlbumInfo.AlbumType mAlbumType;

	public BasePhotoAdapterItem(Context context, LayoutInflater layoutInflater, TemplateType type, PhotoPost pageItem, IDataService dataService) {
		super(context, layoutInflater, type, pageItem, dataService);
		mImageUrl = pageItem.getImageUrl();
		mAlbumType = pageItem.getAlbumType();
	}

	@Override
	protected String getAuthorName() {
		String authorName = super.getAuthorName();
		// A cover-photo post with a non-empty message returns that message in place of the author
		// name; an empty message keeps the name from the superclass.
		if (mAlbumType == FacebookFQLAlbumInfo.AlbumType.COVER_PHOTOS && !TextUtils.isEmpty(mMessage)) {
			authorName = mMessage;
		}
		return authorName;
	}

	@Override
	public ViewHolder createViewHolder(View rootView) {
		return new PhotoViewHolder(rootView);
	}

	@Override
	public void fillImagePool(ViewHolder viewHolder, IImagesPool imagePool) {
		super.fillImagePool(viewHolder, imagePool);
		// With no URL there is nothing to prefetch, so the pool is not asked.
		if (!TextUtils.isEmpty(mImageUrl)) {
			PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
			imagePool.prefetchResized(mImageUrl, photoHolder.imageView);
		}
	}

	@Override
	public void fillView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
		super.fillView(view, viewHolder, imagePool);

		PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
		// The URL is passed along with the drawable so the holder knows which image it is showing.
		photoHolder.setImage(imagePool.getResizedImage(mImageUrl, photoHolder.imageView), mImageUrl);
		
		// Cover-photo posts get a null message and linkify manager, because getAuthorName already
		// shows their message.
		if (mAlbumType != FacebookFQLAlbumInfo.AlbumType.COVER_PHOTOS) {
			photoHolder.setMessage(mMessage, mLinkifyManager);
		} else {
			photoHolder.setMessage(null, null);
		}
	}

	@Override
	public void recycleView(View view, ViewHolder viewHolder, IImagesPool imagePool) {
		super.recycleView(view, viewHolder, imagePool);
		PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
		photoHolder.recycleView();
	}
	
	@Override
	public void createExpandedViewClickListeners(BaseViewHolder viewHolder) {
		PhotoViewHolder photoHolder = (PhotoViewHolder) viewHolder;
		photoHolder.imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener reads this item's mImageUrl, so the zoom screen opens the image of
				// the post bound when the listener was set.
				ZoomImageActivity_.intent(mContext).imageUrl(mImageUrl).start();
			}
		});
	}
}
