package com.tellerix.android.newsfeed.model;

/**
 * View holder - class for caching valuable views (like TextView) in list views (like ListView or GridView).
 */
public interface ViewHolder {}
