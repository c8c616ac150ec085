/*
 * Runs a plain GET on a URL and passes the response stream to a ResponseHandler. save stores the
 * handler's class name rather than the handler itself. load creates a new handler by reflection
 * with its no-argument constructor, so a handler must have one, and any state it holds is lost.
 * execute ignores attemptNumber, opens the stream through openStream and always closes it after
 * the handler returns or throws.
 */
package com.tellerix.android.instagram.rest.util;

import android.content.Context;
import android.os.Bundle;

import com.tellerix.android.commons.commands.Command;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class HttpGetCommand extends Command {
    private static final String KEY_LINK = "HttpGetCommand.link";
    private static final String KEY_RESPONSE_HANDLER = "HttpGetCommand.responseHandler";

    String mLink;
    ResponseHandler mResponseHandler;

    public HttpGetCommand(String link, ResponseHandler handler) {
        mLink = link;
        mResponseHandler = handler;
    }

    public HttpGetCommand() {

    }

    @Override
    public void save(Bundle inState) {
        super.save(inState);
        inState.putString(KEY_LINK, mLink);
        // Only the class name is stored, so the handler must not be null when save is called.
        inState.putString(KEY_RESPONSE_HANDLER, mResponseHandler.getClass().getName());
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        mLink = inState.getString(KEY_LINK);
        // Class.forName with newInstance fails if the class is missing or has no accessible
        // no-argument constructor, and load then throws.
        mResponseHandler = (ResponseHandler)Class.forName(inState.getString(KEY_RESPONSE_HANDLER)).newInstance();
    }

    @Override
    public void execute(Context ctx, int attemptNumber) throws Exception {
        InputStream in = openStream(mLink);

        try {
            mResponseHandler.handleResponse(ctx, in);
        } finally {
            // Closes the stream even when the handler throws.
            in.close();
        }
    }

    /* package */InputStream openStream(String link) throws IOException {
        // Unlike httpGet in the account-aware base, an error status here throws instead of
        // returning the error body.
        URL url = new URL(link);
        URLConnection conn = url.openConnection();
        return conn.getInputStream();
    }

    @Override
    public String toString() {
        return "HttpGetCommand(" + mLink + ")";
    }

    @Override
    public String getExecutionId() {
        return "HttpGet" + mLink;
    }




}
