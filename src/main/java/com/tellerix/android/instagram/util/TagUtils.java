/*
 * Builds the "with ..." line for users tagged in a post from the comma-separated taggedUsers
 * field, or returns null when that field is empty.
 */
package com.tellerix.android.instagram.util;

import android.content.Context;
import android.text.TextUtils;

import com.tellerix.android.instagram.R;
import com.tellerix.android.instagram.provider.InstagramMedia;

public final class TagUtils {

	private TagUtils() { }

	public static String buildUserTagString(InstagramMedia media, Context context) {
		if (!TextUtils.isEmpty(media.taggedUsers)) {
			String[] names = media.taggedUsers.split(",");
			if (names != null && names.length > 0) {
				String namesString = null;
				// One name stands alone. Two or three become "a, b" plus the and-string before the
				// last name. Four or more become the first name plus the count of others, e.g.
				// "a,b,c,d" passes "a" and 3.
				switch (names.length) {
				case 1:
					namesString = names[0];
					break;
				case 2:
				case 3:
					StringBuilder sb = new StringBuilder();
					final int lastNameIdx = names.length -1;
					for (int i = 0; i < names.length; i++) {
						if (i == lastNameIdx) {
							sb.append(context.getString(R.string.post_tagged_and));
						} else if (i > 0) {
							sb.append(", ");
						}
						sb.append(names[i]);
					}
					namesString = sb.toString();
					break;
				default:
					namesString = context.getString(R.string.post_tagged_identities, names[0], names.length - 1);
					break;
				}
				return context.getString(R.string.nf_with, namesString);
			}
		}
		return null;
	}
}
