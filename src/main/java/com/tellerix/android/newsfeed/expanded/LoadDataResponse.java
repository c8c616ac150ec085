/*
 * Bundles one LoadDataTask result: users, likers, the post, comments, and the flag copied from the
 * task that built it.
 */
package com.tellerix.android.newsfeed.expanded;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookUser;

import java.util.ArrayList;

public class LoadDataResponse {
    FacebookUser currentUser;
    FacebookUser[] postLikers;
    BasicFacebookPost newsfeedPage;
    FacebookUser postAuthor;
    FacebookUser postSource;
    ArrayList<MutableFacebookComment> comments;
    short callingFlag;
}
