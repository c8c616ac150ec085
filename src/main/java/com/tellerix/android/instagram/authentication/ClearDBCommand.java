/*
 * Command that empties the media database when executed, identified by the fixed id "ClearDB".
 */
package com.tellerix.android.instagram.authentication;

import android.content.Context;

import com.tellerix.android.commons.commands.Command;
import com.tellerix.android.instagram.provider.MediaDAO;

public class ClearDBCommand extends Command {

    /**
     * attemptNum is ignored; every attempt performs the same full clear.
     */
    @Override
    public void execute(Context ctx, int attemptNum) throws Exception {

        MediaDAO.clearDB(ctx);
    }

    @Override
    public String getExecutionId() {

        return "ClearDB";
    }
}
