/*
 * Turns a preview image URL from a feed attachment into a larger image URL. It either pulls out
 * and percent-decodes an embedded target address, or rewrites the file suffix and path. The
 * patterns are tried in a fixed order and the first match decides; unrecognized or null input
 * gives null.
 */
package com.tellerix.facebook.model.fql;

import android.net.Uri;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class. Performs different service functions.
 * 
 */
public final class FacebookFQLHelper {

    /**
     * The greedy group captures everything after the first "url=" that follows "safe_image",
     * including any later parameters.
     */
    private static final Pattern sLinkImagePattern =
            Pattern.compile(".*safe_image.*?url=(.*)");

    private static final Pattern sFBExternalPattern =
            Pattern.compile(".*fbexternal.*?src=(.*)");

    private static final Pattern sPhotoImagePattern =
            Pattern.compile(".*\\.fbcdn.net\\/*\\/(.*)_s.jpg");

    private static final Pattern sSmallImagePattern =
            Pattern.compile(".*/fbcdn-photos.*/.*_s.jpg");

    private static final Pattern sVideoThumbnailPattern =
            Pattern.compile(".*/fbcdn-vthumb.*/.*_t.jpg");

    private FacebookFQLHelper() {
    }

    /**
     * Returns the full image URL.
     * 
     * @param imagePreviewUrl Image preview URL as string.
     * @return Full image URL as string or null if the URL is not recognized.
     */
    public static String getFullImageUrl(final String imagePreviewUrl) {
        String fullImageUrl = null;
        if (imagePreviewUrl != null) {
            Matcher linkMatcher = sLinkImagePattern.matcher(imagePreviewUrl);
            if (linkMatcher.matches()) {
                fullImageUrl = Uri.decode(linkMatcher.group(1));
            } else {
                Matcher fbexternalMatcher = sFBExternalPattern
                        .matcher(imagePreviewUrl);
                if (fbexternalMatcher.matches()) {
                    fullImageUrl = Uri.decode(fbexternalMatcher.group(1));
                } else if (sPhotoImagePattern.matcher(imagePreviewUrl)
                        .matches()
                        || sVideoThumbnailPattern.matcher(imagePreviewUrl)
                                .matches()) {
                    // "_s.jpg" and "_t.jpg" are both six characters, so ".../abc_s.jpg" becomes
                    // ".../abc_n.jpg". This branch is checked before the small-image one, so a URL
                    // matching both gets no folder rewrite.
                    fullImageUrl = imagePreviewUrl.substring(0,
                            imagePreviewUrl.length() - 6) + "_n.jpg";
                } else if (sSmallImagePattern.matcher(imagePreviewUrl)
                        .matches()) {
                    // This does the same suffix swap, and also changes the folder "fbcdn-photos"
                    // to "fbcdn-sphotos" wherever it occurs.
                    fullImageUrl = (imagePreviewUrl.substring(0,
                            imagePreviewUrl.length() - 6) + "_n.jpg").replace(
                            "fbcdn-photos", "fbcdn-sphotos");
                }
            }
        }
        return fullImageUrl;
    }

}
