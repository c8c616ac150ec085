/*
 * Hosts a single ShoutFragment and hands it the launching intent as the parcelable argument
 * "intent". The action bar shows no title, a transparent logo and an up arrow, and pressing that
 * arrow finishes the activity.
 */
package com.tellerix.android.shs.shout.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import com.tellerix.android.shs.shout.R;
import com.tellerix.android.shs.shout.app.ShoutFragment;

/**
 * Shout Activity
 * 
 */
public class ShoutActivity extends Activity {

    /**
     * Action shout with data
     */
    public static final String ACTION_LAUNCH_SHOUT_WITH_DATA = "com.tellerix.shout.LAUNCH_WITH_DATA";
    /**
     * Action shout without data
     */
    public static final String ACTION_LAUNCH_SHOUT_WITHOUT_DATA = "com.tellerix.shout.LAUNCH_WITHOUT_DATA";

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // set up action bar
        ActionBar actionBar = getActionBar();
        // remove title and then set logo with back option
        actionBar.setDisplayShowTitleEnabled(false);
        // The logo is transparent, so the up arrow is the only visible part of the home area.
        actionBar.setDisplayUseLogoEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setLogo(android.R.color.transparent);

        setContentView(R.layout.main);

        // setContentView has to come first because the fragment is added into R.id.mainlayout from
        // that layout.
        addShoutFragment(getIntent());
    }

    private void addShoutFragment(Intent shoutIntent) {
        FragmentManager fragmentManager = getFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        ShoutFragment shoutFragment = new ShoutFragment();
        Bundle bundle = new Bundle();
        // The fragment gets the whole launch intent, so it can read the action and extras for
        // itself.
        bundle.putParcelable("intent", shoutIntent);
        shoutFragment.setArguments(bundle);

        fragmentTransaction.add(R.id.mainlayout, shoutFragment);
        fragmentTransaction.commit();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Home is handled here and reports true; any other item goes to the default handling.
        switch (item.getItemId()) {
        case android.R.id.home:
            // if back on action icon is selected, then go one activity back
            finish();
            result = true;
            break;
        default:
            result = super.onOptionsItemSelected(item);
            break;
        }

        return result;
    }

}
