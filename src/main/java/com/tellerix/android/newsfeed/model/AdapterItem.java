package com.tellerix.android.newsfeed.model;

import android.view.View;
import android.view.ViewGroup;

import com.tellerix.android.newsfeed.images.IImagesPool;
import com.tellerix.android.newsfeed.templates.TemplateType;
import com.tellerix.facebook.FacebookAnalytics;

/**
 * List item which can be used in {@link EnhancedListAdapter} and {@link EnhancedListViewFactory}. All views inflation,
 * update and layouting (visibility) is responsibility of {@link AdapterItem}.
 * 
 * Instances of AdapterItem interface are placed in {@link EnhancedListAdapter}.
 */
public interface AdapterItem {
    /**
     * Creates view for {@link AdapterItem} and layouts all the view elements. View is not binded.
     * 
     * @param root
     *            parent element
     * @return view for {@link AdapterItem}
     */
    View createView(ViewGroup root);

    /**
     * Recycles view, so it is not binded anymore. Should clear all the animations and make it possible to reuse this
     * view again.
     * 
     * @param convertView
     *            recycled view
     */
    void recycleView(View convertView, ViewHolder viewHolder, IImagesPool imagesPool);

    /**
     * Fills view basing {@link AdapterItem} information.
     * 
     * Children define how the view is bind to it's own elements
     * 
     * @param convertView
     *            recycled view
     * @param imagesPool
     *            images pool used for displaying images in views
     */
    void fillView(View convertView, ViewHolder viewHolder, IImagesPool imagesPool);

    /**
     * Prefetch images for {@link AdapterItem} to be displayed.
     * 
     * Let's images be displayed as soon as they come to view.
     * 
     * @param imagesPool
     *            pool where the images are downloaded
     */
    void fillImagePool(ViewHolder viewHolder, IImagesPool imagesPool);

    /**
     * Return inner type of {@link AdapterItem}.
     */
    TemplateType getItemType();

    /**
     * Returns unique id of post, to be used as item id in {@link EnhancedListAdapter}.
     * 
     * @return unique id of post, to be used as item id in {@link EnhancedListAdapter}
     */
    String getId();

    /**
     * Sets facebook analytics event, used for sending events when clicking links inside the list items.
     * 
     * @param analytics
     *            facebook analytics object
     */
    void setAnalytics(FacebookAnalytics analytics);

    /**
     * Creates view holder (instance of {@link ViewHolder}) which is responsible for holding references for views which
     * should be cached in {@link EnhancedListAdapter}. Clients of {@link AdapterItem} are responsible for declaring
     * {@link ViewHolder} instances.
     * 
     * ViewHolder instance is using internal. The only call to this method can be made before call to
     * {@link #createView(ViewGroup)}
     * 
     * @param convertView
     *            view to be cached in list view
     * @return {@link ViewHolder} used to hold references to objects which should be cached (like views)
     */
    ViewHolder createViewHolder(View convertView);
}
