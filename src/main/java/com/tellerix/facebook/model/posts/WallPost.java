/*
 * Wall post that adds only its feed type to the base post.
 */
package com.tellerix.facebook.model.posts;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.NewsFeedType;

public class WallPost extends BasicFacebookPost {

    private static final long serialVersionUID = 12139012688402083L;

    public WallPost(Builder builder) {
        super(builder);
    }

    @Override
    public NewsFeedType getFeedType() {
        return NewsFeedType.WALL_POST;
    }

}
