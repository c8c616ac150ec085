/*
 * Holds one event read from a cursor row, each column falling back to a default ("" or 0) when
 * absent, and reaches its images through FacebookLib and a content provider. getPic loads the
 * event picture under a per-event key, and deleteImages removes the medium and big provider
 * entries for the same event id.
 */
package com.tellerix.android.facebook.lib;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.TextUtils;

import com.tellerix.android.facebook.util.CursorUtils;

import java.util.Date;

public class FacebookEvent
{
    private final Long mEventId;
    private final String mName;
    private final String mTagline;
    private final String mPicSmall;
    private final String mPic;
    private final String mPicBig;
    private final String mDescription;
    private final Long mCreator;
    private final String mLocation;
    private final String mPrivacy;
    private final Long mStartTime;
    private final Long mEndTime;
    private String mVenue;
    private FBEventRSVPStatus mRSVPStatus;

    /**
     * Placeholder event: every field is "" or 0 except the creator, which is 1, while venue and
     * RSVP status stay null.
     */
    public FacebookEvent()
    {
        mEventId = 0L;
        mName = "";
        mTagline = "";
        mPicSmall = "";
        mPic = "";
        mPicBig = "";
        mDescription="";
        mCreator = 1L;
        mLocation = "";
        mPrivacy = "";
        mStartTime = 0L;
        mEndTime = 0L;
    }

    /**
     * CursorUtils supplies each default; the RSVP code reaches FBEventRSVPStatus.fromCode as ""
     * when its column is missing.
     */
    public FacebookEvent(Cursor cursor)
    {
        mEventId = CursorUtils.getLongColumn(cursor, "eid", 0L);
        mName = CursorUtils.getStringColumn(cursor, "name", "");
        mTagline = CursorUtils.getStringColumn(cursor, "tagline", "");
        mPicSmall = CursorUtils.getStringColumn(cursor, "pic_small", "");
        mPic = CursorUtils.getStringColumn(cursor, "pic", "");
        mPicBig = CursorUtils.getStringColumn(cursor, "pic_big", "");
        mDescription = CursorUtils.getStringColumn(cursor, "description", "");
        mCreator = CursorUtils.getLongColumn(cursor, "creator", 0L);
        mLocation = CursorUtils.getStringColumn(cursor, "location", "");
        mPrivacy = CursorUtils.getStringColumn(cursor, "privacy", "");
        mStartTime = CursorUtils.getLongColumn(cursor, "start_time", 0L);
        mEndTime = CursorUtils.getLongColumn(cursor, "end_time", 0L);
        mVenue = CursorUtils.getStringColumn(cursor, "venue", "");
        mRSVPStatus = FBEventRSVPStatus.fromCode(CursorUtils.getStringColumn(cursor, "rsvp_status",""));
    }

    public String getPicBig()
    {
        return mPicBig;
    }

    public Long getCreator()
    {
        return mCreator;
    }

    public String getDescription()
    {
        return mDescription;
    }

    public Long getEndTime()
    {
        return mEndTime;
    }

    public Long getEventId()
    {
        return mEventId;
    }

    public String getLocation()
    {
        return mLocation;
    }

    public String getName()
    {
        return mName;
    }

    public String getPic()
    {
        return mPic;
    }

    public String getPrivacy()
    {
        return mPrivacy;
    }

    public String getPicSmall()
    {
        return mPicSmall;
    }

    public Long getStartTime()
    {
        return mStartTime;
    }

    public String getTagline()
    {
        return mTagline;
    }
    
    public String getVenue()
    {
        return mVenue;
    }

    public FBEventRSVPStatus getRSVPStatus()
    {
        return mRSVPStatus;
    }

    @Override
    public String toString()
    {
        // Start and end times are taken as seconds and scaled by 1000 for Date; a null RSVP status
        // prints as "null".
        return getEventId()+" "+getName()+" "+new java.util.Date(getStartTime()*1000).toGMTString()
               +"-"+new java.util.Date(getEndTime()*1000).toGMTString()+" "+getDescription()+" "+(getRSVPStatus() == null ? "null" : getRSVPStatus().name());
    }

    /**
     * Both branches share the "event/pic/medium/<eid>" key and differ only in source URL, so an
     * empty mPic loads mPicBig under that key.
     */
    public Bitmap getPic(FacebookLib aFacebookLib, ContentObserver aObserver)
    {
    	// prefer the medium picture, fall back to the big one
    	return ((!TextUtils.isEmpty(mPic)) ?
        		aFacebookLib.getBitmap("event/pic/medium/"+mEventId.toString(), mPic, aObserver) :
        		aFacebookLib.getBitmap("event/pic/medium/"+mEventId.toString(), mPicBig, aObserver));
    }
    
    public void deleteImages(Context aContext)
    {
    	Uri.Builder 	builder;
    	Uri 			pic;
    	Uri 			pic_big;
    	
    	builder = new Uri.Builder();
    	builder.scheme("content");
    	builder.authority("com.tellerix.android.facebook.provider");
    	builder.path("event/pic/medium/");
    	builder.appendPath(getEventId().toString());
    	
    	pic = builder.build();
    	// path() replaces the whole path, so the id appended for the medium URI does not carry
    	// into the big one.
    	builder.path("event/pic/big/");
    	builder.appendPath(getEventId().toString());
    	pic_big = builder.build();
    	
    	aContext.getContentResolver().delete(pic, null, null);
    	aContext.getContentResolver().delete(pic_big, null, null);
    }
}
