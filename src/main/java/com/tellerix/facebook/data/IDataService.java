/*
 * Contract of the data store for posts, users, likes and comments. DataLoader, PostLoader and
 * LikesLoader bind to the service, call one getter and unbind right away, so these calls return
 * their results directly.
 */
package com.tellerix.facebook.data;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.LikesModel;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import java.util.List;

public interface IDataService {
	List<BasicFacebookPost> getPosts();

	FacebookUser getUserById(long userId);

	void updateUser(FacebookUser user);

	List<FacebookUser> getIgnoredUsers();

	BasicFacebookPost getPostById(String postId);

	void clearData();

	int cleanup();

	void updateLikeState(String postId, boolean isLiked, long userId);

	LikesModel getPostLikes(String postId);

	boolean isUserIgnored(long userId);

	void setUserIgnored(long userId, boolean ignored);

	void addComment(String postId, FacebookComment comment);

	List<FacebookUser> getUsers();

	/**
	 * The isDraft flag decides whether the post is later found by getDraftPostById.
	 */
	void insertPost(BasicFacebookPost post, boolean isDraft);

	BasicFacebookPost getDraftPostById(String id);

	List<BasicFacebookPost> getInvisiblePosts();

	void updatePost(FacebookFQLPostData postData);

	void updateLikingInProgressState(String postId, boolean isLikingInProgress);

	void setPostLikes(String postId, LikesModel likes);
}
