/*
 * Builds a place record from one database cursor row, copying each known column only when the
 * cursor actually has it, so absent columns leave text fields null and numbers at zero. After
 * construction every field can be read or replaced through plain getters and setters, with no
 * checks. Places order by name, and their text form is the lowercased name.
 */
package com.tellerix.android.facebook.lib;

import android.database.Cursor;

public class FacebookPlace implements Comparable<FacebookPlace> {
    /**
     * Column names looked up in the cursor, one per field; renaming a column here means the
     * matching field silently stays unset.
     */
    private static final String NAME = "name";
    private static final String CATEGORY = "category";

    private static final String STREET = "street";
    private static final String ZIP = "zip";
    private static final String CITY = "city";
    private static final String STATE = "state";
    private static final String COUNTRY = "country";

    private static final String LATITUDE = "latitude";
    private static final String LONGITUDE = "longitude";

    private static final String ID = "id";

    private String mName;
    private String mCategory;

    // location stuff
    private String mStreet;
    private String mZip;
    private String mCity;
    private String mState;
    private String mCountry;
    /**
     * Coordinates default to 0.0 when the cursor has no latitude or longitude column, which can't
     * be told apart from a real zero.
     */
    private double mLat;
    private double mLng;
    private long mId;

    /**
     * Reads the row the cursor currently points at and never moves the cursor, so the caller must
     * position it first.
     */
    public FacebookPlace(Cursor cursor) {
        int columnIndex;

        columnIndex = cursor.getColumnIndex(NAME);
        // getColumnIndex returns -1 for a column the cursor lacks; the check lets partial
        // projections work without throwing.
        if (columnIndex != -1) {
            mName = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(CATEGORY);
        if (columnIndex != -1) {
            mCategory = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(STREET);
        if (columnIndex != -1) {
            mStreet = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(CITY);
        if (columnIndex != -1) {
            mCity = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(STATE);
        if (columnIndex != -1) {
            mState = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(COUNTRY);
        if (columnIndex != -1) {
            mCountry = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(ZIP);
        if (columnIndex != -1) {
            mZip = cursor.getString(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(LATITUDE);
        if (columnIndex != -1) {
            mLat = cursor.getDouble(columnIndex);
        }

        columnIndex = cursor.getColumnIndex(LONGITUDE);
        if (columnIndex != -1) {
            mLng = cursor.getDouble(columnIndex);
        }

        // The id column is optional too, so mId stays 0 when the projection leaves it out.
        columnIndex = cursor.getColumnIndex(ID);
        if (columnIndex != -1) {
            mId = cursor.getLong(columnIndex);
        }
    }

    /**
     * Accessor names carry the field prefix here only, unlike the other pairs.
     */
    public void setMId(long mId) {
        this.mId = mId;
    }
    public long getMId() {
        return mId;
    }

    public void setName(String mName) {
        this.mName = mName;
    }
    public String getName() {
        return mName;
    }

    public void setCategory(String mCategory) {
        this.mCategory = mCategory;
    }
    public String getCategory() {
        return mCategory;
    }

    public void setStreet(String street) {
        this.mStreet = street;
    }
    public String getStreet() {
        return mStreet;
    }

    public void setCity(String city) {
        this.mCity = city;
    }
    public String getCity() {
        return mCity;
    }

    public void setState(String state) {
        this.mState = state;
    }
    public String getState() {
        return mState;
    }

    public void setCountry(String country) {
        this.mCountry = country;
    }
    public String getCountry() {
        return mCountry;
    }

    public void setZip(String zip) {
        this.mZip = zip;
    }
    public String getZip() {
        return mZip;
    }

    public void setLat(double lat) {
        this.mLat = lat;
    }
    public double getLat() {
        return mLat;
    }

    public void setLng(double lng) {
        this.mLng = lng;
    }
    public double getLng() {
        return mLng;
    }

    @Override
    public int compareTo(FacebookPlace another) {
        // Requires a non-null name on both places; the order is case-sensitive by UTF-16 code
        // unit, so "Zoo" sorts before "apple" because 'Z' (90) is less than 'a' (97).
        return mName.compareTo(another.mName);
    }

    @Override
    public String toString() {
        // Lowercases with the default locale, so "Cafe Roma" becomes "cafe roma"; like compareTo
        // it needs a non-null name.
        return mName.toLowerCase();
    }
}
