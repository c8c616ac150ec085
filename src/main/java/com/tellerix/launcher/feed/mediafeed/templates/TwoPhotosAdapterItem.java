/*
 * Shows two media items in one feed row from mediafeed_two_photos_template: the first in a
 * FitWidthImageView sized by its width and height, the second in a plain ImageView, each with an
 * author and a video mark. fillView binds both images through the BetterImagePool, tags each image
 * with its item's intent data and makes this object their click listener. onClick turns the tapped
 * image's tag into a view intent.
 */
package com.tellerix.launcher.feed.mediafeed.templates;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.tellerix.android.commons.view.FitWidthImageView;
import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.commons.BetterImagePool.ImageLoadingException;
import com.tellerix.launcher.feed.mediafeed.AdapterItem;
import com.tellerix.launcher.feed.mediafeed.MediaItem;
import com.tellerix.soho.R;

public class TwoPhotosAdapterItem implements AdapterItem, OnClickListener {
	private String mAuthor1;
	private int mImg1Width;
	private int mImg1Height;
	private String mImageUrl1;
	private String mAuthor2;
	private String mImageUrl2;
	private String mIntentData1;
	private String mIntentData2;
   /**
    * View.VISIBLE or View.GONE for each video mark, chosen from isVideo once in the constructor.
    */
   private int mIsVideo1;
   private int mIsVideo2;	

	public TwoPhotosAdapterItem(MediaItem photo1, MediaItem photo2) {
		mAuthor1 = photo1.author;
		mAuthor2 = photo2.author;
		mImageUrl1 = photo1.imageUrl;
		mImageUrl2 = photo2.imageUrl;		
		// Only photo1's size is kept, because only the FitWidthImageView takes a width and height
		// in setDrawable.
		mImg1Width =photo1.width;
		mImg1Height = photo1.height;
		mIntentData1 = photo1.intentData;
		mIntentData2 = photo2.intentData;
		mIsVideo1 = photo1.isVideo?View.VISIBLE:View.GONE;
		mIsVideo2 = photo2.isVideo?View.VISIBLE:View.GONE;
	}

	@Override
	public long getId() {
		return 0;
	}
	
	@Override
	public int getViewType() {
		// Type 4 is this layout's own number; the other templates here use 0 to 3.
		return 4;
	}

	@Override
	public View createView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.mediafeed_two_photos_template, parent, false);
	}

	@Override
	public void fillView(View view, BetterImagePool imagePool) {
		FitWidthImageView image1 = (FitWidthImageView) view.findViewById(R.id.image1);
		TextView author1 = (TextView) view.findViewById(R.id.author1);
		ImageView image2 = (ImageView) view.findViewById(R.id.image2);
		TextView author2 = (TextView) view.findViewById(R.id.author2);
		
		author1.setText(mAuthor1);
		try {
			// If loading throws, a null drawable is set with the first photo's size, which clears
			// whatever the view showed before.
			image1.setDrawable(imagePool.getImage(mImageUrl1, image1), mImg1Width, mImg1Height);
		} catch (ImageLoadingException e) {
			image1.setDrawable(null, mImg1Width, mImg1Height);
		}
		author2.setText(mAuthor2);
		try {
			image2.setImageDrawable(imagePool.getImage(mImageUrl2, image2));
		} catch (ImageLoadingException e) {
			image2.setImageDrawable(null);
		}		
		
		// The tags let the one shared onClick know which of the two images was tapped; missing
		// intent data leaves the tag null.
		image1.setTag(mIntentData1);
		image2.setTag(mIntentData2);
		image1.setOnClickListener(this);
		image2.setOnClickListener(this);

		view.findViewById(R.id.video_mark1).setVisibility(mIsVideo1);
      view.findViewById(R.id.video_mark2).setVisibility(mIsVideo2);
	}

	@Override
	public void prefetchImages(BetterImagePool imagePool) {
		imagePool.prefetch(mImageUrl1);
		imagePool.prefetch(mImageUrl2);
	}

	@Override
	public void onClick(View v) {
		String intentData = (String) v.getTag();
		// A null tag means no intent data for that item, so a toast is shown and nothing is
		// launched.
		if (intentData == null) {
			Toast.makeText(v.getContext(), "Not uspported yet", Toast.LENGTH_LONG).show();
		} else {
			final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(intentData));
			// NEW_TASK keeps startActivity working when the view's context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				v.getContext().startActivity(i);
			} catch (ActivityNotFoundException e) {
				// no installed app handles this uri; ignore the click
			}
		}
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof TwoPhotosAdapterItem) {
			TwoPhotosAdapterItem that = (TwoPhotosAdapterItem) o;
			// Equal only when both image URLs match in the same order; authors, sizes and intents
			// are ignored, and this item's URLs must be non-null.
			result = mImageUrl1.equals(that.mImageUrl1) && mImageUrl2.equals(that.mImageUrl2);
		}
		return result;
	}
}
