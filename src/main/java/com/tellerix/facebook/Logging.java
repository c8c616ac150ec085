/*
 * Compile-time logging switches for data service, sync and image logging; all three are true.
 */
package com.tellerix.facebook;

public class Logging {

    public  static final boolean  DATA_SERVICE_LOGGING  = true;
    public  static final boolean  ENABLE_SYNC_LOGGING   = true;
    public  static final boolean  ENABLE_IMAGE_LOGGING  = true;
}
