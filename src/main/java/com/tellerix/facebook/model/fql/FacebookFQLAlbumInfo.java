/*
 * Holds one album row from an FQL response as immutable fields, converting the raw type text into
 * an AlbumType while it is constructed.
 */
package com.tellerix.facebook.model.fql;

import android.text.TextUtils;

public final class FacebookFQLAlbumInfo {

    public enum AlbumType {
        TIMELINE_PHOTOS("wall"),
        COVER_PHOTOS("cover"),
        REGULAR(null);

        private final String mFacebookType;

        AlbumType(String facebookType) {
            mFacebookType = facebookType;
        }

        /**
         * Maps "wall" to TIMELINE_PHOTOS and "cover" to COVER_PHOTOS. Null, empty or any other
         * text gives REGULAR. REGULAR's null type is skipped in the loop, so equals is never
         * called on null.
         */
        static AlbumType fromFacebookType(final String type) {
            if (!TextUtils.isEmpty(type)) {
                for (AlbumType item : values()) {
                    if (item.mFacebookType != null && item.mFacebookType.equals(type)) {
                        return item;
                    }
                }
                return REGULAR;
            } else {
                return REGULAR;
            }
        }
    }

    public final String id;

    public final String name;

    public final String description;

    public final AlbumType type;

    public final int photoCount;

    public FacebookFQLAlbumInfo(final String id, final String name, final String description,
            final String type, final int photoCount) {
        this.id = id;
        this.name = name;
        this.description = description;
        // The conversion happens here, so callers pass the type exactly as the response gives it.
        this.type = AlbumType.fromFacebookType(type);
        this.photoCount = photoCount;
    }
}
