package com.tellerix.launcher.feed.switcher;

import android.view.View;

import com.tellerix.launcher.feed.FeedTitleView;
import com.tellerix.launcher.feed.FeedType;

import java.util.Collection;

/**
 * The client that holds this feed switcher.
 */
public interface FeedSwitcherClient {
    /**
     * Gets the feed width in pixels.
     *
     * @return The feed width.
     */
    int getFeedWidth();

    /**
     * Gets the currently visible panel.
     *
     * @return The currently visible panel.
     */
    FeedType getCurrentPanel();

    /**
     * Sets what type of panel that should be visible.
     *
     * @param panelType Panel type.
     */
    void setCurrentPanel(FeedType panelType);

    /**
     * Sets what type of sticky panel is currently top-most.
     *
     * @param position Sticky panel position.
     */
    void setCurrentPanelSticky(int position);

    /**
     * Gets all currently enabled panel types.
     *
     * @return Collection of enabled panel types.
     */
    Collection<FeedType> getEnabledPanelTypes();

    /**
     * Gets the view of the client that holds this class.
     *
     * @return The referred client view.
     */
    View getClientView();

    /**
     * Gets the feed titled view for the type specified.
     *
     * @param panelType Panel type.
     * @return The title view.
     */
    FeedTitleView getTitleView(FeedType panelType);
}
