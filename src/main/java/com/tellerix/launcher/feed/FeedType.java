/*
 * Enumerates the launcher's feeds, each pairing a string id, an optional shout network, a menu
 * icon and a name string with three behaviors: creating the fragment that shows the feed, styling
 * a FeedTitleView, and saying whether shouting is offered. FeedTitleView.setFeedType calls
 * customizeTitle only when the type actually changes. Facebook, Twitter and Instagram override
 * launchShout to open their own apps, while the base launchShout starts ShoutActivity for the
 * stored network. AVAILABLE_FEEDS fixes the list order, and typeFromId maps an id string back to
 * its constant.
 */
package com.tellerix.launcher.feed;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.tellerix.android.inqtwitterfeedlib.TwitterFeedFragment;
import com.tellerix.android.inqtwitterfeedlib.TwitterLaunchUtil;
import com.tellerix.android.instagram.InstagramFeedFragment_;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.android.instagram.util.InstagramLaunchUtil;
import com.tellerix.android.newsfeed.FacebookLaunchUtil;
import com.tellerix.android.newsfeed.NewsFeedFragment;
import com.tellerix.android.shs.shout.activities.ShoutActivity;
import com.tellerix.android.shs.shout.data.Shout;
import com.tellerix.launcher.feed.hashtagfeed.HashtagFeed_;
import com.tellerix.launcher.feed.mediafeed.MediaFeedFragment;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Representation of feeds in launcher.
 *
 */
public enum FeedType {

    /**
     * Arguments are id, shout network, icon and name string; changing the id also changes the
     * derived setting key and what typeFromId matches.
     */
    FACEBOOK("facebook",
    		Shout.ShoutNetworksEnum.SHOUT_FACEBOOK,
    		R.drawable.ic_menu_facebook_feed,
    		R.string.dialog_facebook) {

        @Override
        public Fragment createFragment() {
            return new NewsFeedFragment();
        }

        @Override
        public void customizeTitle(FeedTitleView titleView) {
            // The color is read from resources on each call and fills the title's color layer,
            // which sits beneath the title overlay drawable.
            final int color = titleView.getResources().getColor(R.color.facebook_blue);
            titleView.setColor(color);
            titleView.setTitle(R.string.title_facebook);
            titleView.setShoutButtonDrawable(R.drawable.facebook_post_button);
        }

        @Override
        public boolean isShoutAvailable(Context context) {
        	return true;
        }
        
        @Override
        public void launchShout(Context context) {
        	// Opens the Facebook app instead of using the base ShoutActivity launch.
        	FacebookLaunchUtil.launchFacebookApp(context);
        }
    },

    /**
     * Consolidated media feed.
     */
    MEDIA_FEED("media",
    		null,
    		R.drawable.ic_soho_logo,
    		R.string.title_media_posts) {

        @Override
        public Fragment createFragment() {
            return new MediaFeedFragment();
        }

        @Override
        public void customizeTitle(FeedTitleView titleView) {
            final int color = titleView.getResources().getColor(R.color.media_posts_switcher_bg);
            titleView.setColor(color);
            titleView.setTitle(R.string.title_media_posts);
            titleView.setShoutButtonDrawable(R.drawable.instagram_post_button);
            // INVISIBLE rather than GONE, so the button and its label keep their space in the
            // layout.
            titleView.setShoutButtonVisibility(View.INVISIBLE);
        }

		@Override
		public boolean isShoutAvailable(Context context) {
			// Shouting is never offered for this combined feed, matching the hidden button.
			return false;
		}
    },
	TWITTER("twitter",
			Shout.ShoutNetworksEnum.SHOUT_TWITTER,
			R.drawable.ic_menu_twitter_feed,
			R.string.dialog_twitter) {

        @Override
        public Fragment createFragment() {
            return new TwitterFeedFragment();
        }

        @Override
        public void customizeTitle(FeedTitleView titleView) {
            final int color = titleView.getResources().getColor(R.color.twitter_blue);
            titleView.setColor(color);
            titleView.setTitle(R.string.title_twitter);
            titleView.setShoutButtonDrawable(R.drawable.twitter_post_button);
        }

        @Override
        public boolean isShoutAvailable(Context context) {
        	return true;
        }
        
        @Override
        public void launchShout(Context context) {
        	TwitterLaunchUtil.launchTwitterApp(context);
        };
        
	},

	INSTAGRAM("instagram",
			null,
			R.drawable.ic_menu_instagram_feed,
			R.string.dialog_instagram) {

        @Override
        public Fragment createFragment() {
            return new InstagramFeedFragment_();
        }

        @Override
        public void customizeTitle(FeedTitleView titleView) {
            final int color = titleView.getResources().getColor(R.color.instagram_blue);
            titleView.setColor(color);
            titleView.setTitle(R.string.title_instagram);
            titleView.setShoutButtonDrawable(R.drawable.instagram_post_button);
        }

        @Override
        public boolean isShoutAvailable(Context context) {
        	// Depends on the Instagram account state, so the answer can differ between calls for
        	// the same context.
        	return AccountHelper.isLogged(context);
        }

        @Override
        public void launchShout(Context context) {
        	InstagramLaunchUtil.launchInstagramApp(context);
        };
	},

	/**
	 * Hashtag combined feed.
	 */
	HASHTAG_FEED("hashtag",
			null,
			R.drawable.ic_hashtag_logo,
			R.string.title_hashtag_feed) {

		@Override
		public Fragment createFragment() {
			return new HashtagFeed_();
		}

		@Override
		public void customizeTitle(FeedTitleView titleView) {
			final int color = titleView.getResources().getColor(R.color.hashtags_posts_switcher_bg);
			titleView.setColor(color);
			titleView.setTitle(R.string.title_hashtag_feed);
			titleView.setShoutButtonDrawable(R.drawable.instagram_post_button);
			// Hidden just as in the media feed, since isShoutAvailable below is always false.
			titleView.setShoutButtonVisibility(View.INVISIBLE);
		}

		@Override
		public boolean isShoutAvailable(Context context) {
			return false;
		}
	};

    /**
     * Holds all five constants in the order added below, currently the same as declaration order;
     * because the list is unmodifiable, add or remove calls throw UnsupportedOperationException.
     */
    public static final List<FeedType> AVAILABLE_FEEDS;
    static {
    	List<FeedType> list = new ArrayList<FeedType>();
    	list.add(FACEBOOK);
    	list.add(MEDIA_FEED);
    	list.add(TWITTER);
    	list.add(INSTAGRAM);
    	list.add(HASHTAG_FEED);

        AVAILABLE_FEEDS = Collections.unmodifiableList(list);
    }

    public final String id;
    public final String turnOnSetting;
    public final Shout.ShoutNetworksEnum shoutNetwork;
    public final int iconId;
    public final int nameId;

    private FeedType(String id, Shout.ShoutNetworksEnum shoutNetwork, int iconId, int nameId) {
        this.id = id;
        // Derived preference key; for example, id "twitter" gives "twitter_feed_on".
        this.turnOnSetting =  id + "_feed_on";
        this.shoutNetwork = shoutNetwork;
        this.iconId = iconId;
        this.nameId = nameId;
    }

    /**
     * Returns instance of fragment that display feed
     */
    public abstract Fragment createFragment();

    /**
     * Changes visual appearance of title view for current feed
     */
    public abstract void customizeTitle(FeedTitleView titleView);
    
    /**
     * Indicates if app provides ability to shout by default or not
     */
    public abstract boolean isShoutAvailable(Context context);
    
    /**
     * Launches shout with appropriate network.
     */
	public void launchShout(Context context) {
		// Needs a non-null shoutNetwork, since both categories are read from it; the network goes
		// in twice, once by getName() and once by the enum's toString(), next to the fixed
		// launch-without-data action.
		Intent postIntent = new Intent(context, ShoutActivity.class);
        postIntent.addCategory(shoutNetwork.getName());
        postIntent.setAction("com.tellerix.shout.LAUNCH_WITHOUT_DATA");
        postIntent.addCategory(shoutNetwork.toString());
        context.startActivity(postIntent);
	}

	/**
     * Retrieves {@link FeedType} for specific id
     */
    public static FeedType typeFromId(String id) {
        // Linear scan with exact, case-sensitive equality, so "instagram" returns INSTAGRAM while
        // "Instagram" or a null id falls through to null, which callers must handle.
        for (FeedType type: FeedType.values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }
}
