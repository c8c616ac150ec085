/*
 * Pairs the submitting task with the id of the comment it posted.
 */
package com.tellerix.android.newsfeed.expanded;

class SubmitCommentResponse {
    SubmitCommentTask task;
    String commentId;
}
