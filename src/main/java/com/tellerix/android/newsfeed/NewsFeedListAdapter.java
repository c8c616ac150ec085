/*
 * ListView adapter that turns posts into AdapterItem rows through TemplatesConverter, converting
 * each row only when it is first needed and caching it in mAdapterList. The row count is the
 * length of that array, which equals the post count only once a data service is set; until then
 * the list shows no rows. setPosts and setDataService both discard the cache and notify the list.
 * Every created view carries a ModelViewHolder tag linking it to its view holder and to the item
 * last bound, and that tag is read again for filling, image prefetching and recycling.
 */
package com.tellerix.android.newsfeed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.tellerix.android.commons.images.ImagesPoolFragment;
import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.images.ImagesPoolFragmentAdapter;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.templates.TemplatesConverter;
import com.tellerix.facebook.FacebookAnalytics;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.feedcommon.FeedAdapter;

import java.util.Collections;
import java.util.List;

public class NewsFeedListAdapter extends BaseAdapter implements FeedAdapter {

    private static final String TAG = NewsFeedListAdapter.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Starts as an empty list so recreateAdapters can size the array before any posts arrive.
     */
    private List<BasicFacebookPost>     mFeed = Collections.emptyList();
    private final TemplatesConverter    mTemplatesConverter;
    private FacebookAnalytics           mAnalytics = new FacebookAnalytics();
    private final IImagesPool           mImagesPool;
    /**
     * Null until the first setPosts or setDataService call; getCount treats null as no rows.
     */
    private AdapterItem[]               mAdapterList;

    protected NewsFeedListAdapter(Context context, ImagesPoolFragment imagesPool) {
        mTemplatesConverter = new TemplatesConverter(context, false);
        mImagesPool = new ImagesPoolFragmentAdapter(imagesPool);
    }

    /**
     * The position must be below mAdapterList.length; recreateAdapters sizes the array from mFeed,
     * so the get below stays in range.
     */
    private AdapterItem getAdapterItem(int position) {
        AdapterItem result = mAdapterList[position];

        // convert lazily and cache the result
        if (result == null) {
            result = mTemplatesConverter.convert(mFeed.get(position)); 
            mAdapterList[position] = result;
        }
        
        return result;
    }

    @Override
    public int getViewTypeCount() {
        // getItemViewType returns an item type's ordinal, which must be below this count for
        // ListView view recycling to work.
        return mTemplatesConverter.getTemplateTypesCount();
    }

    @Override
    public int getCount() {
        return mAdapterList != null? mAdapterList.length : 0;
    }

    @Override
    public int getItemViewType(int position) {
        return getAdapterItem(position).getItemType().ordinal();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItem item = getAdapterItem(position);
        View result = convertView;

        // A reused convertView comes from a row of the same view type, so its holder from
        // createView suits this item's template.
        if (result == null) {
            result = createView(item, parent);
        }
        
        fillView(result, item);
        return result;
    }

    private View createView(AdapterItem item, ViewGroup parent) {
        View result = item.createView(parent);
        ModelViewHolder holder = new ModelViewHolder();

        holder.viewHolder = item.createViewHolder(result);
        holder.listItem = item;

        result.setTag(holder);
        return result;
    }

    private void fillView(View view, AdapterItem item) {
        ModelViewHolder holder = (ModelViewHolder) view.getTag();
        // listItem is updated on every bind so recycleViews calls recycleView on the item that
        // last filled this view, not the one that created it.
        item.setAnalytics(mAnalytics);
        holder.listItem = item;
        item.fillView(view, holder.viewHolder, mImagesPool);
    }

    @Override
    public AdapterItem getItem(int position) {
        return getAdapterItem(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when the list is replaced, which is why hasStableIds
        // returns false.
        return position;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }

    @Override
    public void prefetchImages(Object item, View view) {
        AdapterItem aitem = (AdapterItem)item;
        // The view must have been made by createView, otherwise it has no ModelViewHolder tag to
        // read.
        ModelViewHolder holder = (ModelViewHolder) view.getTag();
        
        aitem.fillImagePool(holder.viewHolder, mImagesPool);
    }

    private static class ModelViewHolder {
        public static int  count;
        public int          id;
        public AdapterItem  listItem;
        public ViewHolder   viewHolder;

        ModelViewHolder() {
            // The static counter numbers holders from 1 in creation order, across all adapter
            // instances.
            id = ++count;
        }
    }

    @Override
    public void recycleViews(View convertView, ImagesPoolFragment imagePool) {
        ModelViewHolder holder = (ModelViewHolder) convertView.getTag();

        // A view without a holder tag only has its drawing cache dropped.
        if (holder != null) {
            holder.listItem.recycleView(convertView, holder.viewHolder, mImagesPool);
        }

        convertView.destroyDrawingCache();
    }
    
    private void recreateAdapters() {
        // Without a service, rows stay at zero even if posts exist; with one, five posts give an
        // array of five nulls that getAdapterItem fills on demand.
        if (mTemplatesConverter.getDataService() != null) {
            mAdapterList = new AdapterItem[mFeed.size()];
        } else {
            mAdapterList = new AdapterItem[0];
        }
    }

    public void setPosts(List<BasicFacebookPost> data) {
        mFeed = data;
        recreateAdapters();
        notifyDataSetChanged();
    }

    public void setDataService(IDataService dataService) {
        // The comparison is by reference, so passing the same service again keeps the cached rows
        // and avoids a redraw.
        if (mTemplatesConverter.getDataService() != dataService) {
            mTemplatesConverter.setDataService(dataService);
            recreateAdapters();
            notifyDataSetChanged();
        }
    }
}
