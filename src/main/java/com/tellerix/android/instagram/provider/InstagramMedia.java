package com.tellerix.android.instagram.provider;

/**
 * POJO object for media in DB
 * 
 */
public class InstagramMedia {

    /**
     * Enum with media types
     * 
     */
    public enum Type {
        UNKNOWN(""),
        IMAGE("image"),
        VIDEO("video");

        private final String mTypeString;

        Type(String typeString) {
            mTypeString = typeString;
        }

        /**
         * Matching is exact and case-sensitive. A null or unmatched string gives UNKNOWN, and an
         * empty string also matches UNKNOWN.
         */
        static Type getMediaType(String typeString) {
            for (Type type : values()) {
                if (type.mTypeString.equals(typeString)) {
                    return type;
                }
            }
            return UNKNOWN;
        }
    }

    /** db id */
    public long id;
    /** id from server */
    public String serverId;
    /** tags */
    public String tags;
    /** type */
    public String type;
    /** location */
    public String location;
    /** comment count */
    public int commentCount;
    /** like count */
    public int likeCount;
    /** Boolean, whether currently logged userHas liked this media */
    public boolean selfLiked;
    /** Boolean, whether "like" action is performed */
    public boolean likeInProgress;
    /** Media creation time */
    public long createdTime;
    /** Link to media on Instagram Server */
    public String link;
    /** Link to standard image */
    public String imageStandard;
    /** Caption text */
    public String captionText;
    /** Tagged users */
    public String taggedUsers;
    /** Creator name */
    public String creatorName;
    /** Avatar url */
    public String creatorAvatarUrl;
    /** Preloaded image width*/
    public int borderlessImageWidth = -1;
    /** Preloaded image height */
    public int borderlessImageHeight = -1;

    /**
     * Retruns type of this media
     * 
     * @return Type of this media
     */
    public Type getMediaType() {
        return Type.getMediaType(type);
    }

}
