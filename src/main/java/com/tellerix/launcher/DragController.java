package com.tellerix.launcher;

/**
 * Drives drag and drop on the workspace. Only AllAppsView.setup names it; no drag and drop is
 * built.
 */
public class DragController {
}
