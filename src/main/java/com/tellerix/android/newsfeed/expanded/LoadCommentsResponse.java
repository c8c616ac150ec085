/*
 * Carries the loaded comments and a total count, returned by LoadCommentsTask.
 */
package com.tellerix.android.newsfeed.expanded;

import java.util.ArrayList;

public final class LoadCommentsResponse {
    ArrayList<MutableFacebookComment> comments;
    int totalCount;
}
