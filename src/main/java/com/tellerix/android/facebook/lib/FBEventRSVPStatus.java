/*
 * Maps RSVP states to the strings used for them. There are two lookups, by ordinal and by string,
 * and both fall back to NOT_REPLIED.
 */
package com.tellerix.android.facebook.lib;

public enum FBEventRSVPStatus {
    ATTENDING("attending"),
    UNSURE("unsure"),
    DECLINED("declined"),
    NOT_REPLIED("not_replied");
    
    private String mFBStatus;

    private FBEventRSVPStatus(String FBStatus) {
        mFBStatus = FBStatus;
    }
    
    /**
     * Matches on declaration order, so reordering the constants changes results. For example, 1
     * gives UNSURE, and 7 or -1 gives NOT_REPLIED.
     */
    public static FBEventRSVPStatus fromInt(int ivalue) {
        for(FBEventRSVPStatus value : FBEventRSVPStatus.values()) {
            if (value.ordinal() == ivalue) { 
                return value;
            }
        }
        return FBEventRSVPStatus.NOT_REPLIED;
    }
    
    public String getValue() {
    	return mFBStatus;
    }
    
    public static FBEventRSVPStatus fromCode(String status) {
    	for(FBEventRSVPStatus value : FBEventRSVPStatus.values()) {
    		// The comparison is case-sensitive, and a null or unknown status gives NOT_REPLIED.
    		if (value.mFBStatus.equals(status)) { 
    			return value;
    		}
    	}
    	return FBEventRSVPStatus.NOT_REPLIED;
    }
}
