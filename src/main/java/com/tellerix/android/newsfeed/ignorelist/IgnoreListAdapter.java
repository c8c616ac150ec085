/*
 * Backs the ignore list with IgnoreListData, which supplies names, icon URLs, sections, identity
 * UIDs and ignored flags. Two copies are kept. mInitialData is the data as loaded, and mData is
 * what is shown, filtered when a search filter is set. Each position is either a section header or
 * a contact row. setData reapplies the filter, notifies the list and restores the ListView's
 * checked items from the shown data.
 */
package com.tellerix.android.newsfeed.ignorelist;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Selection;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.ImagePool;
import com.tellerix.fbnewsfeed.R;

public class IgnoreListAdapter extends BaseAdapter implements SectionIndexer {

    private static final int TYPE_CONTACT = 0;
    private static final int TYPE_SECTION_HEADER = 1;
    private static final int VIEW_TYPES_COUNT = 2;

    private IgnoreListData mData = IgnoreListData.EMPTY;
    private IgnoreListData mInitialData = IgnoreListData.EMPTY;
    private LayoutInflater mInflater;
    private ImagePool mImagePool;
    private String mFilter;
    private ListView mListView;

    public IgnoreListAdapter(Context context, ImagePool imagePool, ListView listView) {
        mImagePool = imagePool;
        mInflater = LayoutInflater.from(context);
        mListView = listView;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPES_COUNT;
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header when it is the first position of its own section. For example, if
        // section 2 starts at 7, position 7 is a header and 8 is a contact.
        int section = getSectionForPosition(position);
        return position == getPositionForSection(section) ? TYPE_SECTION_HEADER : TYPE_CONTACT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final int type = getItemViewType(position);
        // A recycled view is rebound as it is. This relies on getViewTypeCount so that the
        // ListView only hands back views of the same type.
        if (convertView == null) {
            convertView = newView(parent, type);
        }
        bindView(convertView, position, type);
        return convertView;
    }

    public View newView(ViewGroup parent, int type) {
        return type == TYPE_SECTION_HEADER ? mInflater.inflate(
                R.layout.ignore_list_category_separator, parent, false) : mInflater.inflate(
                R.layout.ignore_list_item, parent, false);
    }

    public void bindView(View itemView, int position, int type) {
        if (type == TYPE_SECTION_HEADER) {
            bindHeader(itemView, position);
        } else {
            bindContact(itemView, position);
        }
    }

    private void bindHeader(View itemView, int position) {
        TextView textView = (TextView) itemView.findViewById(R.id.account_filter_header);
        textView.setText(mData.getName(position));
    }

    private void bindContact(View itemView, int position) {
        CheckableContactView contactView = (CheckableContactView) itemView;

        TextView nameView = (TextView) contactView.findViewById(R.id.name);
        ImageView presenceView = (ImageView) contactView.findViewById(R.id.avatar);
        IgnoreListData cursor = mData;

        Drawable avatar = mImagePool.getImage(cursor.getIconUrl(position));
        presenceView.setImageDrawable(avatar);

        String name = cursor.getName(position);
        // The filter is already lowercase, so the match is case-insensitive. For example, filter
        // "an" in "Dana" gives ix 1, and characters 1 to 3 are marked with a selection span.
        if (mFilter != null && name != null) {
            int ix = name.toLowerCase().indexOf(mFilter);
            if (ix >= 0) {
                SpannableString spannableName = new SpannableString(name);
                Selection.setSelection(spannableName, ix, ix + mFilter.length());
                // The EDITABLE buffer type keeps the span-marked text.
                nameView.setText(spannableName, TextView.BufferType.EDITABLE);
                return;
            }
        }
        nameView.setText(name);
    }

    @Override
    public int getCount() {
        return mData.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mData;
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they change whenever filtering changes the rows.
        return position;
    }

    void setData(IgnoreListData data) {
        // The unfiltered copy is kept so every later filter starts from the full data. Checked
        // items are restored only after the list is notified.
        mInitialData = data;
        mData = filterData(data);
        notifyDataSetChanged();
        mData.setupCheckedItems(mListView);
    }

    public void setFilter(String filter) {
        if (filter != null) {
            mFilter = filter.toLowerCase();
        } else {
            mFilter = null;
        }
        // Any filter change, including clearing it with null, recomputes the shown data from the
        // unfiltered copy.
        setData(mInitialData);
    }

    @Override
    public int getPositionForSection(int section) {
        return mData.getPositionForSection(section);
    }

    @Override
    public int getSectionForPosition(int position) {
        return mData.getSectionForPosition(position);
    }

    @Override
    public Object[] getSections() {
        return mData.getSections();
    }

    public IgnoreListData getIgnoreListData() {
        return mData;
    }

    private IgnoreListData filterData(IgnoreListData data) {
        // A null filter shows the data object unchanged, with no filtered copy.
        return mFilter != null ? data.createFilteredData(mFilter) : data;
    }

    /**
     * Updates both copies: the shown one by position and the unfiltered one by identity UID,
     * because positions differ between the two.
     */
    public void setIgnored(int position, boolean ignored) {
        long identityUID = mData.getIdentityUID(position);
        mData.setIgnored(position, ignored);
        mInitialData.setIgnoredByIdentityUID(identityUID, ignored);
    }

    public long getIdentityUID(int position) {
        return mData.getIdentityUID(position);
    }
}
