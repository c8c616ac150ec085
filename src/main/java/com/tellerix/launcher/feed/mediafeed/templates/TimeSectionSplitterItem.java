/*
 * Draws a text-only divider row between feed sections from a string resource, optionally formatted
 * with one argument. It has no images, so prefetching does nothing.
 */
package com.tellerix.launcher.feed.mediafeed.templates;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellerix.launcher.feed.commons.BetterImagePool;
import com.tellerix.launcher.feed.mediafeed.AdapterItem;
import com.tellerix.soho.R;

public class TimeSectionSplitterItem implements AdapterItem {
	
	/**
	 * A string resource id, not literal text.
	 */
	private int mText;
	private Object mArg;

	public TimeSectionSplitterItem(int text, Object arg) {
		mText = text;
		mArg = arg;
	}
	
	@Override
	public long getId() {
		return 0;
	}

	@Override
	public int getViewType() {
		return 1;
	}

	@Override
	public View createView(ViewGroup parent) {
		return LayoutInflater.from(parent.getContext()).inflate(R.layout.mediafeed_timesection_splitter, parent, false);
	}

	@Override
	public void fillView(View view, BetterImagePool iamgePool) {
		TextView text = (TextView) view.findViewById(R.id.text);
		// With an argument the resource is used as a format string via getString(id, arg); without
		// one, setText takes the resource id directly.
		if (mArg != null) {
		   text.setText(view.getContext().getString(mText, mArg));
		} else {
		   text.setText(mText);
		}
	}

	@Override
	public void prefetchImages(BetterImagePool iamagePool) {
		
	}

   @Override
   public boolean equals(Object o) {
      boolean result = false;
      if (o instanceof TimeSectionSplitterItem) {
         TimeSectionSplitterItem that = (TimeSectionSplitterItem) o;
         result = mText == that.mText;
         if (result) {
            // Compares the arguments safely when they may be null: two dividers with the same
            // resource match when both have no argument or their arguments are equal.
            result = mArg == null ? that.mArg == null : mArg.equals(that.mArg);
         }
      }
      return result;
   }
}
