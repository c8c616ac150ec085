package com.tellerix.launcher;

/**
 * An application in the all-apps list. Only AllAppsView names it; no all-apps view is built.
 */
class ApplicationInfo extends ItemInfo {
}
