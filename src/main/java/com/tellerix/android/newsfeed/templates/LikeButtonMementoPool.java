/*
 * Keeps like-button mementos by post id so a button's toggle state can be saved, restored, and
 * later committed, cancelled or synced by post id.
 */
package com.tellerix.android.newsfeed.templates;

import com.tellerix.android.commons.view.AnimatedToggleButton;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class LikeButtonMementoPool {

    private Map<String, AnimatedToggleButton.Memento> mMap = new HashMap<String, AnimatedToggleButton.Memento>();

    public AnimatedToggleButton.Memento getMemento(String postId) {
        return mMap.get(postId);
    }

    public void putMemento(String postId, AnimatedToggleButton.Memento memento) {
        // Replaces any memento already stored for the same post.
        mMap.put(postId, memento);
    }

    public void removeAllExcept(Set<String> postIds) {
        // Retaining on the key set view removes the dropped entries from the map itself.
        mMap.keySet().retainAll(postIds);
    }

    /**
     * Posts without a stored memento are ignored here and in the two methods below.
     */
    public void safelyCommitChange(String postId) {
        AnimatedToggleButton.Memento memento = mMap.get(postId);
        if (memento != null) {
            memento.commitChange();
        }
    }

    public void safelyCancelChange(String postId) {
        AnimatedToggleButton.Memento memento = mMap.get(postId);
        if (memento != null) {
            memento.cancelChange();
        }
    }

    public void safelySyncCheckedState(String postId, boolean checked) {
        AnimatedToggleButton.Memento memento = mMap.get(postId);
        if (memento != null) {
            memento.syncCheckedState(checked);
        }
    }
}
