/*
 * Maps each feed template to the adapter item that renders it, acting as a factory: each constant
 * overrides createAdapter to build one item class and passes itself in as that item's template
 * type. TemplatesConverter picks a constant from a post, then calls createAdapter with its stored
 * context, inflater and data service. Constants whose items need a post subclass cast the post
 * first, so the chosen constant must match the post's runtime class or a ClassCastException is
 * thrown. The number of constants is what TemplatesConverter.getTemplateTypesCount reports.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.view.LayoutInflater;

import com.tellerix.android.newsfeed.templates.link.LinkBigImageAdapterItem;
import com.tellerix.android.newsfeed.templates.link.LinkLandscapeImageAdapterItem;
import com.tellerix.android.newsfeed.templates.link.LinkNoImageAdapterItem;
import com.tellerix.android.newsfeed.templates.link.LinkPortraitImageAdapterItem;
import com.tellerix.android.newsfeed.templates.link.LinkSmallImageAdapterItem;
import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.facebook.model.posts.EventPost;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.facebook.model.posts.SwfPost;
import com.tellerix.facebook.model.posts.VideoPost;

/**
 * Enumeration of all templates
 *
 */
public enum TemplateType {
    /**
     * Chosen for status and check-in posts that have a non-empty message but no usable place
     * picture; the post is passed without a cast.
     */
    STATUS {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new StatusAdapterItem(context, inflater, this, page, dataService);
        }
    },
    /**
     * Chosen when the post's place picture has a non-empty URL and is not the default picture,
     * even if the message is empty.
     */
    STATUS_WITH_BIG_LOCATION_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new StatusWithBigLocationImageAdapterItem(context, inflater, this, page, dataService);
        }
    },
    /**
     * Also the fallback for unmatched feed types and for status posts with neither a place picture
     * nor a message, so any BasicFacebookPost must be accepted here.
     */
    WALL_POST {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new WallPostAdapterItem(context, inflater, this, page, dataService);
        }
    },
    /**
     * Album when the best-photo selection is non-empty and the converter is not in expanded mode.
     */
    ALBUM {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new AlbumAdapterItem(context, inflater, this, (AlbumPost) page, dataService);
        }
    },
    /**
     * Same condition as ALBUM, but picked when the converter was built with isExpanded true.
     */
    EXPANDED_ALBUM {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new ExpandedAlbumAdapterItem(context, inflater, this, (AlbumPost) page, dataService);
        }
    },
    /**
     * Picked when no best photos were selected (null or zero-length result), whatever the expanded
     * flag.
     */
    SMALL_ALBUM {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new SmallAlbumAdapterItem(context, inflater, this, (AlbumPost) page, dataService);
        }
    },
    SWF {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new SwfAdapterItem(context, inflater, this, (SwfPost) page, dataService);
        }
    },
    /**
     * Photo width greater than height; also used when the photo post carries no photo at all.
     */
    PHOTO_LANDSCAPE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LandscapePhotoAdapterItem(context, inflater, this, (PhotoPost) page, dataService);
        }
    },
    /**
     * Height greater than or equal to width, so a square photo such as 600x600 lands here.
     */
    PHOTO_PORTRAIT {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new PortraitPhotoAdapterItem(context, inflater, this, (PhotoPost) page, dataService);
        }
    },
    VIDEO {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new VideoAdapterItem(context, inflater, this, (VideoPost) page, dataService);
        }
    },
    /**
     * Default for link posts whose own template type is not one of the four image variants below.
     */
    LINK_NO_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LinkNoImageAdapterItem(context, inflater, this, (LinkPost) page, dataService);
        }
    },
    LINK_BIG_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LinkBigImageAdapterItem(context, inflater, this, (LinkPost) page, dataService);
        }
    },
    LINK_SMALL_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LinkSmallImageAdapterItem(context, inflater, this, (LinkPost) page, dataService);
        }
    },
    LINK_LANDSCAPE_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LinkLandscapeImageAdapterItem(context, inflater, this, (LinkPost) page, dataService);
        }
    },
    LINK_PORTRAIT_IMAGE {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new LinkPortraitImageAdapterItem(context, inflater, this, (LinkPost) page, dataService);
        }
    },
    EVENT {
        @Override
        BaseAdapterItem createAdapter(Context context, LayoutInflater inflater, BasicFacebookPost page, IDataService dataService) {
            return new EventAdapterItem(context, inflater, this, (EventPost) page, dataService);
        }
    };
    
    /**
     * Package-private, so only code in this package can create items; every override hands the
     * constant itself to the item constructor.
     */
    abstract BaseAdapterItem createAdapter(final Context context, 
            final LayoutInflater layoutInflater, 
            final BasicFacebookPost page, 
            final IDataService dataService);
}
