package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.util.CursorList;

/**
 * Cursor-backed list of social objects.
 * Don't forget to close the cursor when done!
 */
public class SocialObjects extends CursorList<SocialObject>
{

    public SocialObjects(Cursor usersCursor)
    {
        super(usersCursor);
    }

    @Override
    protected SocialObject createElement(Cursor cursor)
    {
        // GetSocialType always returns CONTACT, so every row becomes a SocialContact. Any other
        // type would give a null element.
        SocialObject.SocialType socialType = SocialObject.GetSocialType(cursor);
        SocialObject socObject = null;
        switch (socialType)
        {
            case CONTACT:
                socObject = new SocialContact(cursor);
                break;

            default:
                // other social types are not created here
                break;
        }
        return socObject;
    }
}
