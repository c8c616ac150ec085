package com.tellerix.android.commons.view.util;

/**
 * Handles list pinterest.
 * 
 */
public interface Pinteresquable {
	/**
	 * Interface constants are implicitly public static final, so these modifiers add nothing.
	 */
	public static final String PINTERESQUABLE_TAG = "pinteresquable";
	/**
	 * Callback triggered when the view is displayed.
	 */
        void onDisplay();
        
        /**
         * Set pinteresquable listener for protocol.
         * @param listener
         */
        void setPinterestListener(PinterestListener listener);

        /**
         * Return the tabBar() overhang or height
         * @return height override.
         */
        int getPinterestOverhang();
}
