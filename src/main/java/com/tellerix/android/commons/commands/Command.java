/*
 * Base for units of work that are written into a Bundle and rebuilt from it by class name.
 * fromBundle creates the instance reflectively and then calls load, so a subclass's load must read
 * what its save wrote.
 */
package com.tellerix.android.commons.commands;

import android.content.Context;
import android.os.Bundle;

public abstract class Command {

    private static final String KEY_CLASS = "Command.class";

    public abstract void execute(Context context, int attemptNumber) throws Exception;

    /**
     * Subclasses that override this should call super, or fromBundle finds no class name to
     * rebuild from.
     */
    public void save(Bundle out) {
        out.putString(KEY_CLASS, getClass().getName());
    }

    public void load(Bundle in) throws Exception {}

    public static Command fromBundle(Bundle in) throws Exception {
        // Needs the saved class to have a public no-argument constructor; a missing name, class or
        // constructor makes this throw.
        Command result = (Command) Class.forName(in.getString(KEY_CLASS)).newInstance();
        result.load(in);
        return result;
    }

    public abstract String getExecutionId();
}
