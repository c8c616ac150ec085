package com.tellerix.android.instagram.provider;

/**
 * POJO object for user in DB
 * 
 */
public class InstagramUser {

    /** db id */
    public long id;
    /** user name */
    public String userName;
    /** profile picture URL*/
    public String profilePicture;
    /** full name */
    public String fullName;
}
