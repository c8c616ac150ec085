/*
 * Binds a list of TweetExtendedInfo link previews to list rows. Each row shows a title with a link
 * icon and an optional excerpt, plus a big, small landscape, small portrait or pooled universal
 * image, depending on the template TemplateLogic.getMediaTemplate picks. getView reuses recycled
 * rows through a ViewHolder kept in the view's tag. Each template method first hides the image
 * views that the other templates use, then shows its own, so a recycled row keeps no image from
 * its previous item. The ListImagesPool given at construction is handed only to the universal
 * template, which fetches its image through it.
 */
package com.tellerix.android.twitterfeed.adapters;

import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.ExternalImageView;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterLinkifyManager;
import com.tellerix.android.twitter.lib.TweetExtendedInfo;
import com.tellerix.android.twitterfeed.models.TemplateLogic;
import com.tellerix.feedcommon.utils.LinkifyUtil;

import java.util.ArrayList;

public class ExtendedViewAdapter extends BaseAdapter {
	/**
	 * The caller's list reference is stored as given, and a null list makes the adapter report
	 * zero rows.
	 */
	private ArrayList<TweetExtendedInfo> mObjects;
	private final LayoutInflater mInflater;
	private ListImagesPool mImagesPool;
	
    public ExtendedViewAdapter(LayoutInflater inflater, ArrayList<TweetExtendedInfo> objects, ListImagesPool imagesPool) {
        mInflater = inflater;
        mObjects = objects;
		mImagesPool = imagesPool;
    }

    private View inflateAndBindHolder(int resourceId, ViewGroup parent)
    {
    	// Inflates against the parent so the layout's params are resolved, but with attachToRoot
    	// false because the list adds the returned row itself.
    	View view = mInflater.inflate(resourceId,  parent, false);
    	ViewHolder holder = new ViewHolder(view);
    	// The holder kept in the tag lets later recycles of this view skip the findViewById
    	// lookups.
    	view.setTag(holder);
    	return view;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	// Positions outside 0..getCount()-1 give a null item, and the method then returns null
    	// without binding anything.
    	TweetExtendedInfo item = getItem(position);
        if (item == null) {
            return null;
        } else {
            if (convertView == null) {
                convertView = inflateAndBindHolder(R.layout.tw_extended_list_item, parent);
            }
            ViewHolder holder = (ViewHolder) convertView.getTag();
            // Only setTemplateBig turns the play button on, so it is hidden here on every bind;
            // otherwise a recycled row that last showed a YouTube link would keep the button. The
            // layout may lack the button, hence the null check.
            if (holder.mPlayButton != null) {
                holder.mPlayButton.setVisibility(View.GONE);
            }
            switch (TemplateLogic.getMediaTemplate(item))
            {
            case BASIC:
            	holder.setTemplateBasic(item);
            	break;
            case BIG:
            	holder.setTemplateBig(item);
            	break;
            case SMALL_LANDSCAPE:
            	holder.setTemplateSmallLandscape(item);
            	break;
            case SMALL_PORTRAIT:
            	holder.setTemplateSmallPortrait(item);
            	break;
            case UNIVERSAL_WITH_IMAGE:
            	holder.setTemplateUniversalWithImage(item, mImagesPool);
            	break;
			// Any template not handled above is shown as the basic one.
			default:
				holder.setTemplateBasic(item);
				break;
			}            
            return convertView;
        }
    }

    /**
     * Caches the row's child views. Only mPlayButton is null-checked before use, so the layout
     * must contain every other looked-up view.
     */
    static class ViewHolder {
        TextView mLinkUrl;
        TextView mLinkText;
        ExternalImageView mLinkBigImage;
        ExternalImageView mLinkSmallImageLandscape;
        ExternalImageView mLinkSmallImagePortrait;
        private ImageView mUniversalImageView;
        private View mUniversalImageContainer;
        private View mUniversalImageProgress;
		View mPlayButton;
        
        ViewHolder(View v) {
            mLinkUrl = (TextView) v.findViewById(R.id.tw_urlLink);
            mLinkText = (TextView) v.findViewById(R.id.tw_urlText);
            mLinkBigImage = (ExternalImageView) v.findViewById(R.id.tw_urlImageBig);
            mLinkSmallImageLandscape = (ExternalImageView) v.findViewById(R.id.tw_urlImageLandscape);
            mLinkSmallImagePortrait = (ExternalImageView) v.findViewById(R.id.tw_urlImagePortrait);
            mUniversalImageView = (ImageView) v.findViewById(R.id.universal_image);
            mUniversalImageContainer =  v.findViewById(R.id.universal_image_container);
            mUniversalImageProgress = v.findViewById(R.id.universal_image_progress);
            mPlayButton = v.findViewById(R.id.play_button);
        }
        
		void setExcerpt(TweetExtendedInfo info)
		{
            // Null or empty text hides the excerpt view, so a recycled row does not keep the
            // previous item's excerpt.
            if(info.mText != null && info.mText.length() > 0) {
	            Spannable style = LinkifyUtil.format(info.mText, TwitterLinkifyManager.instance);
                mLinkText.setText(style);
                mLinkText.setVisibility(View.VISIBLE);
            } else {
            	mLinkText.setVisibility(View.GONE);
            }
		}        
        
        void setTitle(TweetExtendedInfo info)
        {
            String title;
            // A null or empty title falls back to the link's URL.
            if(info.mTitle != null && info.mTitle.length() > 0) {
                title = info.mTitle;
            } else {
                title = info.mUrl;
            }
            
            // add link icon in front of title
            SpannableString ss = new SpannableString("  " + title);  
            ImageSpan linkIconSpan = new ImageSpan (mLinkUrl.getContext(), R.drawable.ic_link_browser);  
            // The span covers index 0 to 1, replacing the first of the two leading spaces with the
            // icon while the second stays as a gap; for example, title "News" is shown as the
            // icon, a space, then "News".
            ss.setSpan(linkIconSpan, 0, 1, 0);
            mLinkUrl.setText(ss, TextView.BufferType.SPANNABLE);
        }
        
        void setTemplateBasic(TweetExtendedInfo info) {
        	// Shows no image at all; only the title and excerpt remain visible.
        	mUniversalImageContainer.setVisibility(View.GONE);
        	mLinkSmallImageLandscape.setVisibility(View.GONE);
        	mLinkSmallImagePortrait.setVisibility(View.GONE);
        	mLinkBigImage.setVisibility(View.GONE);
        	
        	setTitle(info);
        	setExcerpt(info);
        }
        
		void setTemplateBig(TweetExtendedInfo info)
		{
        	mUniversalImageContainer.setVisibility(View.GONE);
        	mLinkSmallImageLandscape.setVisibility(View.GONE);
        	mLinkSmallImagePortrait.setVisibility(View.GONE);
        	mLinkBigImage.setVisibility(View.VISIBLE);
            
            mLinkBigImage.setImageUrl(info.mImageUrl);
            
            // scale height for a fixed width of 640, with a minimum of 400
        	LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) mLinkBigImage.getLayoutParams();
        	float w = 640;
        	float ratio = w / info.mImageWidth;
        	// Example: a 1280x720 image gives ratio 0.5 and height 360, which is raised to 400; a
        	// 320x480 image gives ratio 2 and height 960. With a zero width the float ratio is
        	// infinite, so a nonzero height casts to Integer.MAX_VALUE and a zero height gives
        	// NaN, which casts to 0 and is raised to 400.
        	layoutParams.height = (int)(info.mImageHeight * ratio);
        	if(layoutParams.height < 400){
        		layoutParams.height = 400;
        	}
        	mLinkBigImage.setLayoutParams(layoutParams);	
        	mLinkBigImage.requestLayout();
        	
        	setTitle(info);
                    	
        	setExcerpt(info);
        	
        	// The play button is shown only when the link URL contains "youtube.com"; mUrl must be
        	// non-null at this point.
        	if(mPlayButton != null)
	        	if(info.mUrl.contains("youtube.com")){
	        		mPlayButton.setVisibility(View.VISIBLE);
	        	}
		}

		void setTemplateSmallLandscape(TweetExtendedInfo info)
		{        	
        	mUniversalImageContainer.setVisibility(View.GONE);
        	mLinkBigImage.setVisibility(View.GONE);
        	mLinkSmallImagePortrait.setVisibility(View.GONE);
        	// Works like the big template but uses the landscape-shaped view, with no resizing and
        	// no play button.
        	mLinkSmallImageLandscape.setVisibility(View.VISIBLE);
        	
        	mLinkSmallImageLandscape.setImageUrl(info.mImageUrl);
        	
        	setTitle(info);
        	setExcerpt(info);
		}

		void setTemplateSmallPortrait(TweetExtendedInfo info)
		{         	
        	mUniversalImageContainer.setVisibility(View.GONE);
        	mLinkBigImage.setVisibility(View.GONE);
        	mLinkSmallImageLandscape.setVisibility(View.GONE);
        	// Works like the landscape template but uses the portrait-shaped view.
        	mLinkSmallImagePortrait.setVisibility(View.VISIBLE);
        	
        	mLinkSmallImagePortrait.setImageUrl(info.mImageUrl);
        	
        	setTitle(info);
        	setExcerpt(info);
		}
		
        public void setTemplateUniversalWithImage(TweetExtendedInfo info, ListImagesPool imagesPool) {
        	mLinkBigImage.setVisibility(View.GONE);
        	mLinkSmallImageLandscape.setVisibility(View.GONE);
        	mLinkSmallImagePortrait.setVisibility(View.GONE);
        	
            // The size option decorates the image URL, and that decorated URL is the key for both
            // the failure check and the pool fetch.
            ImageSizeOption universalImageSizeOption = TemplateLogic.getUniversalImageSizeOption();
        	String url = universalImageSizeOption.decorateUrl(info.mImageUrl);
        	// A URL the pool reports as failed hides the whole image container, leaving a
        	// text-only row.
        	if(imagesPool.isFailed(url)){
        		mUniversalImageContainer.setVisibility(View.GONE);
        	}else{
	        	// The pool may return null when it has no drawable for this URL yet; the target
	        	// image view is passed along with the URL.
	        	Drawable image = imagesPool.getImage(url, mUniversalImageView);
	        	// The option is given the image's own dimensions before the container's height and
	        	// width are read back from getHeight and getWidth.
	        	universalImageSizeOption.shouldResize(info.mImageWidth, info.mImageHeight);
	        	mUniversalImageContainer.getLayoutParams().height = universalImageSizeOption.getHeight();
	        	mUniversalImageContainer.getLayoutParams().width = universalImageSizeOption.getWidth();
	        	mUniversalImageContainer.setVisibility(View.VISIBLE);
	        	// With a drawable, the image shows and the progress view becomes INVISIBLE, which
	        	// keeps its space. Without one, the image view is GONE and the progress view is
	        	// shown.
	        	if(image != null){
	        		mUniversalImageView.setVisibility(View.VISIBLE);
	        		mUniversalImageView.setImageDrawable(image);        		
	        		mUniversalImageProgress.setVisibility(View.INVISIBLE);
	        	}else{
	        		mUniversalImageView.setVisibility(View.GONE);
	        		mUniversalImageProgress.setVisibility(View.VISIBLE);
	        	}
        	}
        	
        	setTitle(info);
        	setExcerpt(info);
        }
    }

	@Override
	public int getCount()
	{
		// A null list counts as empty.
		return (mObjects != null) ? mObjects.size() : 0;
	}

	@Override
	public TweetExtendedInfo getItem(int position)
	{
		// Out-of-range positions, negative ones included, yield null instead of throwing.
		return  (position >= 0 && position < getCount() && mObjects != null) ? mObjects.get(position) : null;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is the row position, so it follows the position rather than the item.
		return position;
	}
}
