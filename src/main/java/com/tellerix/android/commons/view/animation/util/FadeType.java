/*
 * Tells whether a batch is fading views in or out.
 */
package com.tellerix.android.commons.view.animation.util;

public enum FadeType {
    IN, OUT;
}
