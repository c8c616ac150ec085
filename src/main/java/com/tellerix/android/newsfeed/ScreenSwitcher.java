/*
 * Callback the screens use to switch between the news feed and login screens.
 */
package com.tellerix.android.newsfeed;

public interface ScreenSwitcher {
    public void switchToNewsFeedScreen();
    public void switchToLoginScreen();
}
