package com.tellerix.android.newsfeed.util;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Generates unique IDs (within the application). 
 * 
 */
public enum IdGenerator {
    INSTANCE;
    
    private final AtomicLong value = new AtomicLong();

    public long nextId() {
    	// The first call returns 1, and each later call returns a distinct value, even across
    	// threads.
    	return value.incrementAndGet();
    }
}
