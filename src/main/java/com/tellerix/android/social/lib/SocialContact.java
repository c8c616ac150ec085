/*
 * Builds a contact from the current row of a cursor, which comes in one of two shapes. Rows with a
 * cid column carry parallel comma-separated lists of network types and uids, which are split and
 * grouped by type into mSocialNetIDs. Other rows are read through display_name, sourceid,
 * account_type and contact_id columns and give at most one network ID. The getters answer
 * per-network questions from that map, and equals and hashCode cover every field, the map
 * included.
 */
package com.tellerix.android.social.lib;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.tellerix.android.facebook.util.CursorUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class SocialContact extends SocialObject {

	private static final String TAG = SocialContact.class.getSimpleName();
	public static final String USER_SEX_MALE = "male";
	public static final String USER_SEX_FEMALE = "female";
	
    private String mFirstName;
    private String mLastName;
    private String mSex;
    private boolean mIsUpdated;
    /**
     * Number of uids read from the row, duplicates included; distinct network types are counted by
     * getNetworkCount.
     */
    private int mTotalUidsCount;
    private String mRawNetworkTypes; //comma separated network types
    private String mRawUids; //comma separated uids
    /**
     * Network type to its list of (uid, raw ID) pairs in insertion order; rows with a cid column
     * store an empty raw ID.
     */
    private HashMap<String, List<Pair<String, String>>> mSocialNetIDs;
 
    public SocialContact(Cursor cursor) {
        super(cursor);
        mSocialNetIDs = new HashMap<String, List<Pair<String, String>>>();
        // If the cursor is null, closed or unpositioned, the object keeps an empty ID map and null
        // fields. getContactId needs a numeric mSocialID.
        if(cursor == null || cursor.isClosed()) {
        	Log.e(TAG, "Cannot instantiate from invalid cursor: " + (cursor == null ? "null cursor" : "closed cursor"));
        	return;
        }
        
        if (cursor.isBeforeFirst()) {
        	Log.e(TAG, "The cursor must have been moved to a valid position");
        	return;
        }
        
        // A cid column selects the list shape. Example: ntype FB,TW,FB with uid 11,22,33 gives FB
        // to [(11,""),(33,"")] and TW to [(22,"")], so three uids and two network types.
        int columnIndex = cursor.getColumnIndex("cid");
        if (columnIndex >= 0) {
        	mRawNetworkTypes = CursorUtils.getStringColumn(cursor, "ntype", "");
        	mRawUids = CursorUtils.getStringColumn(cursor, "uid", "");
        	// TextUtils.split returns an empty array for an empty string, so a row with no types
        	// or uids yields zero IDs.
        	String[] networkTypes = TextUtils.split(mRawNetworkTypes,",");
	        String[] networkUids = TextUtils.split(mRawUids,",");
	        
	        // On a length mismatch the raw strings are already set, but the ID, names, pictures
	        // and map stay unset.
	        if (networkTypes.length != networkUids.length) {
	        	Log.e(TAG, "The count of network types doesn't match the count of uids");
	        	return;
	        }
	        
	        // The count is set only after the lengths match, so a mismatched row keeps a count of
	        // zero.
	        mTotalUidsCount = networkUids.length;
	        
        	mSocialID = CursorUtils.getStringColumn(cursor, "cid", "");
        	mName = CursorUtils.getStringColumn(cursor, "name", null);
        	mFirstName = CursorUtils.getStringColumn(cursor, "first_name", null);
        	mLastName = CursorUtils.getStringColumn(cursor, "last_name", null);
        	mSex = CursorUtils.getStringColumn(cursor, "sex", null);        	
            mPictures.put(PictureType.PIC.toString(), CursorUtils.getStringColumn(cursor, "pic", null));
            mPictures.put(PictureType.PIC_SMALL.toString(), CursorUtils.getStringColumn(cursor, "pic_small", null));
            mPictures.put(PictureType.PIC_BIG.toString(), CursorUtils.getStringColumn(cursor, "pic_big", null));
            mPictures.put(PictureType.PIC_SQUARE.toString(), CursorUtils.getStringColumn(cursor, "pic_square", null));            
            int isUpdatedFlag = CursorUtils.getIntColumn(cursor, "is_updated", 0);
            // Any non-zero is_updated value counts as updated, and 0 is also the fallback.
            mIsUpdated = isUpdatedFlag != 0;
            
            // Entries pair by position, so the i-th type owns the i-th uid.
            for (int i = 0; i < networkTypes.length; ++i) {
            	if(!mSocialNetIDs.containsKey(networkTypes[i])) {
            		mSocialNetIDs.put(networkTypes[i], new LinkedList<Pair<String, String>>());
            	}
            	mSocialNetIDs.get(networkTypes[i]).add(new Pair<String, String>(networkUids[i], ""));
            }
        } else {
        	// Without cid the row holds at most one network ID, taken from sourceid with
        	// account_type as its type and _id as its raw ID.
        	mName = CursorUtils.getStringColumn(cursor, "display_name", null);
        	mTotalUidsCount = 0;
        	columnIndex = cursor.getColumnIndex("sourceid");
 			if (columnIndex >= 0) {
 				String uid = CursorUtils.getStringColumn(cursor, "sourceid", null);
 				String type = CursorUtils
						.getStringColumn(cursor, "account_type", null);	
 				String rawId = CursorUtils
						.getStringColumn(cursor, "_id", null);
 				setSocialNetworkIDs(type, uid, rawId);
 				mTotalUidsCount++;
 			}
 			// contact_id is the ID unless a lookup column exists, in which case _id replaces it.
 			mSocialID = CursorUtils.getStringColumn(cursor, "contact_id", null);
 			columnIndex = cursor.getColumnIndex("lookup");
 			if (columnIndex >= 0) {
 				mSocialID =  CursorUtils.getStringColumn(cursor, "_id", null);;
 			}
        	// Empty raw strings let getRawNetworkTypes, getRawUids and the TW check in
        	// getPictureUrl work on an empty list.
        	mRawNetworkTypes = "";
        	mRawUids = "";
        	mIsUpdated = false;
        }        
    }

    @Override
    public SocialType getSocialType() {
        return SocialType.CONTACT;
    }
    
    public long getContactId(){
    	return Long.parseLong(mSocialID);
    }  
    
    /**
     * construct a list of all UIDS associated with a given network type
     * for this contact
     * 
     * @param networkType - the network type you want the uids for
     * @return List of Uids associated with this network type
     */
    public List<Long> getNetworkUids(String networkType) {
    	// An unknown network type gives an empty list; each uid is parsed with Long.parseLong,
    	// which throws NumberFormatException on a non-numeric uid.
    	ArrayList<Long> retList = new ArrayList<Long>();
    	
    	if(mSocialNetIDs.containsKey(networkType)) {
    		List<Pair<String, String>> idPairs = mSocialNetIDs.get(networkType);
    		for(Pair<String, String> IDs : idPairs) {
    			retList.add(Long.parseLong(IDs.first));
    		}
    	}
    	
    	return retList; 
    }
    
    /**
     * Get the Social Network ID for this contact of the given type
     * @param networkType - the network type you want the IDs for
     * @return array of the network IDs, or null if the contact has none of this type
     */
    public String[] getSocialNetworkID(String networkType) {
    	String[] retList = null;
    	
    	if(mSocialNetIDs.containsKey(networkType)) {	
    		List<Pair<String, String>> idPairs = mSocialNetIDs.get(networkType);
    		// The array size matches the list, duplicates included.
    		retList = new String[idPairs.size()];
    		
    		int ndx = 0;
    		for(Pair<String, String> IDs : idPairs) {
    			retList[ndx] = IDs.first;
    			++ndx;
    		}
    	}
    	
    	return retList;
    }
    
    /**
     * The set is a view of the map's keys, so removing a type from it also drops that type's IDs.
     */
    public Set<String> getNetworkTypes() {
    	return mSocialNetIDs.keySet();
    }
    
    /**
     * Adds without checking for duplicates and leaves mTotalUidsCount unchanged, so the
     * constructor increments the count itself after calling this.
     */
    public void setSocialNetworkIDs(String networkType, String socialID, String rawID) {
    	if(!mSocialNetIDs.containsKey(networkType)) {
    		mSocialNetIDs.put(networkType, new LinkedList<Pair<String, String>>());
    	}
    	mSocialNetIDs.get(networkType).add(new Pair<String, String>(socialID, rawID));
    }
    
    public int getUidsCount() {
    	return mTotalUidsCount;
    }
    
    public int getNetworkCount() {
    	return mSocialNetIDs.size();
    }
    
    public String getRawNetworkTypes() {
    	return mRawNetworkTypes;
    }
    
    public String getRawUids() {
    	return mRawUids;
    }
    
    public String getFirstName() {
        return mFirstName;
    }
    
    /**
     * Returns the value just stored.
     */
    public String setFirstName(String fname){
    	mFirstName = fname;
    	return mFirstName;
    }

    public String getLastName() {
        return mLastName;
    }
    
    public String setLastName(String lname){
    	mLastName = lname;
    	return mLastName;
    }
    
    public String getSex() {
        return mSex;
    }    

	@Override
	public String getPictureUrl(PictureType type) {
		String retUrl = super.getPictureUrl(type);
		
		if(this.mRawNetworkTypes.contains("TW")) {
			// use the larger twitter image variant
			retUrl = retUrl.replace("_normal.", "_bigger.");
		}
		
		return retUrl;
	}

    public boolean isUpdated() {
        return mIsUpdated;
    }

	@Override
	public int hashCode() {
		// Folds in the same fields that equals compares, so equal contacts give equal hashes.
		final int prime = 31;
		int result = 1;
		long temp;
		// Hashes the ID as a string, as equals compares it.
		temp = (mSocialID == null) ? 0 : mSocialID.hashCode();
		result = prime * result + (int) (temp ^ (temp >>> 32));
		result = prime * result
				+ ((mFirstName == null) ? 0 : mFirstName.hashCode());
		result = prime * result + (mIsUpdated ? 1231 : 1237);
		result = prime * result
				+ ((mLastName == null) ? 0 : mLastName.hashCode());
		result = prime * result + ((mName == null) ? 0 : mName.hashCode());
		result = prime * result
				+ ((mPictures == null) ? 0 : mPictures.hashCode());
		result = prime * result
				+ ((mRawNetworkTypes == null) ? 0 : mRawNetworkTypes.hashCode());
		result = prime * result
				+ ((mRawUids == null) ? 0 : mRawUids.hashCode());
		result = prime * result + ((mSex == null) ? 0 : mSex.hashCode());
		result = prime * result + mTotalUidsCount;
		result = prime * result + ((mSocialNetIDs != null) ? mSocialNetIDs.hashCode() : 0);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		SocialContact other = (SocialContact) obj;
		if (mSocialID == null) {
			if (other.mSocialID != null) {
				return false;
			}
		} else if (!mSocialID.equals(other.mSocialID)) {
			return false;
		}
		if (mFirstName == null) {
			if (other.mFirstName != null) {
				return false;
			}
		} else if (!mFirstName.equals(other.mFirstName)) {
			return false;
		}
		if (mLastName == null) {
			if (other.mLastName != null) {
				return false;
			}
		} else if (!mLastName.equals(other.mLastName)) {
			return false;
		}
		if (mName == null) {
			if (other.mName != null) {
				return false;
			}
		} else if (!mName.equals(other.mName)) {
			return false;
		}
		if (mSex == null) {
			if (other.mSex != null) {
				return false;
			}
		} else if (!mSex.equals(other.mSex)) {
			return false;
		}

		if (mIsUpdated != other.mIsUpdated) {
			return false;
		}

		if (mPictures == null) {
			if (other.mPictures != null) {
				return false;
			}
		} else if (!mPictures.equals(other.mPictures)) {
			return false;
		}
		
		if (mRawNetworkTypes == null) {
			if (other.mRawNetworkTypes != null) {
				return false;
			}
		} else if (!mRawNetworkTypes.equals(other.mRawNetworkTypes)) {
			return false;
		}
		
		if (mRawUids == null) {
			if (other.mRawUids != null) {
				return false;
			}
		} else if (!mRawUids.equals(other.mRawUids)) {
			return false;
		}
		
		if(mTotalUidsCount != other.mTotalUidsCount) {
			return false;
		}
		
		if(mSocialNetIDs == null) {
			if(other.mSocialNetIDs != null) {
				return false;
			}
		} else if(!mSocialNetIDs.equals(other.mSocialNetIDs)) {
			return false;
		}

		return true;
	}

	@Override
	public String toString() {
		// Networks come out in HashMap iteration order, which is unspecified, so the order of
		// networks in the text is not fixed.
		String retVal = "ContactID: " + mSocialID + " Name: " + mName;
		
		for(String network : mSocialNetIDs.keySet()) {
			retVal += " Network: " + network;
			for(Pair<String, String> pairs : mSocialNetIDs.get(network)) {
				retVal += " NetworkIDs: soc " + pairs.first + " raw " + pairs.second;
			}
		}
		
		return retVal;
	}
	
}
