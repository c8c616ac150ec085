package com.tellerix.launcher;

/**
 * Something a dragged item can be dropped on. Only DragSource names it; no drag and drop is built.
 */
public interface DropTarget {

    /** What is being dragged. */
    class DragObject {
    }
}
