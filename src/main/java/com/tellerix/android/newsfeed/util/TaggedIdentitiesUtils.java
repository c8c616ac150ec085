/*
 * Turns a post's tag array into one display string: a single name, a joined list of two or three
 * names, or the first name plus a count of the others. The result is null when there are no tags,
 * and the post itself must not be null.
 */
package com.tellerix.android.newsfeed.util;

import android.content.Context;

import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.Tag;
import com.tellerix.fbnewsfeed.R;

public class TaggedIdentitiesUtils {

    /**
     * Builds a summary of the identities tagged in the post, or null if there
     * are none.
     */
    public static String buildPageTaggedIdentitiesString(BasicFacebookPost post, Context context) {
        final Tag[] taggedIdentities = post.getTags();
        String result = null;

        if ((taggedIdentities != null) && (taggedIdentities.length > 0)) {

            switch (taggedIdentities.length) {
                case 1:
                    // one person tagged
                    result = taggedIdentities[0].name;
                    break;
                case 2:
                case 3:
                    // two or three
                    StringBuilder sb = new StringBuilder();
                    int lastTag = taggedIdentities.length - 1;
                    for (int index = 0; index < taggedIdentities.length; index++) {
                        // For names A, B and C, index 0 appends A, index 1 appends ", B", and
                        // index 2 appends the and-string then C. With two names only the
                        // and-string separates them, so any spacing must come from that resource.
                        if (index == lastTag) {
                            sb.append(context.getString(R.string.post_tagged_and));
                        } else if (index > 0) {
                            sb.append(", ");
                        }

                        sb.append(taggedIdentities[index].name);

                    }
                    result = sb.toString();
                    break;
                default:
                    // some other big number
                    result = context.getString(R.string.post_tagged_identities, taggedIdentities[0].name, taggedIdentities.length - 1);
                    break;
            }

        }

        return result;
    }
}
