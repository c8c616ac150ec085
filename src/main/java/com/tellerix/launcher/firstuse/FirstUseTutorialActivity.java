/*
 * Shows a three-page swipeable tutorial with a row of three indicator images, and lets the user
 * pick Facebook, Twitter or Instagram as a social account. If the chosen account is already logged
 * in, the activity finishes at once with RESULT_OK and the clicked button's view id as an extra.
 * Otherwise it starts that account's login screen and waits for the account-changed broadcast,
 * which marks the tutorial as shown and finishes with the same result. Pressing Back instead
 * records the "just introduced" flag through SohoFirstUseHelper.
 */
package com.tellerix.launcher.firstuse;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import com.googlecode.androidannotations.annotations.AfterViews;
import com.googlecode.androidannotations.annotations.EActivity;
import com.googlecode.androidannotations.annotations.ViewById;
import com.tellerix.android.instagram.authentication.InstagramAuthActivity_;
import com.tellerix.android.social.twitter.authenticator.TwitterAuthenticateActivity;
import com.tellerix.facebook.FacebookSettings;
import com.tellerix.feedcommon.account.AccountHelper;
import com.tellerix.soho.R;

@EActivity(R.layout.first_use_tutorial_activity)
public class FirstUseTutorialActivity extends FragmentActivity {

    /**
     * Key of the result extra that carries the view id of the social button clicked last.
     */
    public static final String EXTRA_SELECTED_SOCIAL_ACCOUNT_RES_ID = "selectedSocialAccountResId";

    @ViewById(R.id.first_use_tutorial_pager)
    FixedScrollDurationViewPager mViewPager;

    @ViewById(R.id.page0)
    ImageView mFirstPage;

    @ViewById(R.id.page1)
    ImageView mSecondPage;

    @ViewById(R.id.page2)
    ImageView mThirdPage;

    private ImageView[] allPages;

    /**
     * Holds 0 until a social button is clicked, so a broadcast that arrives before any click
     * reports 0.
     */
    private int mSelectedSocialAccountResId;

    @AfterViews
    void initViewPager() {
        // Array index matches pager position, which the page-change listener relies on to
        // highlight the right indicator.
        allPages = new ImageView[] {mFirstPage, mSecondPage, mThirdPage};

        mViewPager.setAdapter(new FirstUseTutorialViewPagerAdapter(getSupportFragmentManager()));
        mViewPager.setOnPageChangeListener(mOnPageCahngedListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The receiver is registered for the whole activity lifetime, so a login that finishes
        // while this activity is stopped behind the login screen is still delivered.
        super.onCreate(savedInstanceState);

        // Registered for the whole activity lifetime, so account changes that happen while
        // stopped (e.g. behind a login screen) are received. This must stay paired with the
        // unregister in onDestroy.
        registerReceiver(mAccountChangedReceiver,
                new IntentFilter("com.tellerix.feedcommon.account.ACTION_SOCIAL_ACCOUNT_CHANGED"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Paired with the registration in onCreate; unregistering a receiver that was never
        // registered would throw.
        unregisterReceiver(mAccountChangedReceiver);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Flag is committed before the key event goes on, and the event is not consumed, so
            // normal Back handling still closes the activity without a result.
            new SohoFirstUseHelper(this).setFirstUseTutorialJustIntroduced();
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onPageIndicatorClicked(View view) {
        // Each indicator view must carry a numeric tag holding its page index; for example a tag
        // "2" selects the third page.
        int page = Integer.parseInt(view.getTag().toString());
        mViewPager.setCurrentItem(page);
    }

    public void onSocialLoginClicked(View view) {
        // Stored before branching so that a later finish, whether immediate or from the broadcast,
        // reports the button clicked most recently.
        mSelectedSocialAccountResId = view.getId();

        if (view.getId() == R.id.social_account_facebook) {
            // An account that is already logged in needs no login screen, so the result is
            // returned straight away.
            if (AccountHelper.isLogged(this, FacebookSettings.INSTANCE)) {
                setResultAndFinishActivity();
            } else {
                AccountHelper.login(this, FacebookSettings.INSTANCE);
            }
        } else if (view.getId() == R.id.social_account_twitter) {
            if (AccountHelper.isLogged(this, "com.tellerix.android.social.twitter")) {
                setResultAndFinishActivity();
            } else {
                startActivity(new Intent(this, TwitterAuthenticateActivity.class));
            }
        } else if (view.getId() == R.id.social_account_instagram) {
            if (com.tellerix.android.instagram.util.AccountHelper.isLogged(this)) {
                setResultAndFinishActivity();
            } else {
                InstagramAuthActivity_.intent(this).start();
            }
        }
    }

    public void onTermsClicked(View view) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/terms/")));
    }

    /**
     * Keeps the indicator row in step with the pager, whether the page changed by swiping or by an
     * indicator click.
     */
    private final ViewPager.OnPageChangeListener mOnPageCahngedListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int position) {

            // For position 1, image 1 gets the active drawable and images 0 and 2 the inactive
            // one.
            for (int i = 0; i < allPages.length; ++i) {

                if (i == position) {
                    allPages[i].setImageResource(R.drawable.ic_first_use_ind_active);
                } else {
                    allPages[i].setImageResource(R.drawable.ic_first_use_ind_inactive);
                }
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

        @Override
        public void onPageScrollStateChanged(int state) {}

    };

    private final BroadcastReceiver mAccountChangedReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any account-changed broadcast counts, whichever account changed, and marks the
            // tutorial shown, which also clears the "just introduced" flag.
            new SohoFirstUseHelper(FirstUseTutorialActivity.this).setFirstUseTutorialShown();
            setResultAndFinishActivity();
        }
    };

    private void setResultAndFinishActivity() {
        // The launching intent is reused as the result data, so any extras it already had go back
        // to the caller as well.
        Intent intent = getIntent();
        intent.putExtra(EXTRA_SELECTED_SOCIAL_ACCOUNT_RES_ID, mSelectedSocialAccountResId);
        setResult(RESULT_OK, intent);
        finish();
    }

}
