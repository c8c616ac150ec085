/*
 * Holds a friend's avatar URL, screen name and real name as public mutable fields; toString gives
 * the screen name prefixed with "@".
 */
package com.tellerix.android.twitter.lib;

public class FriendModel {
    public String avatarUrl;
    public String screenName;
    public String realName;

    public FriendModel(String avatarUrl, String screenName, String realName) {
        this.avatarUrl = avatarUrl;
        this.screenName = screenName;
        this.realName = realName;
    }

    @Override
    public String toString() {
        return "@" + screenName;
    }
}
