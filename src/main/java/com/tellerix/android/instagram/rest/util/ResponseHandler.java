package com.tellerix.android.instagram.rest.util;

import android.content.Context;

import java.io.InputStream;

/**
 * Handles responses from http requests
 *
 */
public interface ResponseHandler {

    /**
     * Reads the response body from in. The caller closes the stream.
     */
    void handleResponse(Context ctx, InputStream in) throws Exception;

}
