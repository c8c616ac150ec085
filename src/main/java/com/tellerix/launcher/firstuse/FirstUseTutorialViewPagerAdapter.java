/*
 * Gives the tutorial pager one new fragment per page; FragmentPagerAdapter keeps made pages in the
 * fragment manager and asks getItem only for missing ones.
 */
package com.tellerix.launcher.firstuse;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

/**
 * The tutorial's three pages, in order.
 */
public class FirstUseTutorialViewPagerAdapter extends FragmentPagerAdapter {

    public FirstUseTutorialViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
        case 0:
            return new FirstUseTutorialPage1Fragment_();
        case 1:
            return new FirstUseTutorialPage2Fragment_();
        // Positions past 1 give the third page; getCount bounds them to 0 through 2.
        default:
            return new FirstUseTutorialPage3Fragment_();
        }
    }

    @Override
    public int getCount() {
        return 3;
    }
}
