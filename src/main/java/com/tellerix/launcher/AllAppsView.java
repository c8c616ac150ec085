package com.tellerix.launcher;

import java.util.ArrayList;

/**
 * Contract for the all-apps view: applications are supplied through setApps and then changed in
 * place with addApps, removeApps and updateApps.
 */
public interface AllAppsView {
    /**
     * Add the given applications to this view.
     *
     * @param apps an ArrayList of applications to be added
     */
    void addApps(ArrayList<ApplicationInfo> apps);

    /**
     * Dump the internal state for debug.
     */
    void dumpState();

    /**
     * Return true if this view is animating.
     *
     * @return true if animating, otherwise false
     */
    boolean isAnimating();

    /**
     * Return true if this view is visible.
     *
     * @return true if visible, otherwise false
     */
    boolean isVisible();

    /**
     * Remove the given applications from this view.
     *
     * @param apps an ArrayList of applications to be removed
     */
    void removeApps(ArrayList<ApplicationInfo> apps);

    void reset();

    /**
     * Set the list of applications for this view.
     *
     * @param apps an ArrayList of applications
     */
    void setApps(ArrayList<ApplicationInfo> apps);

    /**
     * Setup the view.
     *
     * @param launcher the Launcher
     * @param dragController the DragController
     */
    void setup(Launcher launcher, DragController dragController);

    void surrender();

    /**
     * Update the given applications of this view.
     *
     * @param apps an ArrayList of applications to be updated
     */
    void updateApps(ArrayList<ApplicationInfo> apps);

    /**
     * Make the view zoom in/out.
     *
     * @param zoom the zoom level
     * @param animate true if the view should be animated
     */
    void zoom(float zoom, boolean animate);

    /**
     * Callback that receives a float zoom level, the same type that zoom(float, boolean) takes.
     */
    interface Watcher {
        void zoomed(float zoom);
    }
}
