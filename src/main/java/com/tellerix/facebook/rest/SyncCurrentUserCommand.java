/*
 * Fetches the signed-in user's id, name and picture from the Graph API and stores the id on the
 * Facebook account. The base class's final execute looks up the account and checks the network,
 * then calls the protected execute here. The reply is parsed by one FacebookUserResponseHandler,
 * which getResponseHandler also exposes.
 */
package com.tellerix.facebook.rest;

import android.content.Context;
import android.util.Log;

import com.tellerix.facebook.auth.FacebookAccount;
import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.util.CommandUtils;

import java.io.BufferedInputStream;
import java.io.InputStream;

public class SyncCurrentUserCommand extends FacebookAccountAwareCommand implements ResponseHandlerCommand {

    private final static boolean LOG = true;
    
    private final static String TAG = SyncCurrentUserCommand.class.getSimpleName();

    /**
     * The fields parameter limits the reply to id, name and picture.
     */
    private final static String FETCH_USER_URL = com.tellerix.facebook.model.FacebookConsts.GRAPH_URL + "/me?fields=id,name,picture";

    private final FacebookUserResponseHandler mResponseHandler = new FacebookUserResponseHandler();

    @Override
    public String getExecutionId() {
        // A fixed id, so every instance of this command shares one execution id.
        return "SyncCurrentUser";
    }

    @Override
    public FacebookResponseHandler getResponseHandler() {
        return mResponseHandler;
    }

    @Override
    protected void execute(final Context ctx, final FacebookAccount facebookAccount) throws Exception {
        final String token = facebookAccount.getAccessToken();
        // A missing token ends the command quietly; since nothing is thrown, the base class still
        // broadcasts success.
        if (token == null) {
            Log.w(TAG, "we don't have access token");
            return;
        }
        if (LOG) Log.d(TAG, "fetching current user");
        final InputStream is = CommandUtils.httpGetGraphAPIUrl(ctx, FETCH_USER_URL, token);
        try {
             // Parsing fills the handler's state, read back on the next line; when it yields no
             // user, the stored id is left unchanged.
             mResponseHandler.handleResponse(ctx, new BufferedInputStream(is));
             final FacebookUser user = mResponseHandler.getFacebookUser();
             if (user != null) {
                 facebookAccount.setCurrentUserId(ctx, user.getUid());
             } else {
                 Log.w(TAG, "Error downloading current Facebook user");
             }
        } finally {
            // Closed in finally so the connection stream is released even when parsing throws.
            is.close();
        }
    }
}
