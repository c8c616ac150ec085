package com.tellerix.facebook.rest;

import com.tellerix.facebook.rest.util.FacebookAccountAwareCommand;

/**
 * Base of the commands that change data on Facebook (likes, comments): they need the account and
 * report start and result through FacebookAccountAwareCommand's broadcasts.
 */
public abstract class FacebookActiveCommand extends FacebookAccountAwareCommand {
}
