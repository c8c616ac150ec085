/*
 * Reads the response to posting a comment and keeps the comment's row, without its type marker,
 * for the caller through getComment.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.feedcommon.exceptions.ParseException;

import java.util.ArrayList;
import java.util.List;

public class InstagramPostCommentResponseHandler extends InstagramResponseHandler {

    private ContentValues mComment;

    @Override
    protected void handleRootObject(Context ctx, InstagramJsonParser parser, String objectName) throws Exception {
        // Only a "data" field holding an object is accepted; any other root field besides meta, or
        // a data value that is not an object, ends in the ParseException below.
        if ("data".equals(objectName) && parser.isNextToken(JsonToken.START_OBJECT)) {
            List<ContentValues> result = new ArrayList<ContentValues>();
            parser.parseComment(result);
            if (result.size() == 1) {
                // The row is written as it is, so the parser's type marker comes off.
                mComment = InstagramContract.getUntypedContentValues(result.get(0), null);
                return;
            }
        }
        
        throw new ParseException("Can't get posted comment's data from response");
    }
    
    /**
     * Null until a data object has been parsed into exactly one row.
     */
    public ContentValues getComment() {
        return mComment;
    }
}
