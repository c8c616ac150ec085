/*
 * Walks the root object of an Instagram response with Jackson. It sends "meta" to parseMeta, which
 * throws on an error code, and hands every other root field name to handleRootObject, which
 * subclasses override to read the data they need.
 */
package com.tellerix.android.instagram.rest;

import android.content.Context;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.tellerix.android.instagram.rest.util.ResponseHandler;
import com.tellerix.feedcommon.exceptions.ParseException;

import java.io.InputStream;

public class InstagramResponseHandler implements ResponseHandler {

    @Override
    public void handleResponse(Context ctx, InputStream responseStream) throws Exception {

        try {
            JsonFactory jfactory = new JsonFactory();
            JsonParser parser = jfactory.createJsonParser(responseStream);
            InstagramJsonParser int_parser = new InstagramJsonParser(parser);

            // An empty stream yields no token and is accepted without any check; otherwise the
            // first token must be START_OBJECT.
            if (!int_parser.isNextToken(null)) {
                int_parser.expectCurrentToken(JsonToken.START_OBJECT);
                while (!int_parser.isNextToken(JsonToken.END_OBJECT)) {
                    // The parser sits on a root field name here, and handlers advance to its value
                    // themselves.
                    String rootFieldName = int_parser.getCurrentName();
                    
                    if ("meta".equals(rootFieldName)) {
                        handleMetaData(int_parser);
                    } else {
                        handleRootObject(ctx, int_parser, rootFieldName);
                    }
                }
            }
        } catch (JsonParseException e) {
            // Jackson syntax errors and expectCurrentToken failures are reported as a
            // ParseException with the same message.
            throw new ParseException(e.getMessage());
        }
    }
    
    protected void handleMetaData(InstagramJsonParser parser) throws Exception {
        parser.parseMeta();
    }
    
    protected void handleRootObject(Context ctx, InstagramJsonParser parser, String objectName) throws Exception {
        parser.skipChildren(); 
    }
}
