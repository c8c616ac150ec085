/*
 * Declares the single run method, taking a context and notification id.
 */
package com.tellerix.facebook.rest.util;

import android.content.Context;

public interface FBCommand {
    void execute(Context context, int notificationId) throws Exception;
}
