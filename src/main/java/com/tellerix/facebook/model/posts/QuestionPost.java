/*
 * Question post that adds only its feed type to the base post.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;

public class QuestionPost extends BasicFacebookPost {

    private static final long serialVersionUID = -2297423204320300842L;

    public QuestionPost(Builder builder) {
        super(builder);
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.QUESTION;
    }

}
