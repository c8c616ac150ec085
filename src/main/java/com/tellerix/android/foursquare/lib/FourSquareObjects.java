/*
 * Turns each row of a nearby-data cursor into the FourSquareObject subclass that
 * FourSquareObject.GetNearbyType reads from that row, with CursorList supplying the cursor
 * handling.
 */
package com.tellerix.android.foursquare.lib;

import android.database.Cursor;

import com.tellerix.android.foursquare.lib.nearby.FourSquareObject;
import com.tellerix.android.foursquare.lib.nearby.FourSquareSpecial;
import com.tellerix.android.foursquare.lib.nearby.FourSquareUser;
import com.tellerix.android.foursquare.lib.nearby.FourSquareVenue;
import com.tellerix.android.foursquare.lib.nearby.FourSquareVenueHerenow;
import com.tellerix.android.util.CursorList;

public class FourSquareObjects extends CursorList<FourSquareObject> {

    public FourSquareObjects(Cursor c) {
        super(c);
    }

    /**
     * Row types other than the four listed produce null, so the list can hold null elements.
     */
    @Override
    protected FourSquareObject createElement(Cursor c) {

        FourSquareObject fsObject = null;
        
        switch (FourSquareObject.GetNearbyType(c)) {
            case VENUE: {
                fsObject = new FourSquareVenue(c);
                break;
            }
            case SPECIAL: {
                fsObject = new FourSquareSpecial(c);
                break;
            }
            case VENUE_HERENOW: {
                fsObject = new FourSquareVenueHerenow(c);
                break;
            }
            case USER: {
                fsObject = new FourSquareUser(c);
                break;
            }
            default: {
                break;
            }
        }
        return fsObject;
    }
}
