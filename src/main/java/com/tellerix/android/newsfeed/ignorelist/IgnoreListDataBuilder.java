/*
 * Builds an IgnoreListData from rows that arrive in display order, and adds a header row each time
 * a name's first character differs from the previous one. Row data, section titles, header
 * positions and each row's section index are gathered in parallel lists, and build turns them into
 * arrays.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.text.TextUtils;

import java.util.ArrayList;

public class IgnoreListDataBuilder {
    
    private ArrayList<String> mNames;
    private ArrayList<String> mIconUrls;
    private ArrayList<Long> mIdentityUIDs;
    private ArrayList<Boolean> mIgnored;
    private ArrayList<String> mSections;
    private ArrayList<Integer> mSectionPositions;
    private ArrayList<Integer> mSectionsByPosition;
    
    /**
     * First character of the current section; it starts as (char)0, which is also the value an
     * empty or null name gets.
     */
    private char mCurrSectionChar;
    /**
     * Index of the current section; it stays -1 until the first header is added.
     */
    private int mCurrSection = -1;
    /**
     * Number of rows added so far, headers included, so it is always the position the next row
     * will take.
     */
    private int mIndex = 0;
    
    public IgnoreListDataBuilder() {
        mNames = new ArrayList<String>();
        mIconUrls = new ArrayList<String>();
        mIdentityUIDs = new ArrayList<Long>();
        mIgnored = new ArrayList<Boolean>();
        
        mSections = new ArrayList<String>();
        mSectionPositions = new ArrayList<Integer>();
        mSectionsByPosition = new ArrayList<Integer>();
    }
    
    public void addData(String name, String iconUrl, long id, boolean ignored) {
        // The comparison is case-sensitive and rows are not regrouped. For example, "Ann", "Bob",
        // "Bea" give rows A, Ann, B, Bob, Bea with header positions [0, 2], but "adam" after
        // "Anna" opens a new section. An empty first name matches the initial (char)0, so it gets
        // no header and stays in section -1.
        final char firstLetter = TextUtils.isEmpty(name) ? (char)0 : name.charAt(0);
        if (firstLetter != mCurrSectionChar) {
            mCurrSection++;
            final String sectionName = Character.toString(firstLetter);
            mCurrSectionChar = firstLetter;
            mSections.add(sectionName);
            mSectionPositions.add(mIndex);
            mNames.add(sectionName);
            // Header rows have no identity; build turns this null into 0.
            mIdentityUIDs.add(null);
            mIconUrls.add(null);
            mIgnored.add(false);
            
            // The header row belongs to the section it opens.
            mSectionsByPosition.add(mCurrSection);
            
            mIndex++;
        }
        mSectionsByPosition.add(mCurrSection);
        
        mNames.add(name);
        mIconUrls.add(iconUrl);
        mIdentityUIDs.add(id);
        mIgnored.add(ignored);
        mIndex++;
    }
    
    public IgnoreListData build() {
        String[] names = mNames.toArray(new String[mNames.size()]);
        long[] identityUIDs = copyLongArray(mIdentityUIDs);
        String[] iconUrls = mIconUrls.toArray(new String[mIconUrls.size()]);
        boolean[] ignored = copyBooleanArray(mIgnored);
        String[] sections = mSections.toArray(new String[mSections.size()]);
        int[] sectionPositions = copyIntegerArray(mSectionPositions);
        int[] sectionByPosition = copyIntegerArray(mSectionsByPosition);
        return new IgnoreListData(names, iconUrls, identityUIDs, ignored, sections, sectionPositions, sectionByPosition);
    }
    
    private boolean[] copyBooleanArray(ArrayList<Boolean> booleans) {
        boolean[] retval = new boolean[booleans.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = booleans.get(i);
        }
        return retval;
    }
    
    private int[] copyIntegerArray(ArrayList<Integer> ints) {
        int[] retval = new int[ints.size()];
        for (int i = 0; i < retval.length; i++) {
            retval[i] = ints.get(i);
        }
        return retval;
    }

    /**
     * Unboxes the UIDs and leaves 0 where a header row stored null.
     */
    private long[] copyLongArray(ArrayList<Long> longs) {
        long[] retval = new long[longs.size()];
        for (int i = 0; i < retval.length; i++) {
            final Long l = longs.get(i);
            if (l != null) {
                retval[i] = l.longValue();
            }
        }
        return retval;
    }

    

}
