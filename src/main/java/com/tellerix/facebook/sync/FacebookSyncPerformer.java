/*
 * Concrete performer whose only starting work is one FetchPostsCommand; the base class handles the
 * post-detail batches and any commands that its handler queues.
 */
package com.tellerix.facebook.sync;

import android.accounts.Account;
import android.content.Context;

import com.tellerix.facebook.rest.FetchPostsCommand;
import com.tellerix.facebook.rest.util.ResponseHandlerCommand;

public class FacebookSyncPerformer extends AbstractFacebookSyncPerformer {

    public FacebookSyncPerformer(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected ResponseHandlerCommand[] createInitialFetchCommands() {
        return new ResponseHandlerCommand[]{new FetchPostsCommand()};
    }
}
