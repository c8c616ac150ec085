package com.tellerix.launcher.feed.hashtagfeed.tag_edit;

public final class TagConstants {
	
	public static final char TAG_PREFIX = '#';
	
	/**
	 * ARGB ints with full alpha.
	 */
	public static final int TAG_BLOCK_COLOR = 0xff08c17e;
	public static final int TAG_BLOCK_SELECTED_COLOR = 0xff439474;

	
	/** This delimiter is used to separate tags inside TagEditText. */
	public static final String EDITOR_DELIMETER = " ";
	
	/**
	 * This delimiter is used by {@link TagBox} to separate tags for visual
	 * purposes
	 */
	public static final String VISUAL_DELIMETER = "  ";
	
	/**
	 * Passed to TagEditor.setTagLimit. Once this many tags exist, further typing is discarded and
	 * the limit hint is shown.
	 */
	public static final int MAX_EDITABLE_TAGS = 3;
	
	
	private TagConstants() {
	}
}
