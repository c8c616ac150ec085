/*
 * Keeps a process-wide store of feed posts, users, likes, comments and ignored users in static
 * collections, and exposes it to clients that bind to this service. The data is loaded from two
 * serialized files in the app's files directory on first access by ensureDataRestored, and one
 * shared read/write lock guards every collection. Incoming post data goes through updatePost to a
 * handler on the onCreate thread, which parses the draft post, lets the image-processing stage see
 * it and then moves it into the ready map that the list getters read. Most mutations call
 * handleDataChanged, which coalesces a content-change notification and schedules a save on a
 * background thread, both one second later. DataServiceConnection blocks its caller until the
 * binding completes.
 */
package com.tellerix.facebook.data;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import com.tellerix.facebook.FacebookSettings;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.LikesModel;
import com.tellerix.facebook.model.RequiresImageSize;
import com.tellerix.facebook.model.fql.FacebookFQLPostData;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DataService extends Service implements IDataService {

	private static final String TAG = "DataService";
	/**
	 * One lock for every instance, because the data fields are static. It is reentrant, so
	 * getUsers can call getPosts while it already holds the read lock.
	 */
	private static ReadWriteLock sLock = new ReentrantReadWriteLock();
	/**
	 * cleanup keeps up to this many visible posts and up to INVISIBLE_POSTS_REMAIN_COUNT non-fresh
	 * invisible posts, counted in the posts' sort order.
	 */
	private static final int VISIBLE_POSTS_REMAIN_COUNT = 250;
	private static final int INVISIBLE_POSTS_REMAIN_COUNT = 300;
	/**
	 * One minute. cleanup keeps any invisible post inserted within this window, however many
	 * invisible posts are already kept.
	 */
	private static final long POST_FRESHNESS_PERIOD_MS = 60*1000;

	/**
	 * Receives parsed posts and start commands, and its result decides whether a post already in
	 * the ready map is updated in place.
	 */
	private ImageProcessingStage imageProcessingStage;
	
	private HandlerThread mSaveThread;
	private Handler mSaveHandler;
	/**
	 * Created without an explicit looper, so it runs on the thread that calls onCreate. It
	 * delivers the coalesced change notifications.
	 */
	private Handler mNotifyHandler;
	/**
	 * Also bound to the onCreate thread, so updatePost work is handled one message at a time in
	 * arrival order.
	 */
	private Handler mUpdatePostHandler;
	
	// Data
	private static volatile Map<String, BasicFacebookPost> sDraftPosts;
	/**
	 * Posts that have finished parsing. getPosts and getInvisiblePosts read only this map.
	 * sDraftPosts stays null until restoreData runs, and ensureDataRestored uses that null as its
	 * load flag.
	 */
	private static volatile Map<String, BasicFacebookPost> sReadyPosts;
	private static volatile Map<Long, FacebookUser> sUsers;
	/**
	 * User ids whose posts both list getters skip. Stored in its own file, apart from the posts.
	 */
	private static volatile Set<Long> sUsersIgnoreList;
	/**
	 * Keyed by post id. setPostLikes removes an entry when it is given a null or empty model.
	 */
	private static volatile Map<String, LikesModel> sPostLikes;
	private static volatile Map<String, CommentsModel> sObjectComments;
	/**
	 * Index from comment id to comment. It is filled only in restoreData from sObjectComments and
	 * is not written by saveData. The like-state methods use it to tell a comment id from a post
	 * id.
	 */
	private static volatile Map<String, FacebookComment> sCommentsById;
	/**
	 * Ids of posts inserted with visible set to true. It splits the ready posts between getPosts
	 * and getInvisiblePosts.
	 */
	private static volatile Set<String> sVisiblePosts;
	
	private static final String POSTS_FILE = "posts.serialized";
	private static final String HIDDEN_USERS_FILE = "hidden_users.serialized";

	private LocalBinder mBinder;
	
	/**
	 * Compile-time switch for the debug logging in the accessors.
	 */
	private static final boolean LOG = true;

	/**
	 * Sorts users by full name. compareTo needs every user to have a non-null full name.
	 */
	private static final Comparator<FacebookUser> sUserComparator = new Comparator<FacebookUser>() {

		@Override
		public int compare(FacebookUser user1, FacebookUser user2) {
			String name1 = user1.getFullName();
			String name2 = user2.getFullName();
			return name1.compareTo(name2);
		}
		
	};
	
	/**
	 * Oldest first. Explicit comparisons are used rather than subtracting longs, which could
	 * overflow an int. For example, 100 against 200 gives -1.
	 */
	private static final Comparator<FacebookComment> sCommentsComparator = new Comparator<FacebookComment>() {

		@Override
		public int compare(FacebookComment lhs, FacebookComment rhs) {
			long ltime = lhs.getCreatedTime();
			long rtime = rhs.getCreatedTime();
			return ltime == rtime ? 0 : ltime > rtime ? 1 : -1;
		}
		
	};
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		mBinder = new LocalBinder();
		
		imageProcessingStage = new ImageProcessingStage(this);

		
		// The thread must be started before getLooper below, or the save handler would have no
		// looper to attach to.
		mSaveThread = new HandlerThread("data-save");
		mSaveThread.start();
		mNotifyHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "data changed, notifying about changes");
				notifyAboutChangeImmediately();
			}
			
		};
		
		mSaveHandler = new Handler(mSaveThread.getLooper()) {

			@Override
			public void handleMessage(Message msg) {
				Log.d(TAG, "data changed, saving");
				saveData();
			}
			
		};
		
		mUpdatePostHandler = new Handler() {

			@Override
			public void handleMessage(Message msg) {
				// Runs for each updatePost message. Only ids still in the drafts are processed, so
				// data for an unknown or already-ready id is dropped.
				FacebookFQLPostData pd = (FacebookFQLPostData) msg.obj;
				BasicFacebookPost draftPost;
				
				sLock.writeLock().lock();
				try {
					// The draft is removed under the write lock so that only one message can claim
					// it.
					draftPost = sDraftPosts.remove(pd.getPostId());
				} finally {
					sLock.writeLock().unlock();
				}
				
				if (draftPost != null) {
					String postid = draftPost.getPostId();
					// A null result means the data could not form a post. That post is then
					// dropped from every post collection.
					BasicFacebookPost post = draftPost.parseFacebookData(pd);
					if (post == null) {
						// A change is signalled only if the post was in the ready map, because
						// readers never see drafts.
						if (removePost(postid)) {
							handleDataChanged();
						}
					} else {
						sLock.writeLock().lock();
						try {
							sDraftPosts.put(postid, post);
						} finally {
							sLock.writeLock().unlock();
						}
						// If the image stage accepts the post and a ready copy already exists, the
						// ready object is updated in place so that existing references see the new
						// data. Otherwise, whether the stage returned false or nothing was ready
						// yet, the parsed post becomes the ready one.
						if (imageProcessingStage.handlePostUpdated(post) && sReadyPosts.containsKey(postid)) {
							BasicFacebookPost readyPost = null;
							sLock.readLock().lock();
							try {
								readyPost = sReadyPosts.get(postid);
							} finally {
								sLock.readLock().unlock();
							}
							// Null if the post left the ready map between containsKey and get.
							if (readyPost != null) {
								copyPostData(readyPost, post);
								handleDataChanged();
							}
						} else {
							movePostToReady(post);
							handleDataChanged();
						}
					}
				}
			}
			
		};
	}
	
	/**
	 * Calls copyFrom on the first argument with the second, under the write lock, so a reader
	 * never sees a half-copied post.
	 */
	private void copyPostData(BasicFacebookPost from, BasicFacebookPost to) {
		sLock.writeLock().lock();
		try {
			from.copyFrom(to);
		} finally {
			sLock.writeLock().unlock();
		}
	}
	
	/**
	 * Likes and comments for the id are kept. Returns true only if the post was in the ready map.
	 */
	private boolean removePost(String postid) {
		sLock.writeLock().lock();
		try {
			sVisiblePosts.remove(postid);
			sDraftPosts.remove(postid);
			return sReadyPosts.remove(postid) != null;
		} finally {
			sLock.writeLock().unlock();
		}
	}
	
	/**
	 * After the move, the cached likes model's current-user flag is brought in line with the post.
	 * A new LikesModel built from the old one replaces the entry, rather than setting the flag on
	 * the shared instance.
	 */
	private void movePostToReady(BasicFacebookPost post) {
		String postId = post.getPostId();
		sLock.writeLock().lock();
		try {
			sDraftPosts.remove(postId);
			sReadyPosts.put(postId, post);
			
			LikesModel likes = sPostLikes.get(postId);
			if (likes != null) {
				if (likes.isCurrentUserLikesPost() != post.getUserLikes()) {
					likes = new LikesModel(likes);
					likes.setCurrentUserLikesPost(post.getUserLikes());
					sPostLikes.put(postId, likes);
				}
			}
		} finally {
			sLock.writeLock().unlock();
		}
	}
	
	protected void notifyAboutChangeImmediately() {
    	// Two URIs are notified, so observers of either feed reload.
    	getContentResolver().notifyChange(FacebookSettings.NOTIFICATION_URI, null);
    	getContentResolver().notifyChange(Uri.parse("content://com.tellerix.android.soho.media_feed.facebook"), null);
	}

	@Override
	public IBinder onBind(Intent intent) {
		if (LOG) Log.d(TAG, "onBind called");
		return mBinder;
	}

	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#updateUser(com.tellerix.facebook.model.FacebookUser)
	 */
	@Override
	public void updateUser(FacebookUser user) {
		// Each public accessor first makes sure the files have been loaded.
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			sUsers.put(user.getUid(), user);
		} finally {
			sLock.writeLock().unlock();
		}
		handleDataChanged();
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#isUserIgnored(long)
	 */
	@Override
	public boolean isUserIgnored(long uid) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			return sUsersIgnoreList.contains(uid);
		} finally {
			sLock.readLock().unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#setUserIgnored(long, boolean)
	 */
	@Override
	public void setUserIgnored(long uid, boolean ignored) {
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			if (ignored) {
				sUsersIgnoreList.add(uid);
			} else {
				sUsersIgnoreList.remove(uid);
			}
		} finally {
			sLock.writeLock().unlock();
		}
		handleDataChanged();
	}
	
	/**
	 * The argument must be a BasicFacebookPost, because it is cast below. A null argument does
	 * nothing. There is no restore check here, so the data must already be loaded.
	 */
	public void updateImageSize(RequiresImageSize requiresImageSize, int imageWidth, int imageHeight) {
		if (requiresImageSize != null) {
			sLock.writeLock().lock();
			try {
				requiresImageSize.handleImageSizeDetected(this, imageWidth, imageHeight);
			} finally {
				sLock.writeLock().unlock();
			}
			
			movePostToReady((BasicFacebookPost)requiresImageSize);
			handleDataChanged();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#updatePost(com.tellerix.facebook.model.fql.FacebookFQLPostData)
	 */
	@Override
	public void updatePost(final FacebookFQLPostData pd) {
		ensureDataRestored();
		Message msg = Message.obtain();
		msg.obj = pd;
		// Parsing happens later on the update handler's thread. The post is therefore not ready
		// yet when this returns.
		mUpdatePostHandler.sendMessage(msg);
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start commands go to the image stage, and its return value is used as the restart mode.
        return imageProcessingStage.onStartCommand(intent, flags, startId);
    }

	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getPosts()
	 */
	@Override
	public List<BasicFacebookPost> getPosts() {
		ensureDataRestored();
		List<BasicFacebookPost> result;
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getPosts()");
			result = new ArrayList<BasicFacebookPost>();
			for (BasicFacebookPost post : sReadyPosts.values()) {
				FacebookUser user = post.getUser();
				// Posts with a null user are skipped, as well as those by ignored users.
				if (user != null && !sUsersIgnoreList.contains(user.getUid())) {
					if (sVisiblePosts.contains(post.getPostId())) {
						result.add(post);
					}
				}
			}
			// Uses BasicFacebookPost's natural order, the same order cleanup's TreeSet uses.
			Collections.sort(result);
		} finally {
			sLock.readLock().unlock();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getInvisiblePosts()
	 */
	@Override
	public List<BasicFacebookPost> getInvisiblePosts() {
		ensureDataRestored();
		List<BasicFacebookPost> result;
		
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getInvisiblePosts()");
			result = new ArrayList<BasicFacebookPost>();
			for (BasicFacebookPost post : sReadyPosts.values()) {
				FacebookUser user = post.getUser();
				if (user != null && !sUsersIgnoreList.contains(user.getUid())) {
					if (!sVisiblePosts.contains(post.getPostId())) {
						result.add(post);
					}
				}
			}
			Collections.sort(result);
		} finally {
			sLock.readLock().unlock();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getUsers()
	 */
	@Override
	public List<FacebookUser> getUsers() {
		ensureDataRestored();
		List<FacebookUser> result;
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getUsers()");
			Set<Long> userFilter = new HashSet<Long>();
			// getPosts leaves out ignored users, so they are added back below. The result is users
			// with a visible post, plus all ignored users that exist in sUsers.
			List<BasicFacebookPost> posts = getPosts();
			for (BasicFacebookPost post : posts) {
				userFilter.add(post.getUser().getUid());
			}
			userFilter.addAll(sUsersIgnoreList);
			result = new ArrayList<FacebookUser>();
			for (FacebookUser user : sUsers.values()) {
				if (userFilter.contains(user.getUid())) {
					result.add(user);
				}
			}
			Collections.sort(result, sUserComparator);
		} finally {
			sLock.readLock().unlock();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getUserById(long)
	 */
	@Override
	public FacebookUser getUserById(long id) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			// Null for an unknown id.
			return sUsers.get(id);
		} finally {
			sLock.readLock().unlock();
		}
	}

	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getIgnoredUsers()
	 */
	@Override
	public List<FacebookUser> getIgnoredUsers() {
		ensureDataRestored();
		List<FacebookUser> result;
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getIgnoredUsers()");
			result = new ArrayList<FacebookUser>();
			for (FacebookUser user : sUsers.values()) {
				if (sUsersIgnoreList.contains(user.getUid())) {
					result.add(user);
				}
			}
			Collections.sort(result, sUserComparator);
		} finally {
			sLock.readLock().unlock();
		}
		return result;
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getPostLikes(java.lang.String)
	 */
	@Override
	public LikesModel getPostLikes(String postId) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getPostLikes()");
			return sPostLikes.get(postId);
		} finally {
			sLock.readLock().unlock();
		}
	}
	
	public List<FacebookComment> getPostComments(String postId) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			if (LOG) Log.d(TAG, "getPostLikes()");
			CommentsModel model = sObjectComments.get(postId);
			List<FacebookComment> comments = model != null ? model.getComments() : null;
			if (comments == null) {
				comments = Collections.emptyList();
			} else {
				// The list is copied before sorting, so the model's own list is not reordered. A
				// missing model or list gives an immutable empty list.
				comments = new ArrayList<FacebookComment>(comments);
				Collections.sort(comments, sCommentsComparator);
			}
			return comments;
		} finally {
			sLock.readLock().unlock();
		}
		
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#insertPost(com.tellerix.facebook.model.BasicFacebookPost, boolean)
	 */
	@Override
	public void insertPost(BasicFacebookPost post, boolean visible) {
		// The post goes into the drafts, replacing a draft with the same id, and copyFrom carries
		// over that draft's state. Only drafts are checked, not ready posts. Visibility can only
		// be added here.
		if (LOG) Log.d(TAG, "insertPost");
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			if (visible) {
				sVisiblePosts.add(post.getPostId());
			}
			BasicFacebookPost oldPost = sDraftPosts.put(post.getPostId(), post);
			if (oldPost != null) {
				post.copyFrom(oldPost);
			}
			// The insert time is what cleanup compares with its freshness border.
			post.setInsertedAt(System.currentTimeMillis());
		} finally {
			sLock.writeLock().unlock();
		}
		handleDataChanged();
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#setPostLikes(java.lang.String, com.tellerix.facebook.model.LikesModel)
	 */
	@Override
	public void setPostLikes(String objectId, LikesModel likes) {
		BasicFacebookPost post;
		if (LOG) Log.d(TAG, "updatePostLikes");
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			// The given object is stored as it is. Its current-user flag is set from the ready
			// post when that post exists.
			if (likes == null || likes.isEmpty()) {
				sPostLikes.remove(objectId);
			} else {
				post = sReadyPosts.get(objectId);
				if (post != null) {
					likes.setCurrentUserLikesPost(post.getUserLikes());
				}
				sPostLikes.put(objectId, likes);
			}
		} finally {
			sLock.writeLock().unlock();
		}
		handleDataChanged();
	}
	
	
	/**
	 * A notification is sent only when none is pending, so it fires one second after the first
	 * change in a burst. The save is rescheduled each time, so it runs one second after the last
	 * change. For example, changes at 0, 0.5 and 0.9 s notify at 1.0 s and save at 1.9 s.
	 */
	private void handleDataChanged() {
		if (!mNotifyHandler.hasMessages(0)) {
			mNotifyHandler.sendEmptyMessageDelayed(0, 1000);
		}
		mSaveHandler.removeMessages(0);
		mSaveHandler.sendEmptyMessageDelayed(0, 1000);
	}

	/**
	 * Each block serializes into memory under the read lock, then writes the file after the lock
	 * is released, so disk I/O never holds the lock. The writeObject order must match the
	 * readObject order in restoreData.
	 */
	private void saveData() {
		{
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			ObjectOutputStream serializer;
			try {
				serializer = new ObjectOutputStream(data);
			} catch (Exception e) {
				Log.w(TAG, "Failed to save data", e);
				return;
			}

			boolean serialized = false;
			sLock.readLock().lock();
			try {
				serializer.writeObject(sDraftPosts);
				serializer.writeObject(sReadyPosts);
				serializer.writeObject(sUsers);
				serializer.writeObject(sPostLikes);
				serializer.writeObject(sObjectComments);
				// Written last. restoreData treats all posts as visible if this set cannot be
				// read.
				serializer.writeObject(sVisiblePosts);
				serialized = true;
			} catch (Exception e) {
				Log.w(TAG, "Failed to save data", e);
			} finally {
				sLock.readLock().unlock();
				if (serializer != null) {
					try {
						serializer.close();
					} catch (IOException ignored) {}
				}
			}

			// The posts file is rewritten only if all six objects serialized.
			if (serialized) {
				try {
					FileOutputStream file = new FileOutputStream(new File(getFilesDir(), POSTS_FILE));
					try {
						file.write(data.toByteArray());
					} finally {
						file.close();
					}
				} catch (Exception e) {
					Log.w(TAG, "Failed to save data", e);
				}
			}
		}
		
		{
			// The ignore list is saved independently, so a failure here does not touch the posts
			// file, and a posts failure does not stop this block.
			ByteArrayOutputStream data;
			ObjectOutputStream serializer;
			
			try {
				data = new ByteArrayOutputStream();
				serializer = new ObjectOutputStream(data);
			} catch (Exception e) {
				Log.w(TAG, "Failed to save data", e);
				return;
			}

			sLock.readLock().lock();
			try {
				serializer.writeObject(sUsersIgnoreList);
			} catch (Exception e) {
				Log.w(TAG, "Failed to save data", e);
				return;
			} finally {
				sLock.readLock().unlock();
				if (serializer != null) {
					try {
						serializer.close();
					} catch (IOException ignored) {}
				}
			}

			try {
				FileOutputStream file = new FileOutputStream(new File(getFilesDir(), HIDDEN_USERS_FILE));
				try {
					file.write(data.toByteArray());
				} finally {
					file.close();
				}
			} catch (Exception e) {
				Log.w(TAG, "Failed to save data", e);
			}
		}
	}
		
	/**
	 * Double-checked load. The volatile field is read without the lock, then checked again under
	 * the write lock, so only one thread restores while the others wait.
	 */
	private void ensureDataRestored() {
		if (sDraftPosts == null) {
			sLock.writeLock().lock();
			try {
				if (sDraftPosts == null) {
					restoreData();
				}
			} finally {
				sLock.writeLock().unlock();
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	private void restoreData() {
		Log.d(TAG, "restore data begin");
		{
			File file = new File(getFilesDir(), POSTS_FILE);
			if (file.exists()) {
				ObjectInputStream deserializer = null;
				try {
					deserializer = new ObjectInputStream(new FileInputStream(file));
					sDraftPosts = toSafeMap(deserializer.readObject());
					sReadyPosts = toSafeMap(deserializer.readObject());
					sUsers = toSafeMap(deserializer.readObject());
					sPostLikes = toSafeMap(deserializer.readObject());
					sObjectComments = toSafeMap(deserializer.readObject());
					sCommentsById = new HashMap<String, FacebookComment>();
					// Rebuilds the comment id index, which is never saved.
					for (CommentsModel cm : sObjectComments.values()) {
						if (cm.getComments() == null) {
							continue;
						}
						for (FacebookComment c  : cm.getComments()) {
							sCommentsById.put(c.getId(), c);
						}
					}
					
					
					try {
						// if the visible posts set can't be read, treat all stored posts as visible
						sVisiblePosts = toSafeSet(deserializer.readObject());
					} catch (Exception e) {
						sVisiblePosts = new HashSet<String>();
						for (String id : sReadyPosts.keySet()) {
							sVisiblePosts.add(id);
						}
						for (String id : sDraftPosts.keySet()) {
							sVisiblePosts.add(id);
						}
					}
					
				} catch (Exception e) {
					Log.w(TAG, "Failed to load posts", e);
					sDraftPosts = new HashMap<String, BasicFacebookPost>();
					sReadyPosts = new HashMap<String, BasicFacebookPost>();
					sUsers = new HashMap<Long, FacebookUser>();
					sPostLikes = new HashMap<String, LikesModel>();
					sObjectComments = new HashMap<String, CommentsModel>();
					sCommentsById = new HashMap<String, FacebookComment>();
					sVisiblePosts = new HashSet<String>();
				} finally {
					if (deserializer != null) {
						try {
							deserializer.close();
						} catch (IOException ignored) {}
					}
				}
			} else {
				sDraftPosts = new HashMap<String, BasicFacebookPost>();
				sReadyPosts = new HashMap<String, BasicFacebookPost>();
				sUsers = new HashMap<Long, FacebookUser>();
				sPostLikes = new HashMap<String, LikesModel>();
				sObjectComments = new HashMap<String, CommentsModel>();
				sCommentsById = new HashMap<String, FacebookComment>();
				sVisiblePosts = new HashSet<String>();
			}
		}
		
		{
			// A missing or unreadable ignore file gives an empty set and does not affect the
			// posts.
			File file = new File(getFilesDir(), HIDDEN_USERS_FILE);
			if (!file.exists()) {
				sUsersIgnoreList = new HashSet<Long>();
			} else {
				ObjectInputStream deserializer = null;
				try {
					deserializer = new ObjectInputStream(new FileInputStream(file));
					sUsersIgnoreList = toSafeSet(deserializer.readObject());
				} catch (Exception e) {
					Log.w(TAG, "Failed to load hidden users", e);
					sUsersIgnoreList = new HashSet<Long>();
				} finally {
					if (deserializer != null) {
						try {
							deserializer.close();
						} catch (IOException ignored) {}
					}
				}
			}
		}
		
		Log.d(TAG, "restore data end");
	}
	
	@SuppressWarnings("unchecked")
	private <K, V> Map<K,V> toSafeMap(Object container) {
		return container == null ? new HashMap<K, V>() : (Map<K, V>) container;
	}
	
	@SuppressWarnings("unchecked")
	private <V> Set<V> toSafeSet(Object container) {
		return container == null ? new HashSet<V>() : (Set<V>) container;
	}

	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getPostById(java.lang.String)
	 */
	@Override
	public BasicFacebookPost getPostById(String id) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			return sReadyPosts.get(id);
		} finally {
			sLock.readLock().unlock();
		}
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#getDraftPostById(java.lang.String)
	 */
	@Override
	public BasicFacebookPost getDraftPostById(String id) {
		ensureDataRestored();
		sLock.readLock().lock();
		try {
			// Drafts are checked first, then ready posts, so the newest pending version wins.
			BasicFacebookPost result = sDraftPosts.get(id);
			if (result == null) {
				result = sReadyPosts.get(id);				
			}
			return result;
		} finally {
			sLock.readLock().unlock();
		}
	}
	
	@Override
	public void onDestroy() {
		// Saves at once on this thread, then drops any pending delayed save and stops the save
		// thread's looper.
		super.onDestroy();
		// Important!
		// Despite we are onDestroy, we should save data. Otherwise data will be lost.
		saveData();
		mSaveHandler.removeMessages(0);
		mSaveThread.getLooper().quit();
	}
	
	/* (non-Javadoc)
	 * @see com.tellerix.facebook.data.IDataService#updateLikeState(java.lang.String, boolean, long)
	 */
	@Override
	public void updateLikeState(String objectId, boolean like, long currentUserId) {
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			
			// A comment id takes precedence. Otherwise the post is updated in both the drafts and
			// the ready map, because the same id can be in either.
			FacebookComment comment = sCommentsById.get(objectId);
			if (comment != null) {
				comment.setUserLikes(like);
			} else {
				// update in drafts
				BasicFacebookPost post = sDraftPosts.get(objectId);
				if (post != null) {
					post.setUserLikes(like);
				}
				
				// update in ready
				post = sReadyPosts.get(objectId);
				if (post != null) {
					post.setUserLikes(like);
				}
			
				FacebookUser user = sUsers.get(currentUserId);
				LikesModel likes = sPostLikes.get(objectId);
				// Needs the current user in sUsers. A model is written when liking, or when
				// unliking with an existing model. Unliking with no model changes nothing.
				if (user != null && (like || likes != null)) {
					likes = new LikesModel(likes);
					sPostLikes.put(objectId, likes);
					if (like) {
		 				likes.addCurrentUser(user);
					} else {
						likes.removeCurrentUser(user);
					}
				}
			}
		} finally {
			sLock.writeLock().unlock();
		}
		// Notifies without delay and schedules no save, so the new like state is written only by a
		// later save.
		notifyAboutChangeImmediately();
	}
	
	@Override
	public void updateLikingInProgressState(String objectId, boolean likingInProgress) {
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			// Same lookup order as updateLikeState. This is transient state, so only a
			// notification follows.
			FacebookComment comment = sCommentsById.get(objectId);
			if (comment != null) {
				comment.setLikingInProgress(likingInProgress);
			} else {
				// update in drafts
				BasicFacebookPost post = sDraftPosts.get(objectId);
				if (post != null) {
					post.setLikingInProgress(likingInProgress);
				}
				
				// update in ready
				post = sReadyPosts.get(objectId);
				if (post != null) {
					post.setLikingInProgress(likingInProgress);
				}
			}
		} finally {
			sLock.writeLock().unlock();
		}
		notifyAboutChangeImmediately();
	}
	
	@Override
	public void addComment(String objectId, FacebookComment comment) {
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			// update in drafts
			BasicFacebookPost post = sDraftPosts.get(objectId);
			if (post != null) {
				// Only the comment counters change. The comment object is not stored in
				// sObjectComments or sCommentsById.
				post.modifyCommentsCount(1);
			}
			
			// update in ready
			post = sReadyPosts.get(objectId);
			if (post != null) {
				post.modifyCommentsCount(1);
			}
		} finally {
			sLock.writeLock().unlock();
		}
		handleDataChanged();
	}
	
	@Override
	public void clearData() {
		ensureDataRestored();
		sLock.writeLock().lock();
		try {
			// Clears the collections in place, so the static references stay non-null and no
			// restore is triggered again.
			sVisiblePosts.clear();
			sDraftPosts.clear();
			sReadyPosts.clear();
			sUsers.clear();
			sUsersIgnoreList.clear();
			sPostLikes.clear();
			sObjectComments.clear();
			sCommentsById.clear();
		} finally {
			sLock.writeLock().unlock();
		}
		// Saved at once, so the previous account's posts don't come back after a restart.
		saveData();
		notifyAboutChangeImmediately();
	}
	
	@Override
	public int cleanup() {
		ensureDataRestored();
		int removedPosts = 0;
		int totalDataCount = sDraftPosts.size() + sReadyPosts.size();
		int targetDataCount = Math.min(VISIBLE_POSTS_REMAIN_COUNT, INVISIBLE_POSTS_REMAIN_COUNT);
		if (totalDataCount >= targetDataCount) {
			sLock.writeLock().lock();
			
			// инвизным постам, новее этой отметки, даем гарантированное время в течение которого они не удаляются
			// независимо от их количества
			long borderTimestamp = System.currentTimeMillis() - POST_FRESHNESS_PERIOD_MS;
			
			try {
				int gotVisiblePosts = 0;
				int gotInvisiblePosts = 0;
				BasicFacebookPost post;
				
				TreeSet<BasicFacebookPost> data;
				// The sorted set walks drafts and ready posts together in natural order. Posts
				// that compare equal collapse into one entry.
				data = new TreeSet<BasicFacebookPost>();
				data.addAll(sDraftPosts.values());
				data.addAll(sReadyPosts.values());
				while (data.size() > 0) {
					post = data.pollFirst();
					String postId = post.getPostId();
					
					// For example, with 260 visible posts the first 250 polled are kept and the
					// other 10 are removed. A visible post never counts as invisible.
					boolean preserveVisiblePost = gotVisiblePosts < VISIBLE_POSTS_REMAIN_COUNT && sVisiblePosts.contains(postId);
					
					// инвизные можно удалить только если набралось достаточно инвизных постов
					// и они уже не свежие
					boolean preserveInvisiblePost = !sVisiblePosts.contains(postId) &&
												    (gotInvisiblePosts < INVISIBLE_POSTS_REMAIN_COUNT || 
												    post.getInsertedAt() >= borderTimestamp);
					
					if (preserveVisiblePost) {
						gotVisiblePosts++;
					} else if (preserveInvisiblePost) {
						gotInvisiblePosts++;
					} else {
						// Removal also drops the post's likes, comments and visibility.
						// sCommentsById is left as it is.
						sDraftPosts.remove(postId);
						sReadyPosts.remove(postId);
						sPostLikes.remove(postId);
						sObjectComments.remove(postId);
						sVisiblePosts.remove(postId);
						removedPosts++;
					}
				}
			} finally {
				sLock.writeLock().unlock();
			}
			handleDataChanged();
		}
		return removedPosts;
	}
	
	// ---------------------------------------------------------------------------------------------
	
	public class LocalBinder extends Binder {

		public IDataService getService() {
			return DataService.this;
		}
		
	}
	
	/**
	 * Single-use binding helper. A second bind without an unbind throws IllegalStateException.
	 */
	public static class DataServiceConnection {
		
		private Context mContext;
		private ServiceConnection mServiceConnection;
		private volatile boolean mBound;
		
		public DataServiceConnection(Context ctx) {
			this.mContext = ctx;
		}
		
		/**
		 * Blocks until a connect or disconnect callback. Android delivers these on the main
		 * thread, so calling this from the main thread would wait forever.
		 */
		public IDataService bind() throws InterruptedException, ServiceBindException {
			if (mServiceConnection != null) {
				throw new IllegalStateException();
			}
			
			final AtomicReference<IDataService> dataService = new AtomicReference<IDataService>();
			final CountDownLatch latch = new CountDownLatch(1);
			
			mServiceConnection = new ServiceConnection() {
				
				@Override
				public void onServiceDisconnected(ComponentName name) {
					mBound = false;
					latch.countDown();
				}
				
				@Override
				public void onServiceConnected(ComponentName name, IBinder service) {
					dataService.set(((LocalBinder)service).getService());
					mBound = true;
					latch.countDown();
				}
			};
			
			boolean success = mContext.bindService(
					new Intent(mContext, DataService.class), 
					mServiceConnection, Context.BIND_AUTO_CREATE);
			
			if (success) {
				latch.await();
			} else {
				// mServiceConnection stays set after this, so later bind calls throw
				// IllegalStateException.
				throw new RuntimeException("Failed to bind service");
			}
			
			// A disconnect before any connect leaves the reference null, which gives
			// ServiceBindException.
			if (dataService.get() != null && mBound) {
				return dataService.get();
			} else {
				throw new ServiceBindException();
			}
		}
		
		public void unbind() {
			// Does nothing after a disconnect, because mBound is then false and the connection is
			// kept.
			if (mServiceConnection != null && mBound) {
				mContext.unbindService(mServiceConnection);
				mServiceConnection = null;
			}
		}
		
	}

}
