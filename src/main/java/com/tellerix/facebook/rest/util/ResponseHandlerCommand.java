/*
 * Marks a command that exposes the handler that parses its response.
 */
package com.tellerix.facebook.rest.util;

import com.tellerix.facebook.rest.FacebookResponseHandler;

public interface ResponseHandlerCommand extends FBCommand {
    FacebookResponseHandler getResponseHandler();
}
