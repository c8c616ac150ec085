/*
 * Wraps the child views of one timeline tweet row and fills them from a TweetFull using one of
 * several layouts: loading, basic, big image, small landscape, small portrait or pooled universal
 * image. Every template method starts with setTemplateCommon, which sets the avatar, names,
 * timestamp, favourite and retweet markers and hides all image views and play buttons, because
 * rows are recycled. The template then shows its own image and finishes with setSimpleText.
 * bindHolder creates a holder and stores it as the view's tag, where adapters fetch it back.
 * getAbbreviatedName is a standalone helper that shortens display names.
 */
package com.tellerix.android.twitterfeed.adapters;

import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.commons.view.ExternalImageView;
import com.tellerix.android.commons.view.InqTextView;
import com.tellerix.android.commons.view.TypeFaceCache;
import com.tellerix.android.inqtwitterfeedlib.R;
import com.tellerix.android.inqtwitterfeedlib.TwitterLinkifyManager;
import com.tellerix.android.twitter.lib.TweetFull;
import com.tellerix.android.twitter.lib.TwitterContext;
import com.tellerix.android.twitterfeed.extras.TwitterUtils;
import com.tellerix.android.twitterfeed.models.TemplateLogic;
import com.tellerix.feedcommon.utils.LinkifyUtil;

public class TweetViewHolder
{
	/**
	 * Written by the adapter on each bind; it starts at 0.
	 */
	public int position = 0;
	private ExternalImageView profilePic;
	private TextView mRealNameView;
	private TextView mScreenNameView;
	
	private InqTextView tweetTextGroup;
	private View favourite;
    private ExternalImageView bigImage;
    private ImageView universalImageView;
	private View universalImageProgress;
	private View universalImageContainer;
    private ExternalImageView smallImagePortrait;
    private ExternalImageView smallImageLandscape;
    private ProgressBar spinner;
    private TextView tweetTimestamp;
    private View retweetedByPanel;
    private TextView retweetedBy;
	/**
	 * Written only in setTemplateCommon's retweeted-by-me branch, and only when a current user
	 * with a screen name exists; other binds leave its earlier value.
	 */
	public String retweetedByUser;
    private TextView whoRetweetedBy;
    private View playButton;
    private View playButtonSmall;
    private Typeface mTypeFace;

    public TweetViewHolder(View v)
	{
		this.profilePic = (ExternalImageView) v.findViewById(R.id.post_user_picture);
		this.mRealNameView = (TextView) v.findViewById(R.id.post_user_name);
		this.mScreenNameView = (TextView) v.findViewById(R.id.post_twittername);
		this.tweetTextGroup = (InqTextView) v.findViewById(R.id.tweetText_group);
		this.favourite = v.findViewById(R.id.favourite);

		this.bigImage = (ExternalImageView) v.findViewById(R.id.bigImage);
		this.universalImageView = (ImageView) v.findViewById(R.id.universal_image);
		this.universalImageProgress = v.findViewById(R.id.universal_image_progress);
		this.universalImageContainer = v.findViewById(R.id.universal_image_container);
		
		this.smallImagePortrait = (ExternalImageView) v.findViewById(R.id.smallImagePortrait);
		this.smallImageLandscape = (ExternalImageView) v.findViewById(R.id.smallImageLandscape);

		this.spinner = (ProgressBar) v.findViewById(R.id.spinner);
		this.tweetTimestamp = (TextView) v.findViewById(R.id.post_timestamp);
		this.retweetedByPanel = v.findViewById(R.id.retweetedByPanel);
		this.retweetedBy = (TextView) v.findViewById(R.id.retweetedBy);
		this.whoRetweetedBy = (TextView) v.findViewById(R.id.whoRetweetedBy);
		this.playButton = v.findViewById(R.id.play_button);
		this.playButtonSmall = v.findViewById(R.id.play_button_small);

		// Links start out non-clickable; callers can switch them on through setLinksClickable.
		setLinksClickable(false);
		
		// The typeface is looked up once per holder and applied again on every setSimpleText call.
		mTypeFace = TypeFaceCache.getTypeFace(tweetTextGroup.getContext(), "Roboto-Light");

    }
    
	public ExternalImageView getProfilePicImage(){
		return profilePic;
	}
	
	public void setLinksClickable(boolean linksClickable)
	{
		tweetTextGroup.setLinksClickable(linksClickable);
	}
	
	public void setSimpleText(TweetFull t)
	{
        // setTextAppearance resets text styling from the resource, so the background, typeface,
        // padding and shadow are set again after it on each bind. Applying the typeface afterwards
        // keeps the style from replacing it.
        tweetTextGroup.setTextAppearance(tweetTextGroup.getContext(), R.style.tw_text_main_text_first_line);
        
        tweetTextGroup.setBackgroundResource(0);
        
        tweetTextGroup.setTypeface(mTypeFace);
        // Padding values are in pixels, giving a 6 pixel gap below the text only.
        tweetTextGroup.setPadding(0, 0, 0, 6);
        // A zero radius removes any shadow layer.
        tweetTextGroup.setShadowLayer(0, 0, 0, 0);
	
        Spannable style = LinkifyUtil.format(t.mTweetText, TwitterLinkifyManager.instance);
        tweetTextGroup.setText(style);
	}

	private void setTemplateCommon(TweetFull t, boolean loading)
	{
    	// The favourite marker and the spinner may be absent from the layout, hence the null
    	// checks.
    	if(favourite != null){
    		favourite.setVisibility(t.mTweetFavoritedStatus ? View.VISIBLE : View.GONE);
    	}
    	
    	if(spinner != null){
    		spinner.setVisibility(loading ? View.VISIBLE : View.GONE);
    	}
    	
        this.profilePic.setImageUrl(t.mTweetAvatarUrl);
        mRealNameView.setText(t.mTweetName);
        mScreenNameView.setText("@" + t.mTweetRealName);
        // The time is shown relative to now, for example "5 minutes ago".
        tweetTimestamp.setText(DateUtils.getRelativeTimeSpanString(t.mTweetTimestamp.getTime()));
        
        // Every image view and the universal container are hidden here, so each template only
        // needs to show its own.
        if(bigImage != null) 
        	bigImage.setVisibility(View.GONE);
        
        if(smallImagePortrait != null)
        	smallImagePortrait.setVisibility(View.GONE);
        
        if(smallImageLandscape != null)
        	smallImageLandscape.setVisibility(View.GONE);
		
        if(universalImageContainer != null)
        	universalImageContainer.setVisibility(View.GONE);        

        // There are three cases. A non-empty mTweetRetweetedBy shows "@" plus
        // mTweetRetweetedByName. Otherwise, a tweet flagged as retweeted shows the "retweeted by
        // me" string. Otherwise both labels are INVISIBLE, so they keep their layout space.
        boolean wasRetweeted = t.mTweetRetweetedBy != null && t.mTweetRetweetedBy.length() > 0;
        
        if(wasRetweeted)
        {
        	whoRetweetedBy.setText("@"+t.mTweetRetweetedByName);
        	setRetweetedVisible(View.VISIBLE);
        }
        else if(t.mTweetRetweetedStatus)
        {
        	if(TwitterContext.getCurrentUser()!=null && TwitterContext.getCurrentUser().getScreenName()!=null)
        		retweetedByUser = TwitterContext.getCurrentUser().getScreenName();
        	whoRetweetedBy.setText(retweetedBy.getResources().getString(R.string.tw_retweeted_by_me));
        	setRetweetedVisible(View.VISIBLE);
        }
        else
        {
        	setRetweetedVisible(View.INVISIBLE);
        }

        if(playButton != null)
        {
			playButton.setVisibility(View.GONE);
        }

        if(playButtonSmall != null)
        {
			playButtonSmall.setVisibility(View.GONE);
        }
    }

	private void setRetweetedVisible(int visibility)
	{
		retweetedBy.setVisibility(visibility);
    	whoRetweetedBy.setVisibility(visibility);
	}
    
    public void setTemplateBasic(TweetFull t, boolean loading) {
        setTemplateCommon(t, loading);
        setSimpleText(t);
    }
    
    public void setTemplateLoading(TweetFull t)
    {
        setTemplateCommon(t, true);
        
        // Clears the three image URLs. Unlike setTemplateCommon, this uses those views without
        // null checks, so the layout must contain them.
        this.bigImage.setImageUrl(null);
        this.smallImagePortrait.setImageUrl(null);
        this.smallImageLandscape.setImageUrl(null);        
        
        setSimpleText(t);
    }

    public void setTemplateBig(TweetFull t)
	{
		setTemplateCommon(t, false);
		
        this.bigImage.setVisibility(View.VISIBLE);
                
    	this.bigImage.setImageUrl(t.mBestToDisplay.mImageUrl);
    	
    	// scale height for a fixed width of 640, with a minimum of 400
    	ViewGroup.LayoutParams layoutParams = this.bigImage.getLayoutParams();
    	float w = 640;
    	// No cast is needed here. Example: a 1280x720 image gives ratio 0.5 and height 360, which
    	// is raised to 400; a 480x640 image gives a ratio of about 1.33 and height 853.
    	float ratio = w / t.mBestToDisplay.mImageWidth;
    	layoutParams.height = (int)(t.mBestToDisplay.mImageHeight * ratio);
    	if(layoutParams.height < 400)
    		layoutParams.height = 400; 
    	this.bigImage.setLayoutParams(layoutParams);	
    	this.bigImage.requestLayout();
    	
    	// Besides being hidden by setTemplateCommon, the unused image views are given a null URL.
    	this.smallImagePortrait.setImageUrl(null);
    	this.smallImageLandscape.setImageUrl(null);
    	
        setSimpleText(t);
        
        if(playButton != null)
        {
        	// The play overlay appears only when TwitterUtils.isVideo accepts the media URL;
        	// setTemplateCommon has already hidden it.
        	if(TwitterUtils.isVideo(t.mBestToDisplay.mUrl))
        		playButton.setVisibility(View.VISIBLE);
        }
	}

	public void setTemplateSmallLandscape(TweetFull t)
	{
		setTemplateCommon(t, false);
		    	
    	this.smallImageLandscape.setVisibility(View.VISIBLE);
    	this.smallImageLandscape.setImageUrl(t.mBestToDisplay.mImageUrl);
    	this.bigImage.setImageUrl(null);
    	this.smallImagePortrait.setImageUrl(null);
    	
        setSimpleText(t);
        
        if(playButtonSmall != null)
        {
        	// The small play overlay follows the same video check, for the landscape template
        	// only.
        	if(TwitterUtils.isVideo(t.mBestToDisplay.mUrl))
        		playButtonSmall.setVisibility(View.VISIBLE);
        }
	}
	

	public void setTemplateSmallPortrait(TweetFull t)
	{
		setTemplateCommon(t, false);
		    	
    	this.smallImagePortrait.setVisibility(View.VISIBLE);
    	this.smallImagePortrait.setImageUrl(t.mBestToDisplay.mImageUrl);
    	this.bigImage.setImageUrl(null);
    	this.smallImageLandscape.setImageUrl(null);
    	
        setSimpleText(t);
	}
	
	public void setTemplateUniversalImage(TweetFull t, ListImagesPool imagesPool) {
		setTemplateCommon(t, false);
	
		ImageSizeOption universalImageSizeOption = TemplateLogic.getUniversalImageSizeOption();
		String url = t.mBestToDisplay.mImageUrl;
    	// The decorated URL is the key for both the failure check and the pool fetch. A failed URL
    	// hides the container, and a null drawable shows the progress view in place of the image.
    	url = universalImageSizeOption.decorateUrl(url);
		if(imagesPool.isFailed(url)){
    		universalImageContainer.setVisibility(View.GONE);
    	}else{
	    	Drawable image = imagesPool.getImage(url, universalImageView);
	    	// The option is given the image's own dimensions before the container's height and
	    	// width are read back from it.
	    	universalImageSizeOption.shouldResize(t.mBestToDisplay.mImageWidth, t.mBestToDisplay.mImageHeight);
	    	universalImageContainer.getLayoutParams().height = universalImageSizeOption.getHeight();
	    	universalImageContainer.getLayoutParams().width = universalImageSizeOption.getWidth();
	    	universalImageContainer.setVisibility(View.VISIBLE);
	    	if(image != null){
	    		universalImageView.setVisibility(View.VISIBLE);
	    		universalImageView.setImageDrawable(image);        		
	    		universalImageProgress.setVisibility(View.INVISIBLE);
	    	}else{
	    		universalImageView.setVisibility(View.GONE);
	    		universalImageProgress.setVisibility(View.VISIBLE);
	    	}
    	}
    	
        setSimpleText(t);
	}
	
    public static View inflateAndBindHolder(LayoutInflater inflater, int resource)
    {
    	// Inflated with no parent, so the view is not attached and its root layout params are not
    	// resolved against a parent.
    	View view = inflater.inflate(resource, null);
    	bindHolder(view);
    	return view;
    }
    
	public static TweetViewHolder bindHolder(View view)
	{
		TweetViewHolder h = new TweetViewHolder(view);
		// Adapters read the holder back through getTag when a view is recycled.
		view.setTag(h);
		return h;
	}
	
	/**
	 * Keeps the first word capitalized in full and reduces every further word
	 * to its capital initial, ending with a dot when there is more than one word.
	 */
	public static String getAbbreviatedName(String userName)
	{
		// Null, empty or whitespace-only input returns "".
		String result = userName == null ? "" : userName.trim();

		if(result.isEmpty())
			return "";

		// Splits on runs of whitespace; for example, "  john ronald smith " trims to "john ronald
		// smith" and splits into three words.
		String[] names = result.split("\\s+");
		if(names.length == 0)
			return result;

		result = "";
		int validNamesCount = 0;

		// append full first name
		if(names[0].length()>0){
			// Only the first character is uppercased, and the rest of the first word is kept as
			// given, so "john" becomes "John".
			result += Character.toUpperCase(names[0].charAt(0)) + names[0].substring(1);
			validNamesCount++;
		}

		// append last name, get only first letter
		for(int i=1; i<names.length; i++){
			if(names[i].length()>0){
				// Each later word contributes a space and its uppercased initial only.
				result += " " + Character.toUpperCase(names[i].charAt(0));
				validNamesCount++;
			}
		}

		// add dot if user name was longer then one word
		if(validNamesCount > 1) {
			// So "john ronald smith" gives "John R S.", while "alice" gives "Alice".
			result += ".";
		}

		return result;
	}
}
