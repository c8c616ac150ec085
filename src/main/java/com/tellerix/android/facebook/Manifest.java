/*
 * Exposes the custom access permission name as a string constant for use in code.
 */
package com.tellerix.android.facebook;

public final class Manifest {
    public final static class permission {
        public static final String ACCESS="com.tellerix.android.provider.ACCESS"; 
    }
}
