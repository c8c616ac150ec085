/*
 * Parses Facebook Graph API JSON with a streaming Jackson parser and stores the posts and users it
 * finds through a bound data service. Both public handleResponse methods bind the service, pass
 * the parser to parseTopObject and unbind afterwards. Every parse helper depends on that binding.
 * parseTopObject sends each top-level field to its handler: data goes to the subclass's
 * parseDataObject (once, or once per array element), paging schedules a copy of this handler for
 * the next link, and error fields become exceptions. Each nested helper reads one JSON object up
 * to its END_OBJECT and fills a builder, while database writes are counted in mInsertionsCount.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.android.commons.commands.CommandService;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.CommentsModel;
import com.tellerix.facebook.model.FacebookComment;
import com.tellerix.facebook.model.FacebookPlace;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.model.LikesModel;
import com.tellerix.facebook.model.NewsFeedType;
import com.tellerix.facebook.model.Picture;
import com.tellerix.facebook.model.Tag;
import com.tellerix.facebook.rest.util.HttpGetCommand;
import com.tellerix.facebook.rest.util.ResponseHandler;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.sync.ParseException;
import com.tellerix.facebook.sync.TokenExpiredException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class FacebookResponseHandler implements ResponseHandler {

	private static final boolean LOG = true;

	/**
	 * When set through setCommandExecutor, receives the next-page command instead of
	 * CommandService.
	 */
	public interface CommandExecutor {

		void onExecuteCommand(ResponseHandlerCommand command);
	}

	/**
	 * Thrown from parsePost once shouldStopFetching accepts an id, and caught by both public
	 * handleResponse methods so that parsing ends without an error. Posts stored before that point
	 * stay stored.
	 */
	private static class LastPostReached extends Exception {

		private static final long serialVersionUID = 1L;
	}

	/**
	 * Controls whether parsePost creates a LikesModel and whether parseLikes fills and stores it.
	 * createNewInstance does not carry this flag to the next-page handler.
	 */
	public void setParseLikesAndComments(boolean parse) {
		this.mParseLikes = parse;
	}

	private static final String TAG = FacebookResponseHandler.class.getSimpleName();
	/**
	 * parseError maps code 190 with subcode 463 or 460 to TokenExpiredException. Any other code
	 * and subcode pair becomes FacebookAPIError.
	 */
	private static final int FB_ERROR_CODE_OAUTH = 190;
	private static final int FB_ERROR_SUBCODE_PASSWORD_CHANGED = 460;
	private static final int FB_ERROR_SUBCODE_EXPIRED = 463;

	@Override
	public void handleResponse(Context context, InputStream in) throws Exception {
		if (LOG) Log.d(TAG, "Parsing Facebook feed");

		// The binding sets mDataService, which parsePost and parseUser write through, so it must
		// happen before parsing. The finally block unbinds after success, an early stop or an
		// exception.
		DataService.DataServiceConnection connection = new DataService.DataServiceConnection(context);
		mDataService = connection.bind();

		try {
			JsonFactory jasonFactory = new JsonFactory();
			JsonParser parser = jasonFactory.createJsonParser(in);
			handleResponse(context, parser);
		} catch (LastPostReached e) {
			return;
		} finally {
			connection.unbind();
		}
	}

	@Override
	public void handleResponse(Context context, String response) throws Exception {
		if (LOG) Log.d(TAG, "Parsing Facebook feed");

		DataService.DataServiceConnection connection = new DataService.DataServiceConnection(context);
		mDataService = connection.bind();

		JsonParser parser = null;
		try {
			JsonFactory jasonFactory = new JsonFactory();
			parser = jasonFactory.createJsonParser(response);
			handleResponse(context, parser);
		} catch (LastPostReached e) {
			return;
		} finally {
			// This variant closes the parser in its finally block, which the stream variant does
			// not do.
			parser.close();
			connection.unbind();
		}

	}

	protected void handleResponse(Context context, JsonParser parser) throws Exception {
		parseTopObject(context, parser);
	}

	/**
	 * Expects the parser to be positioned before the first token. Empty input (a null first token)
	 * returns without doing anything. The flat error_msg is thrown only after the whole object has
	 * been read, so data and paging in the same response are still handled. error_code stays -1
	 * when absent, and without error_msg no error is raised.
	 */
	protected void parseTopObject(Context context, JsonParser parser) throws Exception {
		JsonToken token = parser.nextToken();
		if (token == null) return;

		int errorCode = -1;
		String errorMsg = null;

		expecting(token, JsonToken.START_OBJECT);

		while (checkEndObject(token = parser.nextToken())) {
			String name = parser.getCurrentName();
			if ("data".equals(name)) {
				parseData(parser);
			} else if ("paging".equals(name)) {
				String nextLink = parsePagination(parser);
				if (nextLink != null) {
					// The next page is scheduled as soon as the paging field is read, while this
					// response is still being parsed.
					handleNextPage(context, nextLink);
				}
			} else if ("error_code".equals(name)) {
				errorCode = parser.nextIntValue(-1);
			} else if ("error_msg".equals(name)) {
				errorMsg = parser.nextTextValue();
			} else if ("error".equals(name)) {
				// A nested error object throws from inside parseError, which stops the loop at
				// that field.
				parseError(parser);
			} else {
				parser.skipChildren();
			}
		}
		if (errorMsg != null) {
			throw new FacebookAPIError(errorMsg, errorCode);
		}
	}

	public void setCommandExecutor(CommandExecutor commandExecutor) {
		this.mCommandExecutor = commandExecutor;
	}

	public void setInsertVisiblePosts(boolean insert) {
		this.mInsertVisiblePosts = insert;
	}

	/**
	 * The command carries a fresh handler copy. A custom executor takes priority over
	 * CommandService.
	 */
	protected void handleNextPage(Context context, String nextLink) throws InstantiationException, IllegalAccessException {
		if (LOG) Log.d(TAG, "Pagination: " + nextLink);

		FacebookResponseHandler handler = createNewInstance();
		HttpGetCommand command = new HttpGetCommand(nextLink, handler);

		if (mCommandExecutor != null) {
			if (LOG) Log.d(TAG, "Pagination " + nextLink + " passed to a custom listener");
			mCommandExecutor.onExecuteCommand(command);
		} else {
			if (LOG) Log.d(TAG, "Pagination " + nextLink + " passed to service");
			CommandService.executeCommand(context, command);
		}
	}

	/**
	 * Uses Class.newInstance, so each concrete subclass needs an accessible no-argument
	 * constructor. Only what save and load carry (insertVisiblePosts) is copied. The executor, the
	 * likes flag, the counters and the post list start fresh, so the copy sends its own pagination
	 * to CommandService.
	 */
	public FacebookResponseHandler createNewInstance() throws InstantiationException, IllegalAccessException {
		FacebookResponseHandler result = getClass().newInstance();

		Bundle state = new Bundle();
		save(state);
		result.load(state);

		return result;
	}

	/**
	 * Called with the parser on the paging field name. Returns the next URL, or null when it is
	 * absent, and a null result makes parseTopObject stop paging.
	 */
	protected String parsePagination(JsonParser parser) throws Exception {
		expecting(parser.nextToken(), JsonToken.START_OBJECT);
		JsonToken token;
		String name;
		String result = null;
		while (checkEndObject(token = parser.nextToken())) {
			// Each pass first lands on a field name and then steps onto its value. getCurrentName
			// still reports the field, getText reads a scalar value, and skipChildren jumps over a
			// nested value. Most helpers below repeat this two-step pattern.
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("next".equals(name)) {
				result = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	/**
	 * Called with the parser on the data field name. For example, data:[{...},{...}] calls
	 * parseDataObject twice, while data:{...} calls it once.
	 */
	protected void parseData(JsonParser parser) throws Exception {
		JsonToken token = parser.nextToken();

		switch (token) {
		case START_ARRAY:
			parseDataArray(parser);
			break;
		case START_OBJECT:
			parseDataObject(parser);
			break;
		default:
			throw new ParseException("Wrong Facebook Response. Data is not an object or array");
		}
	}

	protected abstract void parseDataObject(JsonParser parser) throws Exception;

	protected void parsePost(JsonParser parser) throws Exception {
		parsePost(parser, true);
	}

	/**
	 * Called with the parser on the post's START_OBJECT. With insert set to false the post is not
	 * stored, but its id is still listed and its likes are still saved.
	 */
	protected void parsePost(JsonParser parser, boolean insert) throws Exception {
		JsonToken token;
		BasicFacebookPost.Builder builder = new BasicFacebookPost.Builder();
		String type = null;
		LikesModel likes = mParseLikes ? new LikesModel() : null;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			String name = parser.getCurrentName();
			if ("id".equals(name)) {
				builder.postId = parser.getText();

				// The check runs when the id is read, so this post is not stored, its remaining
				// fields are skipped, and any paging block later in the response is never reached.
				if (shouldStopFetching(builder.postId)) {
					throw new LastPostReached();
				}
			} else if ("type".equals(name)) {
				type = parser.getText();

			} else if ("status_type".equals(name)) {
				builder.statusType = parser.getText();

			} else if ("description".equals(name)) {
				builder.description = parser.getText();

			} else if ("message".equals(name)) {
				builder.message = parser.getText();
			} else if ("caption".equals(name)) {
				builder.caption = parser.getText();

			} else if ("story".equals(name)) {
				builder.story = parser.getText();

			} else if ("picture".equals(name)) {
				builder.imageUrl = parser.getText();

			} else if ("created_time".equals(name)) {
				// created_time is multiplied by 1000, so 1400000000 becomes 1400000000000, read as
				// seconds and stored as milliseconds.
				builder.timestamp = parser.getLongValue() * 1000;

			} else if ("from".equals(name)) {
				builder.user = parseUser(parser);

			} else if ("likes".equals(name)) {
				builder.likesCount = parseLikes(parser, likes);

			} else if ("comments".equals(name)) {
				builder.commentCount = parseComments(parser);
			} else if ("place".equals(name)) {
				builder.place = parsePlace(parser);

			} else if ("link".equals(name)) {
				builder.postLink = parser.getText();
			} else if ("name".equals(name)) {
				builder.name = parser.getText();
			} else if ("application".equals(name)) {
				builder.appName = parseApplication(parser);
			} else if ("with_tags".equals(name)) {
				builder.tags = parseTags(parser);
			} else {
				parser.skipChildren();
			}
		}

		// createPost may return null. postFillPost runs before the null check, so an override must
		// accept null.
		final BasicFacebookPost post = NewsFeedType.createPost(type, builder);
		postFillPost(post);
		if (post != null) {
			if (insert) {
				mDataService.insertPost(post, mInsertVisiblePosts);
				++mInsertionsCount;
			}
			// The id is recorded whether or not the post was inserted, so getPostList reflects
			// every post that was built.
			mPosts.add(post.getPostId());
			if (mParseLikes) {
				// Runs even when the post had no likes field, in which case an empty LikesModel is
				// stored.
				mDataService.setPostLikes(post.getPostId(), likes);
			}
		}
	}

	protected void postFillPost(BasicFacebookPost post) {
		// do nothing, should be overridden in subclasses.
	}

	/**
	 * The default never stops, so every post in the response is handled. Subclasses override this
	 * to end parsing at a known id.
	 */
	protected boolean shouldStopFetching(String postId) {
		return false;
	}

	/**
	 * Throws only when a message is present, and an error object without one is consumed silently.
	 * For example, code 190 with subcode 463 throws TokenExpiredException, while code 190 with
	 * subcode 0 throws FacebookAPIError(msg, 190, 0).
	 */
	private void parseError(JsonParser parser) throws Exception {
		JsonToken token;
		String name;
		String errorMsg = null;
		int errorCode = 0;
		int errorSubCode = 0;
		// Step onto the object, so each pass below starts at a field name and reads its value.
		expecting(parser.nextToken(), JsonToken.START_OBJECT);
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();

			if ("message".equals(name))
				errorMsg = parser.getText();
			else if ("type".equals(name))
				continue;
			else if ("code".equals(name))
				errorCode = parser.getIntValue();
			else if ("error_subcode".equals(name)) 
				errorSubCode = parser.getIntValue(); 
			else
				parser.skipChildren();
		}
		if (errorMsg != null) {
			if (errorCode == FB_ERROR_CODE_OAUTH && (errorSubCode == FB_ERROR_SUBCODE_EXPIRED || errorSubCode == FB_ERROR_SUBCODE_PASSWORD_CHANGED)) { 
				throw new TokenExpiredException(errorMsg);
			} else {
				throw new FacebookAPIError(errorMsg, errorCode, errorSubCode); 
			}
		}
	}

	/**
	 * parsePost has already stepped onto the value, so the current token must be START_OBJECT.
	 * Returns the application name, or null if it is absent.
	 */
	private String parseApplication(JsonParser parser) throws Exception {
		expecting(parser.getCurrentToken(), JsonToken.START_OBJECT);
		JsonToken token;
		String name;
		String appName = null;
		while (checkEndObject(token = parser.nextToken())) {
			name = parser.getCurrentName();
			if ("name".equals(name)) {
				appName = parser.nextTextValue();
			} else {
				parser.skipChildren();
			}
		}
		return appName;
	}

	/**
	 * Returns null when name is missing, so parseTagArray drops nameless entries. A tag may still
	 * carry a null id.
	 */
	private Tag parseTag(JsonParser parser) throws Exception {
		JsonToken token;
		String id = null;
		String name = null;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			String objName = parser.getCurrentName();
			if ("name".equals(objName)) {
				name = parser.getText();
			} else if ("id".equals(objName)) {
				id = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return name != null ? new Tag(id, name) : null;
	}

	private List<Tag> parseTagArray(JsonParser parser) throws Exception {
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
		JsonToken token;
		List<Tag> tagList = new ArrayList<Tag>();
		while (checkEndArray(token = parser.nextToken())) {
			Tag tag = parseTag(parser);
			if (tag != null) {
				tagList.add(tag);
			}
		}
		return tagList;
	}

	/**
	 * A JSON null yields null. Otherwise the tags come from the object's data array.
	 */
	private Tag[] parseTags(JsonParser parser) throws Exception {
		Tag[] result = null;
		if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
			return null;
		}
		JsonToken token;
		List<Tag> tagList = null;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			String objName = parser.getCurrentName();
			if ("data".equals(objName)) {
				tagList = parseTagArray(parser);
			} else {
				parser.skipChildren();
			}
		}
		result = tagList.toArray(new Tag[tagList.size()]);
		return result;
	}

	/**
	 * A JSON null yields null. The id comes from Long.parseLong, so a non-numeric id throws
	 * NumberFormatException and a missing id leaves 0.
	 */
	private FacebookPlace parsePlace(JsonParser parser) throws Exception {
		if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
			return null;
		}

		JsonToken token;
		long id = 0;
		String name = null;
		Picture pic = null;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			String objName = parser.getCurrentName();
			if ("name".equals(objName)) {
				name = parser.getText();
			} else if ("id".equals(objName)) {
				id = Long.parseLong(parser.getText());
			} else if ("picture".equals(objName)) {
				pic = parsePicture(parser);
			} else {
				parser.skipChildren();
			}
		}
		return new FacebookPlace(id, name, pic);
	}

	/**
	 * Only summary.total_count is used, and the count stays 0 when the summary is absent.
	 */
	protected int parseComments(JsonParser parser) throws Exception {
		int count = 0;

		JsonToken token;
		String name;

		while (checkEndObject(token = parser.nextToken())) {
			name = parser.getCurrentName();
			if ("summary".equals(name)) {
				count = parseCommentSummary(parser);
			} else {
				parser.skipChildren();
			}
		}

		return count;
	}

	private int parseCommentSummary(JsonParser parser) throws Exception {
		expecting(parser.nextToken(), JsonToken.START_OBJECT);
		JsonToken token;
		String name;
		int result = 0;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("total_count".equals(name)) {
				result = parser.getIntValue();
			} else {
				parser.skipChildren();
			}

		}
		return result;
	}

	private void parseCommentList(JsonParser parser, CommentsModel model) throws Exception {
		JsonToken token = parser.nextToken();
		if (token == JsonToken.VALUE_NULL) {
			return;
		}
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);

		while (checkEndArray(token = parser.nextToken())) {
			FacebookComment comment = parseComment(parser);
			if (comment != null) {
				model.addComment(comment);
			}
		}
	}

	protected FacebookComment parseComment(JsonParser parser) throws Exception {
		FacebookComment.Builder builder = new FacebookComment.Builder();

		JsonToken token;
		String name;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("id".equals(name)) {
				builder.id = parser.getText();
			} else if ("from".equals(name)) {
				builder.user = parseUser(parser, false);
			} else if ("message".equals(name)) {
				builder.message = parser.getText();
			} else if ("can_comment".equals(name)) {
				builder.canComment = parser.getBooleanValue();
			} else if ("created_time".equals(name)) {
				builder.createdTime = parser.getLongValue();
			} else if ("comment_count".equals(name)) {
				builder.commentCount = parser.getIntValue();
			} else if ("like_count".equals(name)) {
				builder.likeCount = parser.getIntValue();
			} else if ("user_likes".equals(name)) {
				builder.userLikes = parser.getBooleanValue();
			} else if ("attachment".equals(name)) {
				builder.imageUrl = parseCommentPicture(parser);
			} else {
				parser.skipChildren();
			}
		}

		return builder.build();
	}

	/**
	 * Called with the parser on the summary's START_OBJECT. Returns total_count, or 0 when it is
	 * absent.
	 */
	private int parseLikesSummary(JsonParser parser) throws Exception {
		JsonToken token;
		String name;
		int result = 0;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("total_count".equals(name)) {
				result = parser.getIntValue();
			} else {
				parser.skipChildren();
			}
		}
		return result;
	}

	private void parseLikeList(JsonParser parser, LikesModel likes) throws Exception {
		JsonToken token = parser.getCurrentToken();
		if (token == JsonToken.VALUE_NULL) {
			return;
		}
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);

		while (checkEndArray(token = parser.nextToken())) {
			FacebookUser user = parseUser(parser, false);
			if (user != null) {
				likes.addLiker(user);
			}
		}
	}

	/*
	 * { "summary": { "total_count": 8766 }, "data": [...]}
	 */
	private int parseLikes(JsonParser parser, LikesModel likes) throws Exception {

		// The total is returned even when mParseLikes is false. The liker list is read only when
		// the flag is set, so a null likes argument is never touched.
		int likeCount = 0;

		JsonToken token;
		String name;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("summary".equals(name)) {
				likeCount = parseLikesSummary(parser);
				// likes is null when the flag is off, so this guard protects the call.
				if (mParseLikes) {
					likes.setTotalLikesCount(likeCount);
				}
			}
			if ("data".equals(name) && mParseLikes) {
				parseLikeList(parser, likes);
			} else {
				parser.skipChildren();
			}
		}

		return likeCount;
	}

	protected FacebookUser parseUser(JsonParser parser) throws Exception {
		return parseUser(parser, true);
	}	
	
	/**
	 * A JSON null yields null with no database write. When toDataBase is true the user is written
	 * through updateUser and counted, while comment authors and likers pass false.
	 */
	protected FacebookUser parseUser(JsonParser parser, boolean toDataBase) throws Exception {
		FacebookUser user = null;

		if (parser.getCurrentToken() != JsonToken.VALUE_NULL) {
			String name = null;
			String imageUrl = null;
			long id = 0;
			Picture picture = null;

			JsonToken token;
			while (checkEndObject(token = parser.nextToken())) {
				token = parser.nextToken();
				String objName = parser.getCurrentName();
				if ("name".equals(objName)) {
					name = parser.getText();
				} else if ("picture".equals(objName)) {
					picture = parsePicture(parser);
				} else if ("id".equals(objName)) {
					id = Long.parseLong(parser.getText());
				} else {
					parser.skipChildren();
				}
			}
			// The image URL comes from the nested picture when there is one, and is otherwise
			// null.
			user = new FacebookUser(id, name, picture != null ? picture.getImageUrl() : imageUrl);
			if (toDataBase) {
				mDataService.updateUser(user);
				++mInsertionsCount;
			}
		}

		return user;
	}

	private Picture parseInnerPictureData(JsonParser parser) throws Exception {

		String imgUrl = null;
		// Silhouette defaults to true when the flag is absent. Without a url the whole picture is
		// null.
		boolean silhuette = true;

		JsonToken token;
		String name;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("url".equals(name)) {
				imgUrl = parser.getText();
			} else if ("is_silhouette".equals(name)) {
				silhuette = parser.getValueAsBoolean();
			} else {
				parser.skipChildren();
			}
		}

		return imgUrl != null ? new Picture(imgUrl, silhuette) : null;
	}

	private Picture parsePicture(JsonParser parser) throws Exception {
		JsonToken token;
		String name;

		Picture result = null;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("data".equals(name)) {
				result = parseInnerPictureData(parser);
			} else {
				parser.skipChildren();
			}
		}

		return result;
	}

	/**
	 * Follows attachment.media.image.src, but keeps the result only when type is photo. For
	 * example, type video with a src still returns null.
	 */
	private String parseCommentPicture(JsonParser parser) throws Exception {
		String src = null;
		String type = null;

		JsonToken token;
		String name;
		while (checkEndObject(token = parser.nextToken())) {
			token = parser.nextToken();
			name = parser.getCurrentName();
			if ("type".equals(name)) {
				type = parser.getText();
			} else if ("media".equals(name)) {
				src = parseMediaSrc(parser);
			} else {
				parser.skipChildren();
			}
		}

		if (!"photo".equals(type)) {
			src = null;
		}
		return src;
	}

	private String parseMediaSrc(JsonParser parser) throws Exception {
		String src = null;

		JsonToken parseMediaToken;
		String parseMediaName;
		while (checkEndObject(parseMediaToken = parser.nextToken())) {
			parseMediaToken = parser.nextToken();
			parseMediaName = parser.getCurrentName();
			if ("image".equals(parseMediaName)) {
				src = parseImageSrc(parser);
			} else {
				parser.skipChildren();
			}
		}
		return src;
	}

	private String parseImageSrc(JsonParser parser) throws Exception {
		String src = null;

		JsonToken parseImageToken;
		String parseImageFieldName;
		while (checkEndObject(parseImageToken = parser.nextToken())) {
			parseImageToken = parser.nextToken();
			parseImageFieldName = parser.getCurrentName();
			if ("src".equals(parseImageFieldName)) {
				src = parser.getText();
			} else {
				parser.skipChildren();
			}
		}
		return src;
	}

	/**
	 * Each element goes to parseDataObject with the parser on the element's START_OBJECT. The
	 * subclass must read up to that element's END_OBJECT so that the next step sees the next
	 * element or END_ARRAY.
	 */
	private void parseDataArray(JsonParser parser) throws Exception {
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
		while (checkEndArray(parser.nextToken())) {
			parseDataObject(parser);
		}
	}

	/**
	 * A null token (end of input) also counts as the end, so loops stop on truncated input instead
	 * of running forever.
	 */
	protected boolean checkEndObject(JsonToken token) {
		return token != null && token != JsonToken.END_OBJECT;
	}

	protected boolean checkEndArray(JsonToken token) {
		return token != null && token != JsonToken.END_ARRAY;
	}

	/**
	 * Throws a ParseException that names both the expected token and the actual token.
	 */
	protected void expecting(JsonToken t1, JsonToken t2) throws Exception {
		if (t1 != t2) throw new ParseException("Wrong Facebook Response. Expected " + t2 + ", but got " + t1);
	}

	public int getInsertionsCount() {
		return mInsertionsCount;
	}

	public List<String> getPostList() {
		return Collections.unmodifiableList(mPosts);
	}


	/**
	 * Set by each public handleResponse call from the bound service connection.
	 */
	protected IDataService mDataService;
	private boolean mInsertVisiblePosts = true;
	private CommandExecutor mCommandExecutor;
	/**
	 * Counts inserted posts plus users written by parseUser with toDataBase set.
	 */
	private int mInsertionsCount;
	private final List<String> mPosts = new ArrayList<String>();
	private boolean mParseLikes;
	
	@Override
	public void load(Bundle in) {
		// Bundle.getBoolean returns false for a missing key, which differs from the field's
		// default of true.
		mInsertVisiblePosts = in.getBoolean("FacebookResponseHandler.insertVisiblePosts");
	}

	@Override
	public void save(Bundle out) {
		out.putBoolean("FacebookResponseHandler.insertVisiblePosts", mInsertVisiblePosts);
	}
}
