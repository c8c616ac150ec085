/*
 * A launcher panel that holds one fragment per available feed type inside a ViewFlipper, with a
 * title bar showing the feed in view. Construction builds a FeedInfo and title view per type.
 * Inflation then adds the title views to the bar, replaces fragments by tag and wires the bar to
 * the feed switcher. Preferences decide which feeds are enabled and which is the default:
 * loadPreferences feeds updateViews, which reattaches the enabled fragments and numbers them, and
 * ensureCurrentPanelIsShown then flips to the current feed. Shout availability is checked on a
 * background task, and the current feed id is kept across state saving through SavedState.
 */
package com.tellerix.launcher;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ViewFlipper;

import com.tellerix.android.commons.view.util.Pinteresquable;
import com.tellerix.android.commons.view.util.PinterestListener;
import com.tellerix.android.instagram.util.AccountHelper;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.hashtag.HashtagDAO;
import com.tellerix.feedcommon.hashtag.HashtagsOpenHelper;
import com.tellerix.launcher.feed.FeedInfo;
import com.tellerix.launcher.feed.FeedTitleView;
import com.tellerix.launcher.feed.FeedTitleView_;
import com.tellerix.launcher.feed.FeedType;
import com.tellerix.launcher.feed.hashtagfeed.HashTagFeedCompositeUtil;
import com.tellerix.launcher.feed.switcher.FeedSwitcher;
import com.tellerix.launcher.feed.switcher.FeedSwitcherClient;
import com.tellerix.launcher.feed.switcher.MultipleFeedSwitcher;
import com.tellerix.soho.R;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class FeedsGroupView extends PanelLayout implements Pinteresquable , AccountAware, FeedSwitcherClient, HashtagsOpenHelper.OnHashtagChangedListener {

	private final static String TAG = FeedsGroupView.class.getSimpleName();
	private ViewGroup mTitleBarView;
	private ViewFlipper mFeedContainer;
	private LauncherAnalytics mAnalytics;
	private FeedSwitcher mFeedSwitcher;
	/**
	 * Feed meant to be visible; mLastDisplayedPanel records what ensureCurrentPanelIsShown last
	 * applied, so setting that to null forces the next call to flip again.
	 */
	private FeedType mCurrentPanel = FeedType.FACEBOOK; 
	private FeedType mLastDisplayedPanel;
	/**
	 * EnumMap iterates in FeedType declaration order, and that order decides flipper indexes in
	 * setupPanels and the fallback default in loadPreferences.
	 */
	private final Map<FeedType, FeedInfo> mFeedData = new EnumMap<FeedType, FeedInfo>(FeedType.class);
	private FeedType mDefaultPanel = FeedType.FACEBOOK;
	private final Set<FeedType> mEnabledFeedTypes = EnumSet.noneOf(FeedType.class);
	/**
	 * Read-only view over the live set, so callers see every later loadPreferences without a copy.
	 */
	private final Collection<FeedType> mEnabledFeedTypesReadonlyView = Collections.unmodifiableCollection(mEnabledFeedTypes);
	private HashtagsOpenHelper mHashtagsOpenHelper;
	/**
	 * Set by setCurrentPanelSticky so the next onRestoreInstanceState keeps the chosen feed
	 * instead of the saved one; cleared after one restore.
	 */
	private boolean mSkipSaved = false;
	
	public FeedsGroupView(Context context) {
		super(context);
		init(context);
	}

	public FeedsGroupView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	public FeedsGroupView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}
	
	/**
	 * Runs from every constructor, so mFeedData holds exactly the types in AVAILABLE_FEEDS; each
	 * entry's fragment is filled in later by findFragments.
	 */
	private void init(Context ctx) {
		for (FeedType type : FeedType.AVAILABLE_FEEDS) {
			FeedInfo info = new FeedInfo(FeedTitleView_.build(ctx));
			info.titleView.setFeedType(type);
			mFeedData.put(type, info);
		}
		mFeedSwitcher = new MultipleFeedSwitcher(getContext(), this);
		mHashtagsOpenHelper = new HashtagsOpenHelper();
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Registration follows the window lifetime, paired with onUnregister in
		// onDetachedFromWindow.
		mHashtagsOpenHelper.onRegister(getContext(), this);
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		mHashtagsOpenHelper.onUnregister(getContext());
	}
	
	@Override
	public void onHashtagSelected(String hashtag) {
		Context ctx = getContext();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		// A missing setting counts as enabled; when the hashtag feed is off the selection is
		// ignored.
		final boolean hashtagsFeedEnabled = prefs.getBoolean(FeedType.HASHTAG_FEED.turnOnSetting, true);
		if (hashtagsFeedEnabled) {
			HashtagDAO.updateTags(ctx, new String[]{hashtag});
			// Runs on the calling thread, before the view switches to the hashtag feed with
			// animation.
			new HashTagFeedCompositeUtil().executeSync(ctx);
			mCurrentPanel = FeedType.HASHTAG_FEED;
			ensureCurrentPanelIsShown(true);
		}
	}

	@Override
	protected void onFinishInflate() {
		// findViews must run first, because setupTitleBar uses mTitleBarView and the title views
		// must be in the bar.
		super.onFinishInflate();
		findViews();
		findFragments();
		setupTitleBar();
		addShoutListeners();
	}
	
	/**
	 * For each type, any fragment already registered under the type's id tag is removed and a
	 * fresh one added to the flipper container, so info.fragment always points at a fragment
	 * created here.
	 */
	private void findFragments() {
		// The cast requires this view's context to be an Activity; any other context throws
		// ClassCastException.
		android.app.FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
		for (Map.Entry<FeedType, FeedInfo> entry : mFeedData.entrySet()) {
			FeedType type = entry.getKey();
			FeedInfo info = entry.getValue();
			Fragment feedFragment = fragmentManager.findFragmentByTag(type.id);
			if (feedFragment != null){
				fragmentManager.beginTransaction().remove(feedFragment).commitAllowingStateLoss();
			}
			
			feedFragment = type.createFragment();
			fragmentManager.beginTransaction().add(R.id.feed_fragments_container, feedFragment, type.id)
				.commitAllowingStateLoss();
			info.fragment = feedFragment;
		}
	}

	private void addShoutListeners() {
		// One shared listener serves every title view; it reads the feed type from the clicked
		// view, so setAnalytics must have been called before any click.
		FeedTitleView.OnShoutListener shoutBtnListener = new FeedTitleView.OnShoutListener() {

			@Override
			public void onClick(FeedTitleView view) {
				FeedType feedType = view.getFeedType();
				feedType.launchShout(getContext());
				mAnalytics.trackLaunchShout(feedType);
			}
		};
		for (FeedInfo info : mFeedData.values()) {
			info.titleView.setShoutListener(shoutBtnListener);
		}
	}

	private void setupTitleBar() {
		mTitleBarView.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mFeedSwitcher.switchFeeds();
			}
		});
	}

	/**
	 * Title views are appended in mFeedData order; their visibility is set later by updateViews
	 * and ensureCurrentPanelIsShown.
	 */
	private void findViews() {
		mTitleBarView = (ViewGroup) findViewById(R.id.title_bar);
		mFeedContainer = (ViewFlipper) findViewById(R.id.feed_fragments_container);
		for (FeedInfo info : mFeedData.values()) {
			mTitleBarView.addView(info.titleView);
		}
	}
	
	private void updateViews() {
		// Clearing this forces the next ensureCurrentPanelIsShown to flip even if the current feed
		// is unchanged, since setupPanels may renumber the flipper children.
		mLastDisplayedPanel = null;
		for (FeedInfo info : mFeedData.values()) {
			info.titleView.setVisibility(info.enabled ? View.VISIBLE : View.GONE);
		}
		mFeedSwitcher.handlePanelEnabledState();
		setupShoutButtons();
		setupPanels();
	}
	
	private void setupPanels() {
		boolean reindexRequired = false;
		for (FeedInfo info : mFeedData.values()) {
			// Rebuild when an enabled fragment is detached, a disabled one is still attached, or
			// an enabled one has no index yet.
			if (info.enabled == info.fragment.isDetached() || (info.index < 0 && info.enabled)) {
				reindexRequired = true;
				break;
			}
		}
		if (reindexRequired) {
			android.app.FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
			android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// Detach all, then reattach enabled ones in map order so info.index matches the
			// flipper child: with three feeds where only the second is disabled, the first gets 0,
			// the third 1 and the second -1.
			for (FeedInfo info : mFeedData.values()) {
				fragmentTransaction.detach(info.fragment);
				info.index = -1;
			}
			int index = 0;
			for (FeedInfo info : mFeedData.values()) {
				if (info.enabled) {
					fragmentTransaction.attach(info.fragment);
					info.index = index++;
				}
			}
			fragmentTransaction.commitAllowingStateLoss();
			// Runs the transaction now so the children exist before ensureCurrentPanelIsShown
			// selects one by index.
			fragmentManager.executePendingTransactions();
		}
	}
	
	public void setupShoutButtons() {
		// A newer check replaces any pending one; every shout button stays disabled until the
		// background result arrives.
		if (mShoutUpdateAsync != null) {
			mShoutUpdateAsync.cancel(true);
		}
		for (FeedInfo info : mFeedData.values()) {
			info.titleView.setShoutEnabled(false);
		}
		
		mShoutUpdateAsync = new AsyncTask<Void, Void, Set<FeedType>>() {
			
			@Override
			protected Set<FeedType> doInBackground(Void... params) {
				Set<FeedType> result = EnumSet.noneOf(FeedType.class);
				Context ctx = FeedsGroupView.this.getContext();
				for (FeedType type : mFeedData.keySet()) {
					// Lets a replaced task stop early instead of querying the remaining types.
					if (isCancelled()) {
						break;
					}
					if (type.isShoutAvailable(ctx)) {
						result.add(type);
					}
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Set<FeedType> result) {
				if (!isCancelled()) {
					for (FeedType type : result) {
						FeedInfo info = mFeedData.get(type);
						info.titleView.setShoutEnabled(true);
					}
				}
				// Clearing the field means the next call has no finished task to cancel.
				mShoutUpdateAsync = null;
			}
		}; 
		
		mShoutUpdateAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	private AsyncTask<Void, Void, Set<FeedType>> mShoutUpdateAsync;
	
	private void ensureCurrentPanelIsShown(boolean animate) {
		// No-op when the current feed is already shown.
		if (mCurrentPanel != mLastDisplayedPanel) {
			mLastDisplayedPanel = mCurrentPanel;
			for (Map.Entry<FeedType, FeedInfo> entry : mFeedData.entrySet()) {
				FeedType type = entry.getKey();
				FeedInfo info = entry.getValue();
				// Only the current feed's title is visible, overriding the enabled-based
				// visibility set by updateViews.
				info.titleView.setVisibility(mCurrentPanel == type ? View.VISIBLE : View.GONE);
			}
			FeedInfo info = mFeedData.get(mCurrentPanel);
			if (animate) {
				mFeedContainer.setDisplayedChild(info.index);
			} else {
				// Without animation, the flipper's animations are removed for this one switch and
				// restored afterwards, so the jump is instant but later switches still animate.
				Animation inAnimation = mFeedContainer.getInAnimation();
				Animation outAnimation = mFeedContainer.getOutAnimation();
				mFeedContainer.setInAnimation(null);
				mFeedContainer.setOutAnimation(null);
				mFeedContainer.setDisplayedChild(info.index);
				mFeedContainer.setInAnimation(inAnimation);
				mFeedContainer.setOutAnimation(outAnimation);
			}
			onDisplay();
		}
	}
	
	/* PINTEREST */
	
	@Override
	public void setPinterestListener(PinterestListener listener) {
		// Fragments that do not implement Pinteresquable are skipped.
		for (FeedInfo info : mFeedData.values()) {
			if (info.fragment instanceof Pinteresquable) {
				((Pinteresquable)info.fragment).setPinterestListener(listener);
			}
		}
	}

	@Override
	public int getPinterestOverhang() {
		// Container top within this view plus the current fragment's own overhang; a top of 48 and
		// a fragment overhang of 20 give 68.
		int result = mFeedContainer.getTop();
		FeedInfo currentFeed = mFeedData.get(mCurrentPanel);
		if (currentFeed != null && currentFeed.fragment instanceof Pinteresquable) {
			result += ((Pinteresquable)currentFeed.fragment).getPinterestOverhang();
		}
		return result;
	}

	@Override
	public void setAnalytics(LauncherAnalytics analytics) {
		mAnalytics = analytics;
	}
	
	@Override
	public void restoreToDefaultState() {
		internalRestoreToDefaultState(false);
	}
	
	/**
	 * Rebuilds only when preferences changed or the view is off its default feed; force rebuilds
	 * always and switches without animation.
	 */
	private void internalRestoreToDefaultState(boolean force) {
		boolean changed = loadPreferences();
		if (changed || mCurrentPanel != mDefaultPanel || force) {
			updateViews();
			mCurrentPanel = mDefaultPanel;
			ensureCurrentPanelIsShown(!force);
		}
	}
	
	@Override
	public void onPreferencesUpdated() {
		// Nothing is redrawn when loadPreferences reports no change.
		if (loadPreferences()) {
			updateViews();
			ensureCurrentPanelIsShown(true);
		}
	}
	
	/**
	 * Reads the default feed id and each type's turnOnSetting (missing means on), refreshing
	 * enabled flags and mEnabledFeedTypes. Returns true when a flag changed or the current panel
	 * had to move to the default; a changed default alone returns false.
	 */
	private boolean loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
		String defaultFeed = prefs.getString("default_feed", FeedType.FACEBOOK.id);
		FeedType defaultFeedType = FeedType.typeFromId(defaultFeed); 
		
		boolean defaultFeedChanged = defaultFeedType != mDefaultPanel;
		boolean feedStateChanged = false;
		
		mEnabledFeedTypes.clear();
		for (Map.Entry<FeedType, FeedInfo> entry : mFeedData.entrySet()) {
			FeedType type = entry.getKey();
			FeedInfo info = entry.getValue();
			boolean enabled = prefs.getBoolean(type.turnOnSetting, true);
			if (info.enabled != enabled) {
				info.enabled = enabled;
				if (!feedStateChanged) {
					feedStateChanged = true;
				}
			}
			if (info.enabled) {
				mEnabledFeedTypes.add(type);
			}
		}
		
		// When neither the default nor any flag changed, the current panel and default are left as
		// they are.
		if (defaultFeedChanged || feedStateChanged) {
			FeedInfo info = mFeedData.get(defaultFeedType);
			if (info == null || !info.enabled) {
				// Falls back to the first enabled type in enum order; if none is enabled,
				// mDefaultPanel keeps its previous value and that id is written back.
				for (Map.Entry<FeedType, FeedInfo> entry : mFeedData.entrySet()) {
					FeedType type = entry.getKey();
					FeedInfo candidate = entry.getValue();
					if (candidate.enabled) {
						mDefaultPanel = type;
						break;
					}
				}
				prefs.edit().putString("default_feed", mDefaultPanel.id).commit();
			} else {
				mDefaultPanel = defaultFeedType;
			}
			// A current panel that is now disabled is replaced by the default, and the change is
			// reported so the views are rebuilt.
			FeedInfo currentInfo = mFeedData.get(mCurrentPanel);
			if (currentInfo == null || !currentInfo.enabled) {
				mCurrentPanel = mDefaultPanel;
				if (!feedStateChanged) {
					feedStateChanged = true;
				}
			}
		}
		return feedStateChanged;
	}

	@Override
	public void onAddedToWorkspace() {
		// Forced so fragments detached by onRemovedFromWorkspace are reattached and shown without
		// animation.
		internalRestoreToDefaultState(true);
	}
	
	@Override
	public void onRemovedFromWorkspace() {
		android.app.FragmentManager fragmentManager = ((Activity)getContext()).getFragmentManager();
		android.app.FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		fragmentTransaction.disallowAddToBackStack();
		// Only attached fragments are detached; info.index is left as is, and setupPanels later
		// sees enabled but detached fragments and rebuilds.
		for (FeedInfo info : mFeedData.values()) {
			if (!info.fragment.isDetached()) {
				fragmentTransaction.detach(info.fragment);
			}
		}
		fragmentTransaction.commitAllowingStateLoss();
	}

	@Override
	public void accountsChanged() {
		setupShoutButtons();
		trackAccountChangeInAnalytics();
	}

    private void trackAccountChangeInAnalytics() {
        // Account checks run on a new thread; the TreeSet orders types by enum order, and nothing
        // is reported when no account is logged in.
        new Thread(new Runnable() {

            @Override
            public void run() {
                TreeSet<LauncherAnalytics.AccountType> accounts = new TreeSet<LauncherAnalytics.AccountType>();
                if (AccountHelper.isLogged(getContext())) {
                    accounts.add(LauncherAnalytics.AccountType.INSTAGRAM);
                }
                if (com.tellerix.feedcommon.account.AccountHelper.isLogged(getContext(), FacebookSettings.INSTANCE)) {
                        accounts.add(LauncherAnalytics.AccountType.FACEBOOK);
                }
                if (com.tellerix.feedcommon.account.AccountHelper.isLogged(getContext(), "com.tellerix.android.social.twitter")) {
                    accounts.add(LauncherAnalytics.AccountType.TWITTER);
                }
                if (!accounts.isEmpty()) {
                    mAnalytics.trackAccountChange(accounts);
                }
            }
        }).start();
    }
	
	@Override
	public void onDisplay() {
		// No fragment is notified when there is no current panel or its fragment is not
		// Pinteresquable.
		if (mCurrentPanel != null) {
			FeedInfo info = mFeedData.get(mCurrentPanel);
			if (info.fragment instanceof Pinteresquable) {
				((Pinteresquable)info.fragment).onDisplay();
			}
		}
	}
	
	public View getFeedContainer() {
		return mFeedContainer;
	}
	
	
    @Override
    protected Parcelable onSaveInstanceState() {
        // Only the current feed id is saved; enabled flags are re-read from preferences.
        SavedState result = new SavedState(super.onSaveInstanceState());
        result.currentFeedId = mCurrentPanel != null ? mCurrentPanel.id : null;
        return result;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state != null) {
            // A state of another type is passed straight to the superclass and no feed is
            // restored.
            if (!(state instanceof SavedState)) {
                Log.d(TAG, "Feed state restoring failed");
                super.onRestoreInstanceState(state);
            } else {
                SavedState savedState = (SavedState) state;
                super.onRestoreInstanceState(savedState.getSuperState());
                FeedType type = null;
                String savedFeedId = savedState.currentFeedId;
                if (savedFeedId != null) {
                    type = FeedType.typeFromId(savedFeedId);
                }
                // Switches without animation to the saved feed unless a sticky selection was made;
                // updateViews here uses the enabled flags already loaded, without reading
                // preferences.
                if (!mSkipSaved && type != null) {
                    mCurrentPanel = type;
                    updateViews();
                    ensureCurrentPanelIsShown(false);
                }
                // Cleared after any SavedState restore, so a sticky choice overrides exactly one
                // restore.
                mSkipSaved = false;
            }
        }
    }
	
	/**
	 * Writes the feed id after the superclass fields; the Parcel constructor must read them back
	 * in the same order.
	 */
	public static class SavedState extends BaseSavedState {
        private String currentFeedId;

        SavedState(Parcelable superState) {
            super(superState);
        }

        private SavedState(Parcel in) {
            super(in);
            currentFeedId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeString(currentFeedId);
        }

        public static final Parcelable.Creator<SavedState> CREATOR
             = new Parcelable.Creator<SavedState>() {
            public SavedState createFromParcel(Parcel in) {
                return new SavedState(in);
            }

            public SavedState[] newArray(int size) {
                return new SavedState[size];
            }
        };
    }

	@Override
	public int getFeedWidth() {
		return mFeedContainer.getWidth();
	}

	@Override
	public View getClientView() {
		return this;
	}

	@Override
	public FeedType getCurrentPanel() {
		return mCurrentPanel;
	}

	@Override
	public void setCurrentPanel(FeedType feedType) {
		// Ignores a repeat of the current feed; otherwise switches instantly and records the
		// switch, which needs analytics to be set.
		if (mCurrentPanel != feedType) {
			mCurrentPanel = feedType;
			ensureCurrentPanelIsShown(false);
			mAnalytics.trackUserSwitchedToPanel(feedType);
		}
	}

	@Override
	public Collection<FeedType> getEnabledPanelTypes() {
		return mEnabledFeedTypesReadonlyView;
	}

	@Override
	public FeedTitleView getTitleView(FeedType feedType) {
		// Throws NullPointerException for a type outside AVAILABLE_FEEDS, since mFeedData has no
		// entry for it.
		return mFeedData.get(feedType).titleView;
	}

    @Override
    public void setCurrentPanelSticky(int socialAccountResId) {
        // Set before switching so the next restore keeps this feed; an unknown resource id clears
        // it and changes nothing.
        mSkipSaved = true;
        if (socialAccountResId == R.id.social_account_facebook) {
            setCurrentPanel(FeedType.FACEBOOK);
        } else if (socialAccountResId == R.id.social_account_twitter) {
            setCurrentPanel(FeedType.TWITTER);
        } else if (socialAccountResId == R.id.social_account_instagram) {
            setCurrentPanel(FeedType.INSTAGRAM);
        } else {
            mSkipSaved = false;
        }
    }
}
