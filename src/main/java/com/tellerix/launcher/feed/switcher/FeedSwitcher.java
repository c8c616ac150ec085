package com.tellerix.launcher.feed.switcher;

public interface FeedSwitcher {
    /**
     * Duration in milliseconds of every open, close, fade and arrow animation in the switcher.
     */
    int ANIMATION_DURATION = 400;

    /**
     * Updates the feed switcher to new panel enabled states, taking into account
     * that what panels are allowed at that point in time in the client.
     */
    void handlePanelEnabledState();

    /**
     * Shows the popup panel with a list of all enabled panels, letting the user
     * switch present panel by clicking on an alternative feed panel title.
     */
    void switchFeeds();
}
