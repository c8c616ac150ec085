/*
 * Turns a JSON comment list, or any cursor, into FacebookComment objects and back into JSON. A
 * cursor built from the "data" array of a JSON string feeds the inherited CursorList, which builds
 * one element per row through createElement. Each FacebookComment reads whichever known columns
 * its row has: newer names first, then older ones, so the older ones win. mFBComments is a
 * separate list that the Cursor constructor fills and addFBComment extends, and makeJSON writes it
 * out as {"data": [...]} under the older key names.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;
import android.util.Log;

import com.tellerix.android.facebook.util.JSONCursor;
import com.tellerix.android.util.CursorList;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookComments extends CursorList<FacebookComments.FacebookComment>
{
    /**
     * Kept apart from the inherited elements; only comments placed here by the Cursor constructor
     * or addFBComment are returned by getmFBComments and written by makeJSON.
     */
    private List<FacebookComment> mFBComments = new LinkedList<FacebookComment>();

    private static final String TAG = "FacebookComments";

    protected static String GRAPH_BASE_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/";

    /**
     * Copies each inherited element into mFBComments once, so later addFBComment calls extend the
     * cursor's comments and makeJSON writes both.
     */
    public FacebookComments(Cursor cursor)
    {
        super(cursor);
        Iterator<FacebookComment> ite = this.iterator();
    	while (ite.hasNext())
    	{
    		FacebookComment	comment = ite.next();
    		mFBComments.add(comment);
    	}
    }

    /**
     * mFBComments stays empty with this constructor; only the Cursor constructor copies elements
     * into it.
     */
    public FacebookComments(String comments)
    {
        super(FacebookComments.<FacebookComment> createCursorFromJSONStringOld(comments));
    }

    /**
     * FacebookComment is an inner class, so each element built here is bound to this
     * FacebookComments instance.
     */
    @Override
    protected FacebookComment createElement(Cursor cursor)
    {
        return new FacebookComment(cursor);
    }

    /**
     * Returns null for a null or "{}" input and also when parsing fails, so a null result alone
     * does not tell the two apart. For {"data":[{"id":"1"}]} it yields a JSONCursor over a
     * one-element array.
     */
    public static Cursor createCursorFromJSONStringOld(String jsonString)
    {
        Cursor cursor = null;

        try
        {
            if (jsonString != null && !jsonString.equals("{}"))
            {
                JSONObject commentsObject = new JSONObject(jsonString);
                // A missing "data" key or text that is not an array throws JSONException, which is
                // logged below and leaves the cursor null.
                JSONArray commentsArray = new JSONArray(commentsObject.getString("data"));
                cursor = new JSONCursor(commentsArray);
            }
        }
        catch (JSONException jpe)
        {
            Log.e(TAG,"JSon parsing failed: " + jpe);
        }
        return cursor;
    }


    public List<FacebookComment> getmFBComments()
    {
        return mFBComments;
    }


    /**
     * The new comment gets the current time, zero likes and no user_likes value, and goes only
     * into mFBComments.
     */
    public void addFBComment(String commentId, String fromId, String fromName, String message)
    {
        FacebookComment comment = new FacebookComment(commentId, fromId, fromName, message);
        mFBComments.add(comment);
    }

    /**
     * Keys match those addDeprecatedFields reads ("message", "created_time_long", "from"), so this
     * output can be parsed back into comments.
     */
    public JSONObject makeJSON() throws JSONException
    {
        JSONObject comments = new JSONObject();

        JSONArray commentsArray = new JSONArray();

        for(FacebookComment comment : mFBComments)
        {
            commentsArray.put(comment.makeJSON());
        }

        comments.put("data", commentsArray);
        return comments;
    }



    public class FacebookComment
    {
        
        private String mId;
        
        private String mFromId;
        
        private String mMessage;

        private long mCreatedTime;
        
        private int mLikes;

        private String mUserLikes;

        private FBFrom mFrom;
        
        /**
         * A null cursor yields an empty comment; otherwise newer columns are read here and
         * addDeprecatedFields then overwrites "text" and "time" with "message" and the
         * created-time columns when those exist.
         */
        public FacebookComment(Cursor cursor)
        {
        	if (cursor != null) {
                int columnIndex = cursor.getColumnIndex("id");
                if (columnIndex != -1)
                {
                    mId = cursor.getString(columnIndex);
                }
                
                // new API
                columnIndex = cursor.getColumnIndex("text");
                if (columnIndex != -1)
                {
                    mMessage = cursor.getString(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("time");
                if (columnIndex != -1)
                {
                    // "time" is in seconds; 1300000000 becomes 1300000000000 ms.
                    mCreatedTime = cursor.getLong(columnIndex) * 1000;
                }
                columnIndex = cursor.getColumnIndex("likes");
                if (columnIndex != -1)
                {
                    mLikes = cursor.getInt(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("user_likes");
                if (columnIndex != -1)
                {
                    mUserLikes = cursor.getString(columnIndex);
                }
                columnIndex = cursor.getColumnIndex("fromid");
                if (columnIndex != -1)
                {
                    mFromId = cursor.getString(columnIndex);
                }
                
                addDeprecatedFields(cursor);
            }
        }

        private void addDeprecatedFields(Cursor cursor) {
            int columnIndex = cursor.getColumnIndex("message");
            if (columnIndex != -1)
            {
                mMessage = cursor.getString(columnIndex);
            }
            columnIndex = cursor.getColumnIndex("created_time");
            if (columnIndex != -1)
            {
                String time = cursor.getString(columnIndex);
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss+SSSS");
                    Date javaTime = formatter.parse(time);
                    // getTimezoneOffset is UTC minus local in minutes, e.g. -60 in UTC+1, giving
                    // -3600000 ms; subtracting it moves 09:00Z back to 10:00Z, so the wall-clock
                    // text is taken as UTC. A ParseException keeps any earlier time.
                    int offset = javaTime.getTimezoneOffset() * 60000;
                    mCreatedTime =  javaTime.getTime() - offset;
                } catch (ParseException e) {
                    // do nothing
                }
            }

            // this will trump the created_time because it
            // includes the millisecond field.  if the new
            // field isn't available, the old field will be used
            columnIndex = cursor.getColumnIndex("created_time_long");
            if (columnIndex != -1) {
                mCreatedTime = cursor.getLong(columnIndex);
            }

            String from = null;
            //check if we have a from column
            columnIndex = cursor.getColumnIndex("from");
            if (columnIndex != -1)
            {
                try
                {
                    // Needs a JSON object with both "id" and "name"; otherwise the exception is
                    // printed and mFrom stays null.
                    from = cursor.getString(columnIndex);
                    JSONObject fbFrom = new JSONObject(from);
                    mFrom = new FBFrom(fbFrom.getString("id"), fbFrom.getString("name"));
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }
        }
        
        /**
         * The sender id goes only into mFrom, so getFromId returns null for comments built here.
         */
        public FacebookComment(String id, String fromId, String fromName, String message)
        {
            mId = id;
            mFrom = new FBFrom(fromId, fromName);
            mMessage = message;
            mCreatedTime = System.currentTimeMillis();
            mLikes = 0;
            mUserLikes = null;
        }
        
        /**
         * Every key is required: a missing one throws JSONException, and non-numeric "time" or
         * "likes" throws NumberFormatException; the sender name comes from "username".
         */
        public FacebookComment(JSONObject data) throws JSONException
        {
            mId = data.getString("id");
            mFrom = new FBFrom(data.getString("fromid"), data.getString("username"));
            mMessage = data.getString("text");
            mCreatedTime = Long.parseLong(data.getString("time")) * 1000;
            mLikes = Integer.parseInt(data.getString("likes"));
            mUserLikes = data.getString("user_likes");
        }
        
        

        public String getId()
        {
            return mId;
        }
        
        public String getFromId()
        {
            return mFromId;
        }


        public String getMessage()
        {
            return mMessage;
        }

        public long getCreatedTime()
        {
            return mCreatedTime;
        }

        public int getLikes()
        {
            return mLikes;
        }

        public String getUserLikes()
        {
            return mUserLikes;
        }

        public FBFrom getFrom()
        {
            return mFrom;
        }
        
        public void setUserLikes(String value)
        {
            mUserLikes = value;
        }
        
        public void setLikes(int numLikes)
        {
            mLikes = numLikes;
        }

        /**
         * JSONObject.put with a null value drops that key, so a null id, message or user_likes is
         * omitted; likes and time are always written.
         */
        protected JSONObject makeJSON() throws JSONException
        {
            JSONObject comment = new JSONObject();

            comment.put("id", mId);
            comment.put("message", mMessage);
            comment.put("created_time_long", mCreatedTime);
            comment.put("likes", mLikes);
            comment.put("user_likes", mUserLikes);

            // Written only when mFrom is set. A comment read from a cursor without a parseable
            // "from" column has none.
            if (mFrom != null)
            {
                comment.put("from", mFrom.makeJSON());
            }
            return comment;
        }

    }

    public class FBFrom
    {
        private String mName;
        
        private String mId;
        
        /**
         * A null object leaves both fields null. Since "name" is read before "id", a missing "id"
         * leaves the name set and the id null; errors are only logged.
         */
        public FBFrom(JSONObject jp)
        {
            if (jp != null)
            {
                try
                {
                    parseJSON(jp);
                }
                catch (JSONException jsone)
                {
                    Log.e(TAG,"Error parsing comment data", jsone);
                    jsone.printStackTrace();
                }
                catch (IOException ioe)
                {
                    Log.e(TAG,"IO Exception getting comment data",ioe);
                    ioe.printStackTrace();
                }
            }
        }
        
        public FBFrom(String id, String name)
        {
            mId = id;
            mName = name;
        }
        public String getName()
        {
            return mName;
        }
        public String getId()
        {
            return mId;
        }
        
        private void parseJSON(JSONObject jp) throws JSONException, IOException
        {
            mName = jp.getString("name");
            mId = jp.getString("id");
        }
        
        protected JSONObject makeJSON() throws JSONException
        {
            JSONObject from = new JSONObject();

            from.put("name", mName);
            from.put("id", mId);

            return from;
        }
    }
}
