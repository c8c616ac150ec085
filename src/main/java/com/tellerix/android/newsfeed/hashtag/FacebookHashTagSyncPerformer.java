/*
 * Builds the first batch of sync work for the hashtag feed: one FetchPostsByTagsCommand for each
 * tag that HashtagDAO has stored. These are returned to the base sync performer as its initial
 * fetch commands.
 */
package com.tellerix.android.newsfeed.hashtag;

import android.accounts.Account;
import android.content.Context;

import com.tellerix.facebook.rest.util.ResponseHandlerCommand;
import com.tellerix.facebook.sync.AbstractFacebookSyncPerformer;
import com.tellerix.feedcommon.hashtag.HashtagDAO;

public class FacebookHashTagSyncPerformer extends
        AbstractFacebookSyncPerformer {

    public FacebookHashTagSyncPerformer(Context context, Account account) {
        super(context, account);
    }

    @Override
    protected ResponseHandlerCommand[] createInitialFetchCommands() {
        String[] tags = HashtagDAO.getTags(getContext());
        ResponseHandlerCommand[] commands;
        // If no tag array is stored, this returns null rather than an empty array. A stored array
        // of length zero gives an empty command array.
        if (tags == null) {
            commands = null;
        } else {
            commands = new ResponseHandlerCommand[tags.length];
            for (int i = 0; i < tags.length; i++) {
                commands[i] = new FetchPostsByTagsCommand(tags[i]);
            }
        }
        return commands;
    }

}
