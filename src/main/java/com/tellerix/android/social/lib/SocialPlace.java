/*
 * Builds a place from the current cursor row, filling name, id, network, address, coordinates, map
 * URL and the default PIC picture URL. Each CursorUtils read passes its fallback value: an empty
 * string for text and BADLONGLAT for coordinates.
 */
package com.tellerix.android.social.lib;

import android.database.Cursor;

import com.tellerix.android.facebook.util.CursorUtils;

/**
 * A place from a social network, read from a cursor row.
 */
public class SocialPlace extends SocialObject
{
    private static final String TAG = SocialPlace.class.getSimpleName();
    /**
     * 360 lies outside both the latitude range of ±90 and the longitude range of ±180, so it marks
     * an unknown coordinate; compare against it before using getLatitude or getLongitude.
     */
    public static final double BADLONGLAT = 360.0d;

    @Override
    public SocialType getSocialType()
    {
        return SocialType.PLACE;
    }

    private String mNetwork;
    private String mAddress;
    private double mLatitude;
    private double mLongitude;
    private String mMapUrl;

    public SocialPlace(Cursor cursor)
    {
        // The Cursor constructor of SocialObject sets nothing, so every field is filled here.
        super(cursor);
        mName = CursorUtils.getStringColumn(cursor, "name", "");
        mSocialID = CursorUtils.getStringColumn(cursor, "place_id", "");
        mNetwork = CursorUtils.getStringColumn(cursor, "network", "");

        mAddress = CursorUtils.getStringColumn(cursor, "loc_address", "");
        mLatitude = CursorUtils.getDoubleColumn(cursor, "loc_lat", BADLONGLAT);
        mLongitude = CursorUtils.getDoubleColumn(cursor, "loc_lng", BADLONGLAT);
        // The photo URL is read straight from the cursor without a fallback and, with a null type,
        // is stored as the PIC picture.
        setPictureUrl(cursor.getString(cursor.getColumnIndex("photo_url")), null);
        mMapUrl = CursorUtils.getStringColumn(cursor, "map_url", "");

        // No bitmap is cached at construction; setBitmap supplies it later.
        mPictureBitmap = null;

    }

    @Override
    public String getName()
    {
        return mName;
    }

    public String getNetwork()
    {
        return mNetwork;
    }

    public String getAddress()
    {
        return mAddress;
    }

    public double getLatitude()
    {
        return mLatitude;
    }

    public double getLongitude()
    {
        return mLongitude;
    }

    public String getMapUrl()
    {
        return mMapUrl;
    }

    @Override
    public String toString()
    {
        return "SocialPlace: Name = " + mName +
               ", Place ID = " + mSocialID +
               ", network = " + mNetwork +
               ", picUrl = " + getPictureUrl(null) +
               ", mapUrl = " + mMapUrl;
    }
}
