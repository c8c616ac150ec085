package com.tellerix.android.newsfeed.model;

import java.util.List;

/**
 * In cases when {@link AdapterItem} holds more than one id, stable ids in {@link EnhancedListAdapter} are no longer
 * possible to use. If item holds all the different ids to provide stability browsing in list, items should implement
 * interface.
 */
public interface MultipleIdsItem<T> {
    /**
     * Gets stream of ids which are held in item.
     * 
     * @return stream of ids
     */
    List<T> getAllIds();

    /**
     * Checks if item has given id.
     * 
     * @return true if item has given id; false otherwise
     */
    boolean containsId(T id);
}
