/*
 * Downloads a URL with a plain GET and passes the stream to a response handler. The handler is
 * saved by class name only and recreated through its no-argument constructor in load, so handler
 * state is not carried over and handler classes need an accessible no-argument constructor.
 */
package com.tellerix.facebook.rest.util;

import android.content.Context;
import android.os.Bundle;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.facebook.rest.FacebookResponseHandler;
import com.tellerix.facebook.util.CommandUtils;

import java.io.InputStream;

public class HttpGetCommand extends Command implements ResponseHandlerCommand {
    
    private final static String KEY_LINK = "HttpGetCommand.link";
    private final static String KEY_RESPONSE_HANDLER = "HttpGetCommand.responseHandler";
    
    private String mLink;
    private FacebookResponseHandler mResponseHandler;
    
    public HttpGetCommand(final String link, final FacebookResponseHandler handler) {
        mLink = link;
        mResponseHandler = handler;
    }

    /**
     * Used when the command is rebuilt from a bundle; load then fills the fields.
     */
    public HttpGetCommand() {
    }

    @Override
    public void save(Bundle outState) {
        super.save(outState);
        outState.putString(KEY_LINK, mLink);
        // Only the handler's class name is stored, none of its state.
        outState.putString(KEY_RESPONSE_HANDLER, mResponseHandler.getClass().getName());
    }

    @Override
    public void load(Bundle inState) throws Exception {
        super.load(inState);
        mLink = inState.getString(KEY_LINK);
        // Reflection creates a fresh handler; a missing class or no accessible no-argument
        // constructor makes load throw.
        mResponseHandler = (FacebookResponseHandler) Class.forName(
                inState.getString(KEY_RESPONSE_HANDLER)).newInstance();
    }

    @Override
    public void execute(final Context ctx, int nId) throws Exception {
        final InputStream is = CommandUtils.httpGet(mLink);
        try {
            mResponseHandler.handleResponse(ctx, is);
        } finally {
            // Closed after the handler runs, even when it throws.
            is.close();
        }
    }

    @Override
    public String toString() {
        return "HttpGetCommand(" + mLink + ")";
    }

    @Override
    public String getExecutionId() {
        // The id includes the link, so two commands for the same link share an execution id.
        return "HttpGet" + mLink;
    }

    @Override
    public FacebookResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

}
