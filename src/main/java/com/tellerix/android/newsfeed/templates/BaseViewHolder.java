package com.tellerix.android.newsfeed.templates;

import android.view.View;

import com.tellerix.android.newsfeed.model.ViewHolder;

/**
 * General post structure:
 * <ol>
 * <li>Header view: always present, provides identification data about the
 * publisher</li>
 * <li>Post content view: this is what varies from one type of post to another</li>
 * <li>Footer view: always present</li>
 * </ol>
 * 
 */
public abstract class BaseViewHolder implements ViewHolder {
	public final HeaderViewHelper.HeaderViewHolder headerViewHolder;
	public final FooterViewHelper.FooterViewHolder footerViewHolder;
	final View mRootView;

	/**
	 * Header and footer holders are built from the same root, so every post layout must include
	 * both sections.
	 */
	public BaseViewHolder(View rootView) {
		mRootView = rootView;
		headerViewHolder = new HeaderViewHelper.HeaderViewHolder(rootView);
		footerViewHolder = new FooterViewHelper.FooterViewHolder(rootView);
	}
}
