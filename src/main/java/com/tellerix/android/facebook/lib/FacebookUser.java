/*
 * Holds one user's profile as plain fields, filled either one at a time through setters or all at
 * once from the current row of a database cursor whose column names match the profile keys.
 * Columns that hold JSON text are parsed into the inner types: locations into FBLocation, work
 * history into FBWorkHistory with its FBWork and FBWorkLocation entries, and affiliations into
 * FBNetworks with its FBNetwork entries. Each parser logs and skips what it cannot read instead of
 * throwing. Picture getters build a cache key from a prefix and the uid and ask the authenticated
 * FacebookLib for the bitmap. When a listener is given and no bitmap is ready, they fall back to
 * an asynchronous download.
 */
package com.tellerix.android.facebook.lib;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.tellerix.android.util.StringUtil;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookUser {
	private static final String TAG = FacebookUser.class.getSimpleName();
	public static final String USER_SEX_FEMALE = "female";
	public static final String USER_SEX_MALE = "male";
	public static final String USER_SEX_DEFAULT = "default";
	
	/**
	 * Defaults to 0 when the object is built from a null cursor or from one without a uid column.
	 * The picture cache keys in getUserPicture are built from it.
	 */
	private long uid;
	private String firstName;
	private String middleName;
	private String lastName;
	private String name;
	
	private String picSmallURL;
	private String picBigURL;
	private String picSquareURL;
	private String picURL;

	/**
	 * Read with Cursor.getInt, so the column is taken as a 32-bit int.
	 */
	private int profileUpdateTime;	
	private String timezone;
	private String religion;
	private String birthday;
	private String birthdayDate;
	private String sex;
	private String aboutMe;
	private String relationshipStatus;
	private FBLocation hometownLocation;

    private FBLocation currentLocation;
    private FBWorkHistory workHistory;
	private FBNetworks networks;
	private String political;
	private String books;
	private String movies;
	private String interests;
	private String tv;
	private String activities;
	private String website;	
	private String quotes;
	private String rank;
	
	/**
	 * The cursor constructor never fills this field, because the affiliations column is parsed
	 * into networks instead. It changes only through setAffiliations.
	 */
	private String affiliations;
	
	/**
	 * Builds a user known only by id. Every other field stays null or 0 until a setter fills it.
	 */
	public FacebookUser(long uid) {
		this.uid = uid;
	}
	
	/**
	 * Reads the cursor's current row, so the caller must move the cursor to a row first. Every
	 * column is optional: a column lookup that returns -1 leaves that field at its default. A null
	 * cursor gives an object with uid 0 and every other field null or 0.
	 */
	public FacebookUser(Cursor userCursor) {
		if (userCursor != null) {
			int index;
			// getColumnIndex returns -1 for a column the query did not select. Assigning index
			// inside the condition lets one variable serve every column in turn.
			if ((index = userCursor.getColumnIndex("uid")) != -1)
				this.uid = userCursor.getLong(index);
	
			if ((index = userCursor.getColumnIndex("first_name")) != -1)
				this.firstName = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("middle_name")) != -1)
				this.middleName = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("last_name")) != -1)
				this.lastName = userCursor.getString(index);
			
			if ((index = userCursor.getColumnIndex("name")) != -1)
				this.name = userCursor.getString(index);
			
			if ((index = userCursor.getColumnIndex("pic_small")) != -1)
				this.picSmallURL = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("pic_big")) != -1)
				this.picBigURL = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("pic_square")) != -1)
				this.picSquareURL= userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("pic")) != -1)
				this.picURL = userCursor.getString(index);

			if ((index = userCursor.getColumnIndex("profile_update_time")) != -1)
				this.profileUpdateTime = userCursor.getInt(index);
			if ((index = userCursor.getColumnIndex("timezone")) != -1)
				this.timezone = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("religion")) != -1)
				this.religion = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("birthday")) != -1)
				this.birthday = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("birthday_date")) != -1)
				this.birthdayDate = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("sex")) != -1)
				this.sex = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("about_me")) != -1)
				this.aboutMe = userCursor.getString(index);
			if ((index = userCursor.getColumnIndex("relationship_status")) != -1)
				this.relationshipStatus = userCursor.getString(index);

			// The JSON columns are parsed only when their text is non-empty. A null or empty
			// string leaves the object field null, so callers must null-check getHometownLocation,
			// getCurrentLocation, getWorkHistory and getNetworks.
			if ((index = userCursor.getColumnIndex("hometown_location")) != -1) {
		        String location = userCursor.getString(index);
		        if (!TextUtils.isEmpty(location)) {
		        	// FBLocation is a non-static inner class, so the new instance is bound to this
		        	// user.
		        	this.hometownLocation = new FBLocation(location);
		        }
			}
			if ((index = userCursor.getColumnIndex("current_location")) != -1) {
                String location = userCursor.getString(index);
                if (!TextUtils.isEmpty(location)) {
                    this.currentLocation = new FBLocation(location);
                }
            }            
			if ((index = userCursor.getColumnIndex("work_history")) != -1) {
                String location = userCursor.getString(index);
                if (!TextUtils.isEmpty(location)) {
                    // The column holds a JSON array. FBWorkHistory skips the literal text {} and
                    // logs any parse failure, keeping whatever entries it read before the failure.
                    this.workHistory = new FBWorkHistory(location);
                }
            }            
			// The affiliations column is parsed as a list of networks and stored in networks, not
			// in the affiliations string field.
			if ((index = userCursor.getColumnIndex("affiliations")) != -1) {
		        String location = userCursor.getString(index);
		        if (!TextUtils.isEmpty(location)) {
		        	this.networks = new FBNetworks(location);
		        }
			}
            
            if ((index = userCursor.getColumnIndex("political")) != -1)
                this.political = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("books")) != -1)
                this.books = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("movies")) != -1)
                this.movies = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("interests")) != -1)
                this.interests = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("tv")) != -1)
                this.tv = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("activities")) != -1)
                this.activities = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("website")) != -1)
                this.website = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("quotes")) != -1)
                this.quotes = userCursor.getString(index);
            if ((index = userCursor.getColumnIndex("rank")) != -1)
                this.rank = userCursor.getString(index);
		}
	}

	public long getUid() {
		return uid;
	}
	
	public void setUid(long uid) {
		this.uid = uid;
	}
	
	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getMiddleName() {
		return middleName;
	}
	
	public void setMiddleName(String middleName) {
		this.middleName = middleName;
	}
	
	public String getLastName() {
		return lastName;
	}
	
	public void setLastName(String lastName) {
		this.lastName = lastName;		
	}

	/**
	 * Combines only the first and last names. The middle name is used only by getAbbreviatedName.
	 */
	public String getFullName() {
		return StringUtil.getFullName(firstName, lastName);
	}

	public String getAbbreviatedName() {
		return StringUtil.getAbbreviatedName(firstName, middleName, lastName);
	}
	
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
    public String getPicSmallURL() { 
    	return picSmallURL; 
   	}
    
    /**
     * Looks up the bitmap under the key prefix plus the uid: for example, prefix user/pic/small/
     * and uid 42 give user/pic/small/42. The third argument to getBitmapSync is true only when no
     * observer is given. If an observer is given and nothing comes back, a background download
     * starts, and on success the observer's onChange(true) fires so the caller can ask again. A
     * failed download is ignored. An authentication failure is logged and null is returned.
     */
    private Bitmap getUserPicture(Context context, String type, String url, final ContentObserver observer) {
        Bitmap bitmap = null;
    	try {
			FacebookLib facebookLib = FacebookLib.getAuthenticatedLib(context);		
	        bitmap = facebookLib.getBitmapSync(type + String.valueOf(uid), url, observer == null);
	    	if (observer != null && bitmap == null) {
	    		facebookLib.getBitmapAsync(type + String.valueOf(uid), url, new FacebookLib.BitmapDownloadCallback() {
					@Override
					public void onSuccess(Bitmap bitmap) {
						if (observer != null) {
							observer.onChange(true);
						}
					}
					@Override
					public void onFailure(int errorCode) {
					}
	    		});
	    	}
		} catch (AuthenticationFailure e) {
			Log.d(TAG, "AuthenticationFailure", e);
		}
        return bitmap;
    }

    /**
     * Does the same lookup as the observer version, but hands the caller's callback straight to
     * getBitmapAsync, so the callback receives both the downloaded bitmap and any failure code.
     * The synchronous result is still returned. No download starts, and the callback is not
     * called, when that result is non-null.
     */
    private Bitmap getUserPicture(Context context, String type, String url, FacebookLib.BitmapDownloadCallback callback) {
        Bitmap bitmap = null;
    	try {
			FacebookLib facebookLib = FacebookLib.getAuthenticatedLib(context);
	        bitmap = facebookLib.getBitmapSync(type + String.valueOf(uid), url, callback == null);
	    	if (callback != null && bitmap == null) {
	    		facebookLib.getBitmapAsync(type + String.valueOf(uid), url, callback);
	    	}
		} catch (AuthenticationFailure e) {
			Log.d(TAG, "AuthenticationFailure", e);
		}
        return bitmap;
    }

    /**
     * Each picture getter pairs one URL field with its own key prefix, so each size is cached
     * under a different key for the same uid. The URL field is passed on unchecked, even when it
     * is null.
     */
    public Bitmap getPicSmall(Context context, final ContentObserver observer) {
    	return getUserPicture(context, "user/pic/small/", picSmallURL, observer);
    }

    public void setPicSmallURL(String pic_small) {
    	this.picSmallURL = pic_small;
    }
    
	public Bitmap getBigPic(Context context, final ContentObserver observer) {
	    return getUserPicture(context, "user/pic/big/", picBigURL, observer);
    }
	
	public String getPicBigURL() { 
		return picBigURL; 
	}
	
	public void setPicBigURL(String pic_big) {
		this.picBigURL = pic_big;
	}
	
	public Bitmap getPicSquare(Context context, final ContentObserver observer) {
        return getUserPicture(context, "user/pic/square/", picSquareURL, observer);
    }

    /**
     * This is the only picture getter here that takes a download callback instead of a
     * ContentObserver.
     */
    public Bitmap getPicSquareWithCallback(Context context, final FacebookLib.BitmapDownloadCallback callback) {
        return getUserPicture(context, "user/pic/square/", picSquareURL, callback);
    }    

    public String getPicSquareURL() { 
    	return picSquareURL; 
   	}
    
    public void setPicSquareURL(String pic_square) {
    	this.picSquareURL = pic_square;
    }
	
	public String getPicURL() { 
		return picURL; 
	}

	public void setPicURL(String pic) {
		this.picURL = pic;
	} 
	
	/**
	 * The plain pic URL is cached under the medium prefix.
	 */
	public Bitmap getPic(Context context, final ContentObserver observer) {
        return getUserPicture(context, "user/pic/medium/", picURL, observer);
    }

	public int getProfileUpdateTime() {
		return profileUpdateTime;
	}

	public void setProfileUpdateTime(int profile_update_time) {
		this.profileUpdateTime = profile_update_time;
	}

	public String getTimezone() {
		return timezone;
	}
	
	public void setTimezone(String timezone) {
		this.timezone = timezone;		
	}
	
	public String getReligion() {
		return religion;
	}

	public void setReligion(String religion) {
		this.religion = religion;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getBirthdayDate() {
		return birthdayDate;
	}

	public void setBirthdayDate(String birthday_date) {
		this.birthdayDate = birthday_date;
	}

	public String getSex() {
		return sex;
	}

	public void setSex(String sex) {
		this.sex = sex;
	}

	public String getAboutMe() {
		return aboutMe;
	}

	public void setAboutMe(String aboutMe) {
		this.aboutMe = aboutMe;
	}
	
	public String getRelationshipStatus() {
		return relationshipStatus;
	}

	public void setRelationshipStatus(String relationship_status) {
		this.relationshipStatus = relationship_status;
	}

	public FBLocation getHometownLocation() {
		return hometownLocation;
	}

	public void setHometownLocation(FBLocation hometown_location) {
		this.hometownLocation = hometown_location;
	}

	public FBLocation getCurrentLocation() {
        return currentLocation;
    }

    public void setCurrentLocation(FBLocation current_location) {
        this.currentLocation = current_location;
    }

	public FBWorkHistory getWorkHistory() {
        return workHistory;
    }

    public void setWorkHistory(FBWorkHistory workHistory) {
        this.workHistory = workHistory;
    }

    public String getPolitical() {
        return political;
    }

    public void setPolitical(String political) {
        this.political = political;
    }

    public String getBooks() {
        return books;
    }

    public void setBooks(String books) {
        this.books = books;
    }

    public String getMovies() {
        return movies;
    }

    public void setMovies(String movies) {
        this.movies = movies;
    }
	
	public String getInterests() {
        return interests;
    }

    public void setInterests(String interests) {
        this.interests = interests;
    }

    public String getTv() {
        return tv;
    }

    public void setTv(String tv) {
        this.tv = tv;
    }

    public String getAffiliations() {
		return affiliations;
	}

	public void setAffiliations(String affiliations) {
		this.affiliations = affiliations;
	}

    public String getActivities() {
        return activities;
    }

    public void setActivities(String activities) {
        this.activities = activities;
    }

	public String getQuotes() {
        return quotes;
    }

    public void setQuotes(String quotes) {
        this.quotes = quotes;
    }

    public String getWebsite() {
        return website;
    }

    public void setWebsite(String website) {
        this.website = website;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }
	
	public FBNetworks getNetworks() {
		return networks;
	}
	public void setNetworks(FBNetworks networks) {
		this.networks = networks;
	}
	
	/**
	 * Location parsed from a JSON object string. Any of its six values may be null when the key is
	 * missing or the text cannot be parsed. As a non-static inner class, it needs an enclosing
	 * FacebookUser to be created.
	 */
	public class FBLocation {
	    private static final String TAG = "FBLocation";
	    
	    private String mCity;
	    private String mState;
	    private String mCountry;
	    private String mZip;
	    private String mId;
	    private String mName;
	    
	    /** 
	     * Constructor
	     * this location will be initialized by the jSon object
	     * @param data jSon string containing the location 
	     */
	    public FBLocation(String data){
           // The cursor constructor calls this only with non-empty text.
           parse(data);
	        
	    }
	    
	    /**
	     * Constructor with arguments, 
	     */
	    public FBLocation(String city, String state, String country, String zip, String id, String name){
	        this.mCity = city;
	        this.mState = state;
	        this.mCountry = country;
	        this.mZip = zip;
	        this.mId = id;
	        this.mName = name;
	    }

	    /**
	     * return the city of this location
	     */
	    public String getCity(){
	        return mCity; 
	    }

	    /**
	     * return the state of this location
	     */
	    public String getState(){
	        return mState;
	    }
	    
	    /**
         * return the country of this location
         */
        public String getCountry(){
            return mCountry;
        }
        
        /**
         * return the zip of this location
         */
        public String getZip(){
            return mZip;
        }
        
        /**
         * return the id of this location
         */
        public String getId(){
            return mId;
        }
        
        /**
         * return the name of this location
         */
        public String getName(){
            return mName;
        }

	    
	    /**
	     * Each key is read in its own try block, so a missing key costs only that value and is
	     * logged at debug level. Only text that is not a JSON object at all reaches the outer
	     * catch, which leaves every field null.
	     */
	    protected void parse(String data) {
	        try{
	            // The literal text null, in any letter case, counts as no location and leaves
	            // every field null.
	            if (!data.equalsIgnoreCase("null")) {
    	            JSONObject jLocation = new JSONObject(data);
    	            
    	            try{
    	                mCity = jLocation.getString("city");
    	            } catch (JSONException e){
    	                Log.d(TAG,"city not available");
    	            }  
    
    	            try{
    	                mState = jLocation.getString("state");
    	            } catch (JSONException e){
    	                Log.d(TAG,"state not available");
    	            }  
    	            
                    try{
                        mCountry = jLocation.getString("country");
                    } catch (JSONException e){
                        Log.d(TAG,"country not available");
                    }  
    
                    try{
                        mZip = jLocation.getString("zip");
                    } catch (JSONException e){
                        Log.d(TAG,"zip not available");
                    }  
                    
                    try{
                        mId = jLocation.getString("id");
                    } catch (JSONException e){
                        Log.d(TAG,"id not available");
                    }  
                    
                    try{
                        mName = jLocation.getString("name");
                    } catch (JSONException e){
                        Log.d(TAG,"name not available");
                    }  
	            }
	        } catch(JSONException e){
                Log.e(TAG,"JSONException in Facebook location");
                Log.d(TAG,e.getMessage(),e);
	        }
	    }
	}

	/**
	 * List of networks parsed from a JSON array string. The list is created before parsing, so
	 * getNetworks never returns null.
	 */
	public class FBNetworks {
        
        private List<FBNetwork> mNetworks;

        public FBNetworks(String data) {
            mNetworks = new LinkedList<FBNetwork>();
            try {
                // The text {} is skipped and gives an empty list. Any other text that is not a
                // JSON array is logged and also leaves the list empty.
                if (!data.equals("{}")) {
                    JSONArray jArray = new JSONArray(data);
                    parseJSON(jArray);                
                }
            } catch( JSONException jpe ) {
                Log.e("FBNETWORKS","JSon parsing failed: "+jpe);
            } catch( IOException ioe ) {
                Log.e("FBNETWORKS","IO Exception : "+ioe);        
            }
        }
        
        public List<FBNetwork> getNetworks() {
            return mNetworks;
        }
                
        /**
         * Entries are appended in array order. An element that is not an object makes
         * getJSONObject throw, which ends the loop but keeps the entries already added.
         */
        protected void parseJSON( JSONArray jNetworks ) throws JSONException, IOException{
            for (int ii = 0; ii < jNetworks.length(); ii++) {
                mNetworks.add( new FBNetwork(jNetworks.getJSONObject(ii)));
            }
        }
	}

    /**
     * One network entry, with every field optional. The JSON constructor logs problems rather than
     * throwing, so a bad entry still gives an object.
     */
    public class FBNetwork {
        private static final String TAG = "FBNetwork";
        
        private String mNid;
        private String mName;
        private String mType;
        private String mStatus;
        /**
         * Stays 0 when the year key is missing or cannot be read as an int.
         */
        private int mYear;

        public FBNetwork(JSONObject jp) {
            try{
                parseJSON(jp);
            } catch( JSONException jpe ) {
                Log.e("FBNETWORK","JSon parsing failed: "+jpe);
            } catch( IOException ioe ) {
                Log.e("FBNETWORK","IO Exception : "+ioe);        
            }
        }    
        
        public FBNetwork() {
            
        }
        
        public FBNetwork(String nid, String name, String type, String status, int year) {
            this.mNid = nid;
            this.mName = name;
            this.mType = type;
            this.mStatus = status;
            this.mYear = year;
        }
        
        public String getNetworkId(){
            return mNid;
        }
        
        public String getName(){
            return mName;
        }
        
        public String getType(){
            return mType;
        }
        
        public String getStatus(){
            return mStatus;
        }
        
        public int getYear(){
            return mYear;
        }
        
        /**
         * Per-key try blocks let the remaining fields be read when one key is missing.
         */
        protected void parseJSON( JSONObject jNetwork ) throws JSONException, IOException{
            try{
                mNid = jNetwork.getString("nid");
            } catch ( JSONException e ) {
                Log.d(TAG,"nid not available");
            }
            try{
                mName = jNetwork.getString("name");
            } catch ( JSONException e ) {
                Log.d(TAG,"name not available");
            }
            try{
                mType = jNetwork.getString("type");
            } catch( JSONException e ) {
                Log.d(TAG,"type not available");
            }
            try{
                mStatus = jNetwork.getString("status");
            } catch (JSONException e) {
                Log.d(TAG,"status not available");
            }
            try {
                mYear = jNetwork.getInt("year");
            } catch( JSONException e ) {
                Log.d(TAG,"year not available");
            }
        }
    }

    /**
     * Work history list. As with FBNetworks, a parse failure leaves a list, possibly empty, rather
     * than null.
     */
    public class FBWorkHistory {
        
        private List<FBWork> mWorkHistory;
        
        /**
         * The no-argument form gives an empty history.
         */
        public FBWorkHistory() {
            mWorkHistory = new LinkedList<FBWork>();
        }

        public FBWorkHistory(String data) {
            mWorkHistory = new LinkedList<FBWork>();
            try {
                if (!data.equals("{}")) {
                    JSONArray jArray = new JSONArray(data);
                    parseJSON(jArray);                
                }
            } catch( JSONException jpe ) {
                Log.e("FBWORKHISTORY","JSon parsing failed: "+jpe);
            } catch( IOException ioe ) {
                Log.e("FBWORKHISTORY","IO Exception : "+ioe);        
            }
        }
        
        public List<FBWork> getWorkHistory() {
            return mWorkHistory;
        }
                
        protected void parseJSON( JSONArray jWorkHistory ) throws JSONException, IOException{
            for (int ii = 0; ii < jWorkHistory.length(); ii++) {
                mWorkHistory.add( new FBWork(jWorkHistory.getJSONObject(ii)));
            }
        }
    }
    
    /**
     * City and state of one job. The JSON form reads both keys without per-key guards.
     */
    public class FBWorkLocation {
        
        private String mCity;
        private String mState;
        
        public FBWorkLocation() {
        }
        
        public FBWorkLocation(String city, String state) {
            this.mCity = city;
            this.mState = state;
        }
        
        public FBWorkLocation(JSONObject jp) {
            try{
                parseJSON(jp);
            } catch( JSONException jpe ) {
                Log.e("FBWORKLOCATION","JSon parsing failed: "+jpe);
            } catch( IOException ioe ) {
                Log.e("FBWORKLOCATION","IO Exception : "+ioe);        
            }
        }
        
        public String getCity(){
            return mCity;
        }
        
        public String getState(){
            return mState;
        }
        
        /**
         * A missing city throws before the state is read, so both stay null. A missing state keeps
         * the city already read. The constructor catches and logs either exception.
         */
        protected void parseJSON( JSONObject jLocation ) throws JSONException, IOException{
            mCity = jLocation.getString("city");
            mState = jLocation.getString("state");
        }
    }
    
    /**
     * One job entry read from a JSON object. The five text fields are optional, but the location
     * is read last and without a guard of its own.
     */
    public class FBWork {
        private static final String TAG = "FBWork";
        
        private String mCompanyName;
        private String mPosition;
        private String mDescription;
        private String mStartDate;
        private String mEndDate;
        private FBWorkLocation mLocation;
        
        public FBWork(JSONObject jp) {
            try{
                parseJSON(jp);
            } catch( JSONException jpe ) {
                Log.e("FBWORK","JSon parsing failed: "+jpe);
            } catch( IOException ioe ) {
                Log.e("FBWORK","IO Exception : "+ioe);        
            }
        }    
        
        public FBWork() {
        }
        
        public FBWork(String companyName, String position, String description, 
                String startDate, String endDate, FBWorkLocation location) {
            this.mCompanyName = companyName;
            this.mPosition = position;
            this.mDescription = description;
            this.mStartDate = startDate;
            this.mEndDate = endDate;
            this.mLocation = location;
        }
        
        public String getCompanyName(){
            return mCompanyName;
        }
        
        public String getPosition(){
            return mPosition;
        }
        
        public String getDescription(){
            return mDescription;
        }
        
        public String getStartDate(){
            return mStartDate;
        }
        
        public String getEndDate(){
            return mEndDate;
        }        
        
        public FBWorkLocation getWorkLocation(){
            return mLocation;
        }        
        
        protected void parseJSON( JSONObject jWork ) throws JSONException, IOException{
            try{
                mCompanyName = jWork.getString("company_name");
            } catch ( JSONException e ) {
                Log.d(TAG,"company_name not available");
            }
            try{
                mPosition = jWork.getString("position");
            } catch ( JSONException e ) {
                Log.d(TAG,"position not available");
            }
            try{
                mDescription = jWork.getString("description");
            } catch( JSONException e ) {
                Log.d(TAG,"description not available");
            }
            try{
                mStartDate = jWork.getString("start_date");
            } catch (JSONException e) {
                Log.d(TAG,"start_date not available");
            }
            try {
                mEndDate = jWork.getString("end_date");
            } catch( JSONException e ) {
                Log.d(TAG,"end_date not available");
            }
            // A missing location key throws JSONException, which the constructor catches and logs.
            // The text fields set above are kept and mLocation stays null. When the key is
            // present, even an incomplete location object still gives an FBWorkLocation.
            mLocation = new FBWorkLocation(jWork.getJSONObject("location"));
        }
    }
}
