package com.tellerix.android.pattern.statemachine;

/**
 * Enumeration for specifying direction information.
 * 
 */
public enum Direction {
    /**
     * Backward direction.
     */
    BACK,
    /**
     * Forward direction.
     */
    FORWARD,
    /**
     * Fast forward direction.
     */
    FAST_FORWARD

}
