/*
 * Declares a response parser that can save its state to a bundle and read a reply either as text
 * or as a stream.
 */
package com.tellerix.facebook.rest.util;

import android.content.Context;
import android.os.Bundle;

import java.io.InputStream;

public interface ResponseHandler {
    void save(final Bundle outState);
    void load(final Bundle inState);
    void handleResponse(final Context ctx, final String responseText) throws Exception;
    void handleResponse(final Context context, final InputStream is) throws Exception;
}
