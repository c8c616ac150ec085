/*
 * Shows one media item in a feed row from mediafeed_single_template: a FitWidthImageView given the
 * item's width and height, the author name and a video mark. Unlike the multi-photo rows, the view
 * intent is built once in the constructor, and the whole row rather than the image is the click
 * target.
 */
package com.tellerix.launcher.feed.mediafeed.templates;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.tellerix.android.commons.view.FitWidthImageView;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.commons.BetterImagePool.ImageLoadingException;
import com.tellerix.launcher.feed.mediafeed.AdapterItem;
import com.tellerix.launcher.feed.mediafeed.MediaItem;
import com.tellerix.soho.R;

public class SinglePhotoAdapterItem implements AdapterItem, OnClickListener {
	private final String mAuthor;
	private final String mImageUrl;
	/**
	 * Stays null when the item has no intent data; onClick then shows a toast.
	 */
	private Intent mDetailsIntent;
	private int mWidth;
	private int mHeight;
	private int mIsVideo;

	public SinglePhotoAdapterItem(MediaItem photo) {
		mAuthor = photo.author;
		mImageUrl = photo.imageUrl;
		if (photo.intentData != null) {
			mDetailsIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(photo.intentData));
			// NEW_TASK lets the stored intent be started from a context that is not an Activity.
			mDetailsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		mWidth = photo.width;
		mHeight = photo.height;
		mIsVideo = photo.isVideo?View.VISIBLE:View.GONE;

	}

	@Override
	public int getViewType() {
		return 0;
	}

	@Override
	public long getId() {
		return 0;
	}

	@Override
	public View createView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.mediafeed_single_template, parent, false);
	}

	@Override
	public void fillView(View view, BetterImagePool imagePool) {
		FitWidthImageView image = (FitWidthImageView) view.findViewById(R.id.image);
		TextView author = (TextView) view.findViewById(R.id.author);
		
		try {			
			// A failed load sets a null drawable with the stored size, so the image slot does not
			// keep an earlier picture.
			image.setDrawable(imagePool.getImage(mImageUrl, image), mWidth, mHeight);
		} catch (ImageLoadingException e) {
			image.setDrawable(null, mWidth, mHeight);
		}
		author.setText(mAuthor);
		// The row's root view, not just the image, takes the click.
		view.setOnClickListener(this);

		view.findViewById(R.id.video_mark).setVisibility(mIsVideo);
	}

	@Override
	public String toString() {
		return mAuthor + "  " + mImageUrl;
	}

	@Override
	public void onClick(View v) {
		// The same Intent object is reused on every click; it was built once in the constructor.
		if (mDetailsIntent == null) {
			Toast.makeText(v.getContext(), "Not uspported yet", Toast.LENGTH_LONG).show();
		} else {
			try {
				v.getContext().startActivity(mDetailsIntent);
			} catch (ActivityNotFoundException e) {
				// no installed app handles this uri; ignore the click
			}
		}
	}

	@Override
	public void prefetchImages(BetterImagePool imagePool) {
		imagePool.prefetch(mImageUrl);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof SinglePhotoAdapterItem) {
			SinglePhotoAdapterItem that = (SinglePhotoAdapterItem) o;
			// Two single-photo rows are equal when their image URLs match; author, size and intent
			// are ignored.
			result = mImageUrl.equals(that.mImageUrl);
		}
		return result;
	}
}
