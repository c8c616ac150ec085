/*
 * Single no-argument callback, accountsChanged, that implementers receive.
 */
package com.tellerix.launcher;

public interface AccountAware {

    public void accountsChanged();

}
