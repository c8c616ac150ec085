/*
 * Streams Instagram JSON through one Jackson JsonParser and turns media, comments, users and likes
 * into typed ContentValues rows appended to a caller's list. Because every method shares that
 * parser, each one assumes a token position on entry. Object readers expect the parser on the
 * value's START_OBJECT and array readers on START_ARRAY, while parseMeta, parseFeedData and
 * parsePagination first step past the field name themselves. Rows are appended before their
 * children are parsed, so a media row comes before its author, comment and like rows, and a
 * comment row comes before its author; the feed handler depends on this order.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.text.TextUtils;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.feedcommon.exceptions.ParseException;
import com.tellerix.feedcommon.exceptions.TokenExpiredException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class InstagramJsonParser {

	private final JsonParser parser;
	
	public InstagramJsonParser(JsonParser parser) {
		this.parser = parser;
	}
	
	/**
	 * Parses the "meta" object and throws if its code is not 200.
	 * OAuth error types are reported as an expired token.
	 * @throws Exception
	 */
	public void parseMeta() throws Exception {
        // The meta value must be an object; anything else throws ParseException.
        expecting(parser.nextToken(), JsonToken.START_OBJECT);
        // If meta has no "code", errorCode stays 0 and is treated as an error below.
        int errorCode = 0;
        String errorType = "";
        String errorDescription = "";
        // The first nextToken lands on a field name or on END_OBJECT, and the second lands on its
        // value, where Jackson still reports the field name. skipChildren passes over a nested
        // object or array, so the next iteration starts at the following field. The same two-step
        // loop is used throughout this class.
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            String fieldName = parser.getCurrentName();
            if ("code".equals(fieldName)) {
               errorCode = parser.getIntValue();
            } else if ("error_type".equals(fieldName)) {
                errorType = parser.getText();
            } else if ("error_message".equals(fieldName)) {
                errorDescription = parser.getText();
            } else {
                parser.skipChildren();
            }
        }
        
        if (errorCode != 200) {
            // Example: code 400, type OAuthAccessTokenException and message "x" give "Error
            // response 400. Type: OAuthAccessTokenException. Message: x", thrown as a
            // TokenExpiredException.
            String msg = "Error response " + errorCode + ". Type: " + errorType + ". Message: " + errorDescription;
            if ("OAuthException".equals(errorType) || "OAuthAccessTokenException".equals(errorType) ||"OAuthAccessTokenError".equals(errorType)) {
                throw new TokenExpiredException(msg);
            } else {
                throw new InstagramAPIError(msg);
            }
        }
        
	}

	public void parseFeedData(List<ContentValues> result) throws Exception {
        // Advances from the "data" field name to its value: an array yields one group of rows per
        // element, and a single object yields one group.
        switch (parser.nextToken()) {
        case START_ARRAY:
            parseDataArray(result);
            break;

        case START_OBJECT:
            parseDataObject(result);
            break;
            
        default:
            throw new ParseException("Wrong Instagram Response. Data is not an object or array");
        }
    }
	
	/**
	 * Parses one media object. The media row is added first, followed by
	 * the rows of its user, comments, comment authors and likes.
	 * @throws Exception
	 */
	public void parseDataObject(List<ContentValues> result) throws Exception {
	    // Added before its fields are read, so rows for nested users, comments and likes follow it
	    // in whatever order the fields arrive.
	    ContentValues mediaValues = InstagramContract.newTypedContentValues(InstagramContract.CONTENT_TYPE_MEDIA);
	    result.add(mediaValues);
         while (parser.nextToken() != JsonToken.END_OBJECT) {
             parser.nextToken();
             String fieldName = parser.getCurrentName();
             if ("type".equals(fieldName)) {
            	 mediaValues.put("type", parser.getText());
             } else if ("created_time".equals(fieldName)) {
                 mediaValues.put("created_time", parser.getText());
             } else if ("link".equals(fieldName)) {
                 mediaValues.put("link", parser.getText());
             } else if ("images".equals(fieldName)) {
                 // The current token here is START_OBJECT or VALUE_NULL, and these helpers handle
                 // both.
                 mediaValues.put("image_standard", parseDataImages());
             } else if ("caption".equals(fieldName)) {
                 mediaValues.put("caption_text", parseCaption());
             } else if ("id".equals(fieldName)) {
                 mediaValues.put("server_id", parser.getText());
             } else if ("location".equals(fieldName)) {
                 mediaValues.put("location", parseLocation());
             } else if ("user".equals(fieldName)) {
                 // The owner becomes a separate MEDIA_AUTHOR row; the feed handler fills in the
                 // media row's user_id later.
                 parseUser(result, InstagramContract.CONTENT_TYPE_MEDIA_AUTHOR);
             } else if ("comments".equals(fieldName)) {
                 parseComments(result, mediaValues);
             } else if ("likes".equals(fieldName)) {
                 parseLikes(result, mediaValues);
             } else if ("tags".equals(fieldName)) {
                 mediaValues.put("tags", parseTags());
             } else if ("user_has_liked".equals(fieldName)) {
            	 // Stored as a boolean, unlike the text fields above.
            	 mediaValues.put("self_liked", parser.getBooleanValue());
             } else if ("users_in_photo".equals(fieldName)) {
                 mediaValues.put("users_in_photo", parseUserTags());
             } else {
                 parser.skipChildren();
             }
        }
         
	}
	
	public String parseTags() throws Exception {
	  String result = null;
	  
	  // A null tags value gives null, an empty array gives an empty string, and ["a","b"] becomes
	  // "a,b".
	  if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
	    result = null;
	  } else {
	    List<String> tags = new ArrayList<String>();
	    // Checks the current token, so the caller must already be on START_ARRAY.
	    expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          tags.add(parser.getText());
        }
        result = TextUtils.join(",", tags);
	  }
	  
	  return result;
	}
	
	public String parseUserTags() throws Exception {
	  String result = null;
	  
	  if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
	    result = null;
	  } else {
	    List<String> tags = new ArrayList<String>();
	    // One ContentValues is cleared and reused for each item, because only its user_name is
	    // kept.
	    ContentValues values = new ContentValues();
	    expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
        while (parser.nextToken() != JsonToken.END_ARRAY) {
          values.clear();
          parseUserTagItem(values);
          // Example: tagged users "u1" and "u2" give "u1,u2".
          tags.add(values.getAsString("user_name"));
        }
        result = TextUtils.join(",", tags);
	  }
	  
	  return result;
	}
	
	/**
	 * Reads one users_in_photo element; only its "user" object is used and every other field is
	 * skipped.
	 */
	private void parseUserTagItem(ContentValues values) throws Exception {
	  while (parser.nextToken() != JsonToken.END_OBJECT) {
        parser.nextToken();
        String fieldName = parser.getCurrentName();
        if ("user".equals(fieldName)) {
            parseUser(values);
        } else {
            parser.skipChildren();
        }
      } 
	}
	
	/**
	 * Parses one comment object; its author row is added after the comment row.
	 * @param result
	 * @throws Exception 
	 */
	public void parseComment(List<ContentValues> result) throws Exception {
		ContentValues commentValues = InstagramContract.newTypedContentValues(InstagramContract.CONTENT_TYPE_COMMENT);
		result.add(commentValues);
		while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            String fieldName = parser.getCurrentName();
            if ("created_time".equals(fieldName)) {
            	commentValues.put("created_time", parser.getText());
            } else if ("text".equals(fieldName)) {
            	commentValues.put("text_", parser.getText());
            } else if ("id".equals(fieldName)) {
            	// The comment id is kept as text under _id.
            	commentValues.put("_id", parser.getText()); 
            } else if ("from".equals(fieldName)) {
            	// The author row goes right after this comment row, which lets the feed handler
            	// set the comment's user_id.
            	parseUser(result, InstagramContract.CONTENT_TYPE_COMMENT_AUTHOR);
            } else {
            	parser.skipChildren();
            }
        } 
	}
	
	
	/**
	 * Expects the parser already on START_ARRAY; each element must be a comment object.
	 */
	public void parseCommentArray(List<ContentValues> result) throws Exception {
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			parseComment(result);
		}
	}
	
	
	/**
	 * Entered on the START_OBJECT of "comments"; the count is copied into the media row as given.
	 */
	public void parseComments(List<ContentValues> result, ContentValues mediaContentValues) throws Exception {
		while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            String fieldName = parser.getCurrentName();
            if ("count".equals(fieldName)) {
            	mediaContentValues.put("comment_count", parser.getIntValue());
            } else if ("data".equals(fieldName)) {
            	parseCommentArray(result);
            } else {
            	parser.skipChildren();
            }
        }
	}
	
	/*
	 * Parses the "likes" object: its count goes into the media row,
	 * every liking user becomes a row of its own.
	 */
	public void parseLikes(List<ContentValues> result, ContentValues currentValues) throws Exception {
		while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            String fieldName = parser.getCurrentName();
            if ("count".equals(fieldName)) {
            	currentValues.put("like_count", parser.getIntValue());
            } else if ("data".equals(fieldName)) {
            	parseLikeArray(result);
            } else {
            	parser.skipChildren();
            }
        }
	}
	
	/**
	 * Each liking user becomes a LIKE_AUTHOR row, and the feed handler links none of them.
	 */
	public void parseLikeArray(List<ContentValues> result) throws Exception {
		expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
		while (parser.nextToken() != JsonToken.END_ARRAY) {
			parseUser(result, InstagramContract.CONTENT_TYPE_LIKE_AUTHOR);
		}
	}
	
	
	/**
	 * Parses a user object into a new row of the given type.
	 */
	public void parseUser(List<ContentValues> result, int contentValuesType) throws Exception {
	    // Each call adds exactly one row, and the row is in the list before its fields are filled.
	    ContentValues userValues = InstagramContract.newTypedContentValues(contentValuesType);
	    result.add(userValues);
	    parseUser(userValues);
	}
	
	/**
	 * Used for row parsing and for user tags; the user id is kept as text under _id.
	 */
	private void parseUser(ContentValues userValues) throws Exception  {
        while (parser.nextToken() != JsonToken.END_OBJECT) {
            parser.nextToken();
            String fieldName = parser.getCurrentName();
            if ("username".equals(fieldName)) {
        	    userValues.put("user_name", parser.getText());
            } else if ("profile_picture".equals(fieldName)) {
        	     userValues.put("profile_picture", parser.getText());
            } else if ("full_name".equals(fieldName)) {
                userValues.put("full_name", parser.getText());
            } else if ("id".equals(fieldName)) {
        	     userValues.put("_id", parser.getText());
            } else {
            	parser.skipChildren();
            }
        } 
	  
	}
	
	/**
	 * Returns the name of the location, or null if the location is null.
	 * @return
	 * @throws Exception
	 */
	public String parseLocation() throws Exception {
	    String result = null;
	    // An object with no "name" field also yields null.
	    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            result = null;
        } else {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                parser.nextToken();
                String fieldName = parser.getCurrentName();
                if ("name".equals(fieldName)) {
                    result = parser.getText();
                } else {
                    parser.skipChildren();
                }
            } 
        }
	    return result;
	}
	
	/**
	 * Returns the text of the caption, or null if the caption is null.
	 * @throws Exception
	 */
	public String parseCaption() throws Exception {
	    String result = null;
        // An object with no "text" field also yields null.
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            result = null;
        } else {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                parser.nextToken();
                String fieldName = parser.getCurrentName();
                if ("text".equals(fieldName)) {
                    result = parser.getText();
                } else {
                    parser.skipChildren();
                }
            } 
        }
        return result;
	}
	
	/**
	 * "images"
	images -> standard_resolution -> url
	 * @throws Exception
	 */
	public String parseDataImages() throws Exception {
	    // Example: {"thumbnail":{...},"standard_resolution":{"url":"u"}} returns "u", and other
	    // resolutions are skipped.
	    String result = null;
	    if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            result = null;
        } else {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                parser.nextToken();
                String fieldName = parser.getCurrentName();
                if ("standard_resolution".equals(fieldName)) {
                    result = parseImage();
                } else {
                    parser.skipChildren();
                }
            } 
        }
        return result;
	}
	
	public String parseImage() throws Exception {
        String result = null;
        // Reads one resolution object and returns its url, or null if the object is null or has no
        // url.
        if (parser.getCurrentToken() == JsonToken.VALUE_NULL) {
            result = null;
        } else {
            while (parser.nextToken() != JsonToken.END_OBJECT) {
                parser.nextToken();
                String fieldName = parser.getCurrentName();
                if ("url".equals(fieldName)) {
                    result = parser.getText();
                } else {
                    parser.skipChildren();
                }
            } 
        }
        return result;
    }
	
	/**
	"data": [
		{object},
		{object},...
	        ],
	 * @param result
	 * @throws Exception
	 */
	 public void parseDataArray(List<ContentValues> result) throws Exception {
		 // Each element must be a media object; parseDataObject reads up to that object's
		 // END_OBJECT, so the next nextToken gives the following element or END_ARRAY.
		 expecting(parser.getCurrentToken(), JsonToken.START_ARRAY);
	     while (parser.nextToken() != JsonToken.END_ARRAY) {
	            parseDataObject(result);
	     }
	        
	 }
	 
	 /**
	  * Entered on the "pagination" field name; the next token must be START_OBJECT.
	  */
	 public String parsePagination() throws Exception {
	     // Stays null when there is no next_url, which tells the feed handler there is no further
	     // page.
	     String nextPage = null;
	     expectNextToken(JsonToken.START_OBJECT);
	  while (parser.nextToken() != JsonToken.END_OBJECT) {
           parser.nextToken();
           String fieldName = parser.getCurrentName();
           if ("next_url".equals(fieldName)) {
	               nextPage = parser.getText();
               } else if ("next_max_id".equals(fieldName)) {
                 // The next_max_id value is read and not kept.
                 parser.getText();
               } else {
                   parser.skipChildren();
           }
       }
	     
	  return nextPage;
	}

	/**
	 * Throws feedcommon's ParseException. expectCurrentToken and expectNextToken throw
	 * JsonParseException with the token location, which InstagramResponseHandler turns into a
	 * ParseException.
	 */
	public void expecting(JsonToken actual, JsonToken expectation) throws ParseException {
		if (actual != expectation) {
            throw new ParseException("Wrong Instagram Response. Expected " + expectation + ", but got " + actual);
        }
	}
	
    public void expectCurrentToken(JsonToken expectation) throws JsonParseException {
        if (parser.getCurrentToken() != expectation) {
            throwUnexpectedToken(expectation);
        }
    }
    
    /**
     * Consumes a token even when the answer is false, so callers carry on from the token just
     * read.
     */
    public boolean isNextToken(JsonToken expectation) throws JsonParseException, IOException {
        return parser.nextToken() == expectation;
    }
    
	public void expectNextToken(JsonToken expectation) throws JsonParseException, IOException {
		if (parser.nextToken() != expectation) {
            throwUnexpectedToken(expectation);
        }
	}

    private void throwUnexpectedToken(JsonToken expectation) throws JsonParseException {
        throw new JsonParseException("Wrong Instagram Response. Expected " + expectation + ", but got " + parser.getCurrentToken(), parser.getTokenLocation());
    }

    /**
     * Lets response handlers skip values without reaching the JsonParser.
     */
    public void skipChildren() throws JsonParseException, IOException {
        parser.skipChildren();
    }

    public String getCurrentName() throws JsonParseException, IOException {
       return parser.getCurrentName();
    }
    
}
