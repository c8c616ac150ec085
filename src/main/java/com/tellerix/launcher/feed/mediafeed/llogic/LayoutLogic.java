/*
 * Turns a list of media items into the flat, ordered list of feed rows. Items with a repeated
 * image URL are dropped, the rest are sorted newest first and grouped into consecutive age-based
 * TimeSection groups. Each section's header and photo rows are then appended in turn. The display
 * size, read once in the constructor, is handed to every section so it can size-filter photos.
 */
package com.tellerix.launcher.feed.mediafeed.llogic;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import com.tellerix.launcher.feed.mediafeed.AdapterItem;
import com.tellerix.launcher.feed.mediafeed.MediaItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LayoutLogic {

	/**
	 * Filled by the constructor, and this same Point instance is passed to every section created.
	 */
	private Point mDisplaySize = new Point();
	
	public LayoutLogic(Context ctx) {
		WindowManager wmanager = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
		wmanager.getDefaultDisplay().getSize(mDisplaySize);
	}
	
	public List<AdapterItem> processAdapterItems(List<MediaItem> data) {
		// Keeps the first item for each imageUrl, in input order, and a null URL also counts as
		// one key.
		data = removeDuplicates(data);
		// Newest first, so ages grow along the list and each section is complete before the next
		// one starts.
		Collections.sort(data, sComparator);
		List<AdapterItem> result = new ArrayList<AdapterItem>();
		for (TimeSection s : splitByTimeSections(data)) {
			for (AdapterItem i : s.getAdapterItems()) {
				result.add(i);
			}
		}
		
		return result;
	}
	
	private List<MediaItem> removeDuplicates(List<MediaItem> data) {
		List<MediaItem> result = new ArrayList<MediaItem>();
		Set<String> links = new HashSet<String>(data.size());
		for (MediaItem i : data) {
			if (links.add(i.imageUrl)) {
				result.add(i);
			}
		}
		return result;
	}

	private List<TimeSection> splitByTimeSections(List<MediaItem> data) {
		long now = System.currentTimeMillis();
		List<TimeSection> result = new ArrayList<TimeSection>();
		TimeSection currSection = null;
		for (MediaItem i : data) {
			long age = (now - i.timestamp);
			// Future timestamps count as age zero and land in the most recent section.
			if (age < 0l) age = 0l;
			if (currSection == null || !currSection.canContain(age)) {
				currSection = TimeSection.newSectionForPeriod(age, mDisplaySize);
				result.add(currSection);
			}
			currSection.add(i);
		}
		
		return result;
	}

	private static final Comparator<? super MediaItem> sComparator = new Comparator<MediaItem>(){

		public int compare(MediaItem lhs, MediaItem rhs) {
			return lhs.timestamp > rhs.timestamp ? -1 : lhs.timestamp < rhs.timestamp ? 1 : 0;
		}};
}
