/*
 * DialogFragment that shows a list of three settings actions: manage feeds, choose the default
 * feed, and contact us. Picking an action either opens the matching feed dialog with this fragment
 * as its listener, or composes a feedback mail, and the dialog is then dismissed. Updates reported
 * by the two feed dialogs are forwarded to the listeners set before showing. The adapter greys out
 * every entry once the build config reports it has expired, and offers the default-feed entry only
 * while more than one feed is enabled.
 */
package com.tellerix.launcher;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tellerix.android.util.InqBuildConfig;
import com.tellerix.soho.R;

import java.util.ArrayList;
import java.util.List;

public class SohoSettingsDialog extends DialogFragment implements ManageFeedsDialog.OnPreferencesUpdatedListener, DefaultFeedDialog.OnPreferencesUpdatedListener {

    /**
     * what action is performed, when user selects from the list
     */
    private static final int ACTION_MANAGE_FEEDS = 0;
    /**
     * Action codes are stored in each DialogItem and switched on in both onClick and
     * Adapter.isEnabled.
     */
    private static final int ACTION_DEFAULT_FEED = 1;
    private static final int ACTION_CONTACT_US = 2;
    /**
     * The fixed tag is used by the instance show method when adding the fragment.
     */
    private static final String FRAGMENT_TAG = SohoSettingsDialog.class.getName();
    
    private ManageFeedsDialog.OnPreferencesUpdatedListener mManageFeedsListener;
    private DefaultFeedDialog.OnPreferencesUpdatedListener mDefaultFeedListener;
    
    /**
     * sets a {@link ManageFeedsDialog.OnPreferencesUpdatedListener} that is notified when the user adds or removes a feed from the launcher
     */
    public void setManageFeedsListener(ManageFeedsDialog.OnPreferencesUpdatedListener manageFeedsListener) {
        mManageFeedsListener = manageFeedsListener;
    }
    
    /**
     * sets a {@link DefaultFeedDialog.OnPreferencesUpdatedListener} that is notified when the user changes the default feed
     */
    public void setDefaultFeedListener(DefaultFeedDialog.OnPreferencesUpdatedListener defaultFeedListener) {
        mDefaultFeedListener = defaultFeedListener;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Activity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setIcon(0);
        builder.setCancelable(true);
        // The order of the add calls below is the order of the rows, which is why
        // adapter.getItem(which) maps a tapped row back to its action.
        final Adapter adapter = new Adapter(activity);
        final Resources res = activity.getResources();
        adapter.add(new DialogItem(res, R.string.dialog_manage_feeds, R.drawable.ic_menu_manage, ACTION_MANAGE_FEEDS));
        adapter.add(new DialogItem(res, R.string.dialog_default_feed, R.drawable.ic_menu_set_default_feed, ACTION_DEFAULT_FEED));
        adapter.add(new DialogItem(res, R.string.dialog_contact_us, R.drawable.ic_longpressmenu_contact, ACTION_CONTACT_US));
        builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the position of the tapped row in the adapter. The dialog is dismissed
                // after any action, including the feed dialogs opened from here.
                DialogItem item= adapter.getItem(which);
                switch(item.action) {
                case ACTION_MANAGE_FEEDS:
                    // This fragment is passed as the listener, so the counts reported by
                    // ManageFeedsDialog come back through onPreferencesUpdated(int) and are
                    // forwarded.
                    ManageFeedsDialog.show(getActivity(), SohoSettingsDialog.this);
                    break;
                case ACTION_DEFAULT_FEED:
                    DefaultFeedDialog.show(getFragmentManager(), SohoSettingsDialog.this);
                    break;
                case ACTION_CONTACT_US:
                    // The activity captured when the dialog was built is used here, rather than
                    // calling getActivity again.
                    Launcher.composeFeedbackMail(activity);
                    break;
                }
                // whatever action the user does, we dismiss the dialog
                SohoSettingsDialog.this.dismiss();
            }
        });
        return builder.create();
    }
    
    public void show(FragmentManager manager) {
        super.show(manager, FRAGMENT_TAG);
    }

    @Override
    public void onPreferencesUpdated(String defaultFeedTagName) {
        if (mDefaultFeedListener != null) {
            mDefaultFeedListener.onPreferencesUpdated(defaultFeedTagName);
        }
    }

    @Override
    public void onPreferencesUpdated(int numberOfAddedFeeds) {
        if (mManageFeedsListener != null) {
            mManageFeedsListener.onPreferencesUpdated(numberOfAddedFeeds);
        }
    }
    
    /**
     * Creates a fresh instance and sets both listeners before showing it, so choices made in the
     * dialog can reach them.
     */
    public static void show(FragmentManager manager, ManageFeedsDialog.OnPreferencesUpdatedListener manageFeedsListener, DefaultFeedDialog.OnPreferencesUpdatedListener defaultFeedListener) {
        SohoSettingsDialog dialog = new SohoSettingsDialog();
        dialog.setManageFeedsListener(manageFeedsListener);
        dialog.setDefaultFeedListener(defaultFeedListener);
        dialog.show(manager);
    }
    
    private static class Adapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private List<DialogItem> items;

        public Adapter(Context ctx) {
            mContext = ctx;
            mInflater = LayoutInflater.from(ctx);
            items = new ArrayList<SohoSettingsDialog.DialogItem>();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public DialogItem getItem(int position) {
            return items.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id.
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Once expired, every row reports disabled, whatever its action.
            if (InqBuildConfig.getConfig().isExpired()) {
                return false;
            }
            
            DialogItem item = getItem(position);
            boolean enabled = true;
            switch (item.action) {
                case ACTION_DEFAULT_FEED:
                    // Choosing a default only makes sense with a choice to make. With one enabled
                    // feed, 1 > 1 is false and the row is disabled.
                    enabled = (FeedsPreferencesFragment.enabledFeedCount(mContext) > 1);
                break;
            }
            return enabled;
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused when one is given. The layout's root must be a TextView,
            // because of the cast below.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.add_list_item, parent, false);
            }
            DialogItem item = getItem(position);
            TextView text = (TextView) convertView;
            text.setTag(item);
            text.setText(item.title);
            text.setCompoundDrawablesWithIntrinsicBounds(item.icon, null, null, null);
            // The row's enabled look follows isEnabled, so disabled actions appear greyed out as
            // well as refusing taps.
            text.setEnabled(isEnabled(position));
            return text;
        }
        
        public void add(DialogItem item) { 
            items.add(item);
        }
    }

    /**
     * Resolves its title string and icon drawable once, when the item is built, so getView only
     * assigns them.
     */
    private static class DialogItem {
        private String title;
        private Drawable icon;
        private int action;
        
        public DialogItem(Resources res, int title, int icon, int action) {
            this.title = res.getString(title);
            this.icon = res.getDrawable(icon);
            this.action = action;
        }
    }
}
