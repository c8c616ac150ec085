/*
 * Adds an empty init_ step that runs before the parent's onCreate creates the database helper.
 */
package com.tellerix.android.instagram.provider;

public final class InstagramContentProvider_
    extends InstagramContentProvider
{


    @Override
    public boolean onCreate() {
        init_();
        return super.onCreate();
    }

    private void init_() {
    }

}
