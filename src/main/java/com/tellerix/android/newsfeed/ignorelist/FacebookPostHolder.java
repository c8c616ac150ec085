/*
 * Lets an object hand out the BasicFacebookPost it carries.
 */
package com.tellerix.android.newsfeed.ignorelist;

import com.tellerix.facebook.model.BasicFacebookPost;

public interface FacebookPostHolder {
    public BasicFacebookPost getFacebookPost();
}
