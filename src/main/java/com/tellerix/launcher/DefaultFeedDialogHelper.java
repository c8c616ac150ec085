/*
 * Builds a single-choice dialog that lets the user pick the default feed, stored under the
 * "default_feed" shared preference. createDialog loads parallel label and value arrays and creates
 * the adapter. prepare must run after createDialog to mark the saved value's row; before that the
 * adapter is null and prepare does nothing. Choosing a row writes its value, asks the panel
 * manager to refresh a panel and dismisses the dialog. Dismissing or cancelling both lead to
 * cleanup.
 */
package com.tellerix.launcher;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tellerix.soho.R;

public class DefaultFeedDialogHelper implements DialogInterface.OnCancelListener, DialogInterface.OnDismissListener {
    private BaseAdapter mAdapter;
    private Launcher mLauncher;
    private String[] mLabels;
    private String[] mValues;
    /**
     * Row drawn as checked, with the default caption. Set by prepare, and 0 when the saved value
     * is not in mValues.
     */
    private int mSelectedPos;

    public DefaultFeedDialogHelper(Launcher launcher) {
        mLauncher = launcher;
    }

    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mLauncher, 2);
        builder.setTitle(mLauncher.getString(R.string.menu_default_feed));
        Resources res = mLauncher.getResources();
        mLabels = res.getStringArray(R.array.dialog_default_feed_labels);
        mValues = res.getStringArray(R.array.dialog_default_feed_values);

        mAdapter = new DefaultFeedsAdapter();
        // The checked index passed here is always 0; getView draws the checked row from
        // mSelectedPos instead.
        builder.setSingleChoiceItems(mAdapter, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // which is the row position and indexes mValues directly, so the label and value
                // arrays must share length and order.
                savePreference(mValues[which]);
                dialog.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.getListView().setDividerHeight(0);
        dialog.getListView().setDivider(null);
        dialog.setOnCancelListener(this);
        dialog.setOnDismissListener(this);
        return dialog;
    }

    /**
     * Example: a stored value equal to mValues[1] gives mSelectedPos 1. A missing key reads as
     * "facebook", and a value found nowhere in mValues leaves row 0 selected.
     */
    public void prepare() {
        if (mAdapter != null) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mLauncher);
            String key = prefs.getString("default_feed", "facebook");
            mSelectedPos = 0;
            for (int i = 0; i < mValues.length; i++) {
                if (mValues[i].equals(key)) {
                    mSelectedPos = i;
                    break;
                }
            }
            // Redraws the rows so getView applies the new mSelectedPos.
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        cleanup();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        cleanup();
    }

    private void savePreference(String newValue) {
        // set the preference
        SharedPreferences def = PreferenceManager.getDefaultSharedPreferences(mLauncher);
        SharedPreferences.Editor editor = def.edit();
        editor.putString("default_feed", newValue);
        // commit writes synchronously, so the value is stored before the panel refresh below runs.
        editor.commit();

        //refresh the panel
        String fragment = mLauncher.getString(R.string.facebook_and_twitter_group_fragment);
        mLauncher.getPanelManager().panelPreferencesUpdated(fragment);
    }


    private class DefaultFeedsAdapter extends BaseAdapter {
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflator = mLauncher.getLayoutInflater();
            View v;

            // convertView is ignored and every call inflates a fresh row. The selected row uses
            // the two-line layout with the caption and a checked radio; this method never sets the
            // radio on other rows.
            if (position == mSelectedPos) {
                v = inflator.inflate(R.layout.simple_list_item_2_single_choice, parent, false);
                ((TextView) v.findViewById(R.id.text2)).setText(R.string.dialog_feed_is_default);
                ((RadioButton) v.findViewById(R.id.radio)).setChecked(true);
            } else {
                v = inflator.inflate(R.layout.simple_list_item_single_choice, parent, false);
            }

            v.setTag(mValues[position]);
            TextView t1 = (TextView) v.findViewById(R.id.text1);
            t1.setText(mLabels[position]);

            // Only positions 0 and 1 get an icon; any other position passes id 0 to
            // setImageResource.
            int id = 0;
            switch (position) {
            case 0:
                id = R.drawable.ic_menu_facebook_feed;
                break;
            case 1:
                id = R.drawable.ic_menu_twitter_feed;
                break;
            }

            ImageView iv = (ImageView) v.findViewById(R.id.icon);
            iv.setImageResource(id);

            return v;
        }

        public long getItemId(int position) {
            return position;
        }

        public Object getItem(int position) {
            return mValues[position];
        }
        /**
         * The count is fixed at 2, so only the first two entries of mLabels and mValues are ever
         * shown, whatever the array lengths.
         */
        public int getCount() {
            // one for FB and one for TW
            return 2;
        }
    }

    /**
     * Runs on both dismiss and cancel. Any exception from dismissDialog is caught and ignored, for
     * example when no dialog with that id is showing.
     */
    public void cleanup() {
        try {
            mLauncher.dismissDialog(3);
        } catch (Exception e) {
        }
    }

}
