/*
 * Sets or clears a user's ignored flag through the data service, as a Command that CommandService
 * can run. The user id and the flag are written to and read from a Bundle, so the command can be
 * stored and then rebuilt with the no-argument constructor followed by load.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.facebook.data.DataService;
import com.tellerix.facebook.data.IDataService;

public class IgnoreUserCommand extends Command {
    
    private static final boolean LOG = true;
    
    private static final String TAG = IgnoreUserCommand.class.getSimpleName();
    
    private static final String KEY_ID = "IgnoreUserCommand.ID";
    
    private static final String KEY_IGNORE = "IgnoreUserCommand.IGNORE";
    
    private long mId;
    
    private boolean mIgnore;
    
    public IgnoreUserCommand(long id, boolean ignore) {
        mId = id;
        mIgnore = ignore;
    }
    
    /**
     * Used when rebuilding from a Bundle; the fields stay 0 and false until load runs.
     */
    public IgnoreUserCommand() {
    }

    @Override
    public void save(Bundle bundle) {
        super.save(bundle);
        bundle.putLong(KEY_ID, mId);
        bundle.putBoolean(KEY_IGNORE, mIgnore);
    }

    @Override
    public void load(Bundle bundle) throws Exception {
        super.load(bundle);
        mId = bundle.getLong(KEY_ID);
        mIgnore = bundle.getBoolean(KEY_IGNORE);
    }

    @Override
    public void execute(Context ctx, int attemptsCount) throws Exception {
        if (LOG) {
            Log.d(TAG, "Executing IgnoreUserCommand");
        }
        DataService.DataServiceConnection connection = new DataService.DataServiceConnection(ctx);
        // If binding throws, the exception leaves execute before the try, so there is nothing to
        // unbind.
        IDataService dataService = connection.bind();
        try {
            dataService.setUserIgnored(mId, mIgnore);
        } finally {
            connection.unbind();
        }
    }

    @Override
    public String getExecutionId() {
        // Depends only on the user id, so ignore and unignore commands for the same user share
        // this id.
        return "IgnoreUser_" + Long.toString(mId);
    }

}
