package com.tellerix.android.instagram.rest.util;

/**
 * Base of the commands that act on Instagram for the signed-in user (like, unlike, comment). The
 * account lookup, the user agent and the token-expiry handling they need all come from
 * InstagramAccountAwareCommand.
 */
public abstract class InstagramActiveCommand extends InstagramAccountAwareCommand {
}
