/*
 * Hooks for entering or leaving a drag scroll area, and scrolling sideways.
 */
package com.tellerix.launcher;

public interface DragScroller {
    public boolean onEnterScrollArea(int x, int y, int direction);
    public boolean onExitScrollArea();
    void scrollLeft();
    void scrollRight();
}
