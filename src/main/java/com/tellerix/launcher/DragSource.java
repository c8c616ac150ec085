package com.tellerix.launcher;

import android.view.View;

/**
 * Interface defining an object that can originate a drag.
 */
public interface DragSource {

    /**
     * The success flag tells the source whether the drop at target took effect.
     */
    void onDropCompleted(View target, DropTarget.DragObject d, boolean success);
}
