package com.tellerix.android.facebook.data.advanced;

import java.util.List;

/**
 * Interface defining a specific way of fetching additional data (non-media)
 * about news feed posts. Implementors of this interface prepare a batch of FQL
 * queries instead of fetching data as it is done with Graph API.
 */
public interface AdvancedPostDataFQLFetcher extends AdvancedPostDataFetcher {

    /**
     * Builds a batch of FQL queries to fetch data about all the objects
     * specified in the list as identified by Facebook IDs. The type of the
     * object the IDs are pointing to is defined by the implementor of the
     * interface.
     * 
     * @param itemsIds
     *        List of Facebook object identifiers.
     * @return FQL concatenated query to fetch information about the Facebook
     *         objects.
     */
    String buildFqlBatchQuery(final List<String> itemsIds);
}
