/*
 * Supplies the rows of the add/settings menu list: action rows with icon and text, plus one
 * disabled-looking section header. createItems builds the rows in a fixed order, and refreshItems
 * rebuilds them and tells the list to redraw. getView and isEnabled both ask shouldItemBeEnabled,
 * which decides each row live from the build config's expiry, the launcher's current page, the
 * workspace's default page and the number of enabled feeds. Header rows and action rows use
 * separate view types, so recycled views never cross between the two layouts.
 */
package com.tellerix.launcher;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellerix.android.util.InqBuildConfig;
import com.tellerix.soho.R;

import java.util.ArrayList;

public class AddAdapter extends BaseAdapter {

    /**
     * Action tag carried only by header rows (ListGroup); shouldItemBeEnabled treats it separately
     * from the real actions.
     */
    public static final int ITEM_GROUP        = -1;
    
    public static final int ITEM_SHORTCUT        = 0;
    public static final int ITEM_APPWIDGET       = 1;
    public static final int ITEM_APPLICATION     = 2;
    public static final int ITEM_WALLPAPER       = 3;
    public static final int ITEM_SETTINGS        = 4;
    public static final int ITEM_DEFAULT_HOME    = 5;
    public static final int ITEM_FEED_ADD        = 6;
    public static final int ITEM_FEED_REMOVE     = 7;
    public static final int ITEM_MANAGE_FEEDS    = 8;
    public static final int ITEM_DEFAULT_FEED    = 9;

    public static final int ITEM_CONTACT_US    = 10;
    
    /**
     * Positions in the list are indexes into this list, and getItemId returns the position itself,
     * so ids change whenever the rows are rebuilt.
     */
    private final ArrayList<ListItem> mItems = new ArrayList<ListItem>();
    private final LayoutInflater mInflater;
    
    /**
     * The launcher and workspace are queried on every enablement check, so a row's enabled state
     * follows the current page rather than the state at construction.
     */
    private Launcher mLauncher;
    private Resources mResources;
    private Workspace mWorkspace;

    public AddAdapter(Launcher l) {
        mInflater = (LayoutInflater) l.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
    	mWorkspace = l.getWorkspace();
    	mLauncher = l;
    	mResources = l.getResources();
    	// Must run after mResources is assigned, because every ListItem reads its string and
    	// drawable from it.
    	createItems();
    }
    
    private void createItems() {
        mItems.add(new ListItem(mResources, R.string.dialog_add_widget, R.drawable.ic_menu_addwidget, ITEM_APPWIDGET));
        mItems.add(new ListItem(mResources, R.string.dialog_change_wallpaper, R.drawable.ic_menu_changewallpaper, ITEM_WALLPAPER));
        mItems.add(new ListItem(mResources, R.string.dialog_system_settings, R.drawable.ic_menu_settings, ITEM_SETTINGS));
        mItems.add(new ListItem(mResources, R.string.dialog_default_homescreen, R.drawable.ic_menu_set_default_screen, ITEM_DEFAULT_HOME));
        mItems.add(new ListGroup(mResources, R.string.dialog_configure_social_home));
        mItems.add(new ListItem(mResources, R.string.dialog_manage_feeds, R.drawable.ic_menu_manage, ITEM_MANAGE_FEEDS));
        mItems.add(new ListItem(mResources, R.string.dialog_default_feed, R.drawable.ic_menu_set_default_feed, ITEM_DEFAULT_FEED));
        mItems.add(new ListItem(mResources, R.string.dialog_contact_us, R.drawable.ic_longpressmenu_contact, ITEM_CONTACT_US));
    }

    /**
     * Clearing first keeps createItems from appending a second copy of every row;
     * notifyDataSetChanged makes the list call getView and isEnabled again, which re-evaluates
     * each row's enabled state.
     */
    public void refreshItems() {
    	mItems.clear();
    	createItems();
    	notifyDataSetChanged();
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItem item = (ListItem) getItem(position);
        // Header text is set only when a fresh view is inflated, so a recycled header keeps the
        // text it last showed.
        if (item instanceof ListGroup) {
            if (convertView == null) {
                convertView = mInflater.inflate(android.R.layout.preference_category,
                        parent, false);
                TextView textView = (TextView)convertView;
                textView.setEnabled(false);
                textView.setText(item.text);
            }
        } else {
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.add_list_item,
                        parent, false);
            }
            // A recycled row still shows the item it had, so every row is bound again.
            TextView textView = (TextView)convertView;
            textView.setTag(item);
            textView.setText(item.text);
            textView.setCompoundDrawablesWithIntrinsicBounds(item.image, null, null, null);
            // Greys the row to match isEnabled, which separately decides whether the list accepts
            // clicks on it.
            convertView.setEnabled(shouldItemBeEnabled(item));
        }
        return convertView;
    }

    public int getCount() {
        return mItems.size();
    }

    public Object getItem(int position) {
        return mItems.get(position);
    }

    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public int getViewTypeCount() {
        // Must match the two values getItemViewType returns: 0 for action rows, 1 for headers.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        ListItem item = (ListItem) getItem(position);
        if (item instanceof ListGroup) {
            viewType = 1;
        }
        return viewType;
    }
    
    /**
     * A ListView does not deliver clicks for positions this returns false for.
     */
    public boolean isEnabled(int position) {
    	return shouldItemBeEnabled(mItems.get(position));
    }
    
    /**
     * Rows with no case here, such as wallpaper or contact, are always enabled. Example: with the
     * config not expired and exactly one feed enabled, enabledFeedCount returns 1, so 1 <= 1 and
     * the default-feed row is disabled. The default-home row is disabled while the workspace
     * already shows its default page, and a feed-remove row is enabled only when the current page
     * is that row's feedTagName panel.
     */
    private boolean shouldItemBeEnabled(ListItem item) {
    	switch (item.actionTag) {
    	case ITEM_GROUP:
    		if (InqBuildConfig.getConfig().isExpired()) {
    			return false;
    		} else {
    			return true;
    		}
    	case ITEM_APPWIDGET:
    		if (mLauncher.isCurrentPagePanel()) {
    			return false;
    		} else {
    			return true;
    		}
    	case ITEM_SETTINGS:
    		return true;
    	case ITEM_MANAGE_FEEDS:
    		if (InqBuildConfig.getConfig().isExpired()) {
    			return false;
    		}
    		return true;
    	case ITEM_DEFAULT_FEED:
    		if (InqBuildConfig.getConfig().isExpired() || (FeedsPreferencesFragment.enabledFeedCount(mLauncher) <= 1)) {
    			return false;
    		} else {
    			return true;
    		}
    	case ITEM_DEFAULT_HOME:
    		if (mWorkspace.isOnDefaultPage()) {
    			return false;
    		} else {
    			return true;
    		}
    	case ITEM_FEED_REMOVE:
    		return mLauncher.isCurrentPageSamePanel(item.feedTagName);
    	default:
    		return true;
    	}
    }
    
    /**
     * Resource-built rows leave feedTagName null. The second constructor takes ready text and a
     * drawable for rows tied to a named feed.
     */
    public class ListItem {
        public final CharSequence text;
        public final Drawable image;
        public final int actionTag;
        public String feedTagName;

        public ListItem(Resources res, int textResourceId, int imageResourceId, int actionTag) {
            feedTagName = null;
    		text = res.getString(textResourceId);
            // -1 means the row has no icon; ListGroup passes it for headers.
            if (imageResourceId != -1) {
                image = res.getDrawable(imageResourceId);
            } else {
                image = null;
            }
            this.actionTag = actionTag;
        }
        
        public ListItem(String feedName, Drawable image, int actionTag, String feedTagName) {
            this.text = feedName;
            this.image = image;
            this.actionTag = actionTag;
            this.feedTagName = feedTagName;
        }
    }
    
    /**
     * Header row with text only: no icon, and the ITEM_GROUP action tag.
     */
    public class ListGroup extends ListItem {

        public ListGroup(Resources res, int textResourceId) {
            super(res, textResourceId, -1, ITEM_GROUP);
        }
    }
}
