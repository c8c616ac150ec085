package com.tellerix.android.newsfeed.ignorelist;

import android.widget.ListView;
import android.widget.SectionIndexer;

/**
 * Holds parallel arrays indexed by list row. Section header rows are ordinary rows mixed in with
 * the user rows, so every per-row array has the same length as mNames.
 */
public class IgnoreListData implements SectionIndexer {

    /**
     * Every array here is null and only getCount is overridden. Callers must check getCount before
     * calling the other accessors; setupCheckedItems handles this case by clearing choices.
     */
    public static final IgnoreListData EMPTY = new IgnoreListData() {
        @Override
        public int getCount() {
            return 0;
        }
    };
    
    private String[] mNames;
    private String[] mIconUrls;
    private boolean[] mIgnored;
    private long[] mIdentityUIDs;
    private String[] mSections;
    private int[] mSectionPositions;
    private int[] mSectionByPosition;
    
    
    private IgnoreListData() {
    }
    
    public IgnoreListData(String[] names, String[] iconUrls, long[] identityUIDs, boolean[] ignored, String[] sections, int[] sectionPositions, int[] sectionByPosition) {
        mNames = names;
        mIconUrls = iconUrls;
        mIgnored = ignored;
        mSections = sections;
        mSectionPositions = sectionPositions;
        mSectionByPosition = sectionByPosition;
        mIdentityUIDs = identityUIDs;
    }
    
    /**
     * Marks the items, that are ignored, as checked.
     * 
     * @param listView - list view that will have the items marked as checked
     */
    public void setupCheckedItems(ListView listView) {
        // A null array (as in EMPTY) clears all checks instead of setting them row by row.
        if (mIgnored == null) {
            listView.clearChoices();
        } else {
            for (int i = 0; i < mIgnored.length; i++) {
                listView.setItemChecked(i, mIgnored[i]);
            }
        }
    }
    
    public String getName(int position) {
        return mNames[position];
    }

    public String getIconUrl(int position) {
        return mIconUrls[position];
    }

    public int getCount() {
        return mNames.length;
    }

    @Override
    public Object[] getSections() {
        return mSections;
    }

    @Override
    public int getPositionForSection(int section) {
        // A section past the last one maps to getCount(), one past the final row.
        // A negative section (a row placed before every header) maps to -1, which matches no row.
        if (section < 0) {
            return -1;
        }
        return section >= mSectionPositions.length ? mNames.length : mSectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        return mSectionByPosition[position];
    }

    public long getIdentityUID(int position) {
        return mIdentityUIDs[position];
    }

    public boolean isIgnored(int position) {
        return mIgnored[position];
    }

    public IgnoreListData createFilteredData(String filter) {
        if (filter == null) {
            throw new NullPointerException();
        }
        
        IgnoreListDataBuilder listBuilder = new IgnoreListDataBuilder();

        // The builder creates its own header rows, so existing headers are skipped here. Otherwise
        // they would be copied in as entries.
        for (int i = 0, size = getCount(); i < size; i++) {
            // skip section headers
            if (getPositionForSection(getSectionForPosition(i)) == i) {
                continue;
            }
            
            final String name = getName(i);
            // Only the name is lowercased (default locale), so the caller must pass a lowercase
            // filter. Rows with a null name are always kept.
            if (name == null || name.toLowerCase().contains(filter)) {
                listBuilder.addData(name, getIconUrl(i), getIdentityUID(i), isIgnored(i));
            }
        }
        
        return listBuilder.build();
    }

    public void setIgnored(int position, boolean ignored) {
        mIgnored[position] = ignored;
    }

    public void setIgnoredByIdentityUID(long identityUID, boolean ignored) {
        // Names can repeat or be missing, so the row is found by its identity UID. Header rows
        // hold 0; UIDs that are not found change nothing.
        for (int pos = 0; pos < mIdentityUIDs.length; pos++) {
            if (mIdentityUIDs[pos] == identityUID) {
                setIgnored(pos, ignored);
            }
        }
        
    }

}
