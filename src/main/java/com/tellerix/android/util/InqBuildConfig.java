package com.tellerix.android.util;

/**
 * What the build says about itself. This is a trial build: once its expiry date has passed, the
 * launcher disables its feed settings (AddAdapter, SohoSettingsDialog).
 */
public class InqBuildConfig {

    /** The build's expiry date: 2014-07-01 00:00 UTC. */
    private static final long BUILD_EXPIRY_MILLIS = 1404172800000L;

    private static final InqBuildConfig sConfig = new InqBuildConfig();

    public static InqBuildConfig getConfig() {
        return sConfig;
    }

    /**
     * Compares the clock with the build's expiry date on every call, so a build turns expired
     * while it runs.
     */
    public boolean isExpired() {
        return System.currentTimeMillis() >= BUILD_EXPIRY_MILLIS;
    }
}
