package com.tellerix.android.social.lib;

import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.HashMap;

/**
 * Base class for objects coming from a social network (contacts, places, check-ins).
 */
public abstract class SocialObject
{
    private static final String TAG = SocialObject.class.getSimpleName();
    /** Type of object "Social Object" for a Contact */
    public final static String CONTACT = "contact";
    /** Type of object "Social Object" for a Place */
    public final static String PLACE = "place";
    /** Type of object "Social Object" for a Check-in */
    public final static String CHECKIN = "checkin";

    public enum SocialType
    {
        CONTACT, PLACE, CHECKIN
    }

    public enum PictureType
    {
        PIC, PIC_SMALL, PIC_BIG, PIC_SQUARE
    }

    /* ID from Social Network */
    protected String mSocialID;
    /* The Name of this Social contact */
    protected String mName;
    /* Picture URLs for this Social Contact, keyed by picture type */
    protected HashMap<String, String> mPictures = new HashMap<String, String>(PictureType.values().length);
    /* cached picture bitmap */
    protected Bitmap mPictureBitmap = null;
    /* File uuid if picture is already downloaded */
    protected String mPictureDldUuid;

    /**
     * Copies only the ID. The name, pictures, bitmap and file uuid keep their defaults.
     */
    public SocialObject(SocialObject srcSocObject) {
        mSocialID = srcSocObject.mSocialID;
    }

    public SocialObject(String socialID)
    {
        mSocialID = socialID;
    }

    /**
     * Reads nothing from the cursor; subclasses fill the fields themselves.
     */
    public SocialObject(Cursor cursor) {

    }

    public abstract SocialType getSocialType();

    public static SocialType GetSocialType(Cursor cursor){
        // Always CONTACT, whatever the cursor holds.
        return SocialType.CONTACT;
    }

    public String getSocialId()
    {
        return mSocialID;
    }

    public void setSocialId(String socialID) {mSocialID = socialID; }

    public String getName()
    {
        return mName;
    }

    /**
     * Returns the name just stored.
     */
    public String setName(String name)
    {
        mName = name;
        return mName;
    }

    /* Get picture for a specific Picture Type. Defaults to Normal PIC if specific type not found. */
    public String getPictureUrl(PictureType type)
    {
        String picUrl = null;
        if (type != null){
            // Keys are enum names, such as "PIC_SMALL".
            picUrl = mPictures.get(type.toString());
        }
        if (picUrl == null){
            // Falls back to PIC, which may also be missing, so the result can still be null.
            picUrl = mPictures.get(PictureType.PIC.toString());
        }
        return picUrl;
    }

    /* Set Picture url for the specific type. Defaults to Normal PIC if no type specified */
    public void setPictureUrl(String picUrl, PictureType type)
    {
        if (type == null){
            type = PictureType.PIC;
        }
        mPictures.put(type.toString(), picUrl);
    }

    /* Get the bitmap of the photo */
    public Bitmap getBitmap() { return mPictureBitmap; }

    /* Set the bitmap of the Photo - Cache */
    public void setBitmap(Bitmap bitmap)
    {
        // A null bitmap is ignored, so the cached bitmap cannot be cleared through this method.
        if (bitmap != null){
            mPictureBitmap = bitmap;
        }
    }

    // The file Uuid where the photo is found, if already downloaded
    public String getDldUuid() {
        return mPictureDldUuid;
    }

    /* Set the file uuid of where this photo is located, in case it's already downloaded. */
    public void setDldUuid(String photoFileUUID) {
        mPictureDldUuid = photoFileUUID;
    }

    /* Returns true if the 2 SocialObjects are Equal */
    public static boolean IsEqual(SocialObject soc1, SocialObject soc2)
    {
        // Checks both directions because subclasses may override isEqual. Neither argument may be
        // null.
        return soc1.isEqual(soc2) && soc2.isEqual(soc1);
    }

    protected boolean isEqual(SocialObject newSocial)
    {
        // Compares IDs only, and mSocialID must not be null.
        return (mSocialID.equals(newSocial.mSocialID));
    }

    @Override
    public String toString()
    {
        return "Social Object ID: " + mSocialID + " Name: " + mName;
    }
}
