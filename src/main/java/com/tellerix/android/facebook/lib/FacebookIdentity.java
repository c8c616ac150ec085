/*
 * Represents a user or page identity, filled from explicit values or from whichever name and
 * picture columns a cursor row has. The display helpers build names from first and last name
 * through StringUtil and fall back to the single name field when both are empty. makeJSON writes
 * the fields under the same keys the cursor constructor reads.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;
import android.text.TextUtils;

import com.tellerix.android.util.StringUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class FacebookIdentity
{
    private static final String TAG = FacebookIdentity.class.getSimpleName();
    private long mUid;
    private String mName;
    private String mFirstName;
    private String mMiddleName;
    private String mLastName;
    private String mAvatarUrl;

    public FacebookIdentity(long aUid, String aName, String aFirstName, String aMiddleName, String aLastName, String aAvatarUrl)
    {
        mUid = aUid;
        mName = aName;
        mFirstName = aFirstName;
        mMiddleName = aMiddleName;
        mLastName = aLastName;
        mAvatarUrl = aAvatarUrl;
    }
    
    /**
     * A null cursor, or any missing column, leaves that field at 0 or null.
     */
    public FacebookIdentity(Cursor aUsersCursor)
    {
        if (aUsersCursor != null)
        {
            //uid == account ID, page_id == page ID
            int columnIndex = aUsersCursor.getColumnIndex("uid");
            // The second lookup runs only when "uid" is absent, so a row with both uses "uid" and
            // a row with only "page_id" uses that.
            if (columnIndex != -1 || ( columnIndex = aUsersCursor.getColumnIndex("page_id")) != -1)
            {
                mUid = aUsersCursor.getLong(columnIndex);
            }
            columnIndex = aUsersCursor.getColumnIndex("name");
            if (columnIndex != -1)
            {
                mName = aUsersCursor.getString(columnIndex);
            }
            columnIndex = aUsersCursor.getColumnIndex("first_name");
            if (columnIndex != -1)
            {
                mFirstName = aUsersCursor.getString(columnIndex);
            }
        columnIndex = aUsersCursor.getColumnIndex("middle_name");
        if (columnIndex != -1)
        {
            mMiddleName = aUsersCursor.getString(columnIndex);
        }
            columnIndex = aUsersCursor.getColumnIndex("last_name");
            if (columnIndex != -1)
            {
                mLastName = aUsersCursor.getString(columnIndex);
            }
            columnIndex = aUsersCursor.getColumnIndex("pic_square");
            if (columnIndex != -1)
            {
                mAvatarUrl = aUsersCursor.getString(columnIndex);
            }
        }
    }

    public long getUid()
    {
        return mUid;
    }

    public void setUid(long aUid)
    {
        mUid = aUid;
    }

    public String getFullName()
    {
        // With first and last name both empty, returns mName; if either is non-empty, StringUtil
        // builds the name even when the other is null.
        return (TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName) ? mName : StringUtil.getFullName(mFirstName, mLastName));
    }

    public String getAbbreviatedName()
    {
        // Uses the same empty test as getFullName; the middle name is not checked, so a middle
        // name alone still falls back to mName.
        return (TextUtils.isEmpty(mFirstName) && TextUtils.isEmpty(mLastName) ? mName : StringUtil.getAbbreviatedName(mFirstName, mMiddleName, mLastName));
    }

    public String getName()
    {
        return mName;
    }

    public String getFirstName()
    {
        return mFirstName;
    }

    public String getMiddleName()
    {
        return mMiddleName;
    }

    public String getLastName()
    {
        return mLastName;
    }

    public void setName(String aName)
    {
        mName = aName;
    }

    public String getAvatarUrl()
    {
        return mAvatarUrl;
    }

    public void setAvatarUrl(String aAvatarUrl)
    {
        mAvatarUrl = aAvatarUrl;
    }
        
    /**
     * Keys mirror the cursor column names, with the uid boxed as a Long.
     */
    public JSONObject makeJSON()
    {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("uid", Long.valueOf(mUid));
        m.put("name", mName);
        m.put("first_name", mFirstName);
        m.put("middle_name", mMiddleName);
        m.put("last_name", mLastName);
        m.put("pic_square", mAvatarUrl);
        return new JSONObject(m);
    }
}
