/*
 * Parses a user response into a single USER row, records its id and bulk-inserts the row.
 * handleResponse resets the list, parses and then stores, so handleRootObject only works inside
 * that call.
 */
package com.tellerix.android.instagram.rest;

import android.content.ContentValues;
import android.content.Context;

import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.android.instagram.provider.InstagramContract;
import com.tellerix.feedcommon.exceptions.DBStoreException;
import com.tellerix.feedcommon.exceptions.ParseException;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class InstagramUserResponseHandler extends InstagramResponseHandler {
    
    private List<ContentValues> mResult;
    private long mUserId;
    
    @Override
    public void handleResponse(Context ctx, InputStream stream) throws Exception {
        mResult = new ArrayList<ContentValues>();
        super.handleResponse(ctx, stream);
        storeResult(ctx);
    }
    
    @Override
    protected void handleRootObject(Context ctx, InstagramJsonParser parser, String objectName) throws Exception {
        // Accepts only a "data" object; the size check also fails if data appears twice, because a
        // second user row is added.
        if ("data".equals(objectName) && parser.isNextToken(JsonToken.START_OBJECT)) {
            parser.parseUser(mResult, InstagramContract.CONTENT_TYPE_USER);
            if (mResult.size() == 1) {
                // The id arrives as text and getAsLong converts it, so "1234" becomes 1234.
                mUserId =  mResult.get(0).getAsLong("_id");
                return;
            }
        }
        
        throw new ParseException("Can't get user id from response");
    }
    
    private void storeResult(Context ctx) throws DBStoreException {
        // Nothing is inserted when no row was parsed; failures from the provider are wrapped in a
        // DBStoreException.
        if (!mResult.isEmpty()) {
            try {
              mInsertionsCount = ctx.getContentResolver().bulkInsert(InstagramContract.CONTENT_URI, mResult.toArray(new ContentValues[mResult.size()]));
            } catch (Exception e) {
                throw new DBStoreException(e);
            }
        }
    }

    public long getUserId() {
        return mUserId;
    }
    
    public int getInsertionsCount() {
        return mInsertionsCount;
    }
    
    private int mInsertionsCount;
}
