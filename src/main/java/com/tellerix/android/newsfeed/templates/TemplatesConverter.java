/*
 * Chooses a TemplateType for each feed post and turns the post into the matching adapter item.
 * detectTemplateType switches on the post's feed type and, for albums, statuses, photos and links,
 * inspects the post's content to pick a variant; convert then delegates construction to the chosen
 * constant's createAdapter. The context and inflater are fixed at construction, while the data
 * service is a settable field passed to every item created afterwards. The expanded flag only
 * changes which album template is picked.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;

import com.tellerix.facebook.data.IDataService;
import com.tellerix.facebook.model.BasicFacebookPost;
import com.tellerix.facebook.model.FacebookPlace;
import com.tellerix.facebook.model.Photo;
import com.tellerix.facebook.model.Picture;
import com.tellerix.facebook.model.posts.AlbumPost;
import com.tellerix.facebook.model.posts.LinkPost;
import com.tellerix.facebook.model.posts.PhotoPost;
import com.tellerix.fbnewsfeed.R;

/**
 * Main class for template creation
 *
 */
public class TemplatesConverter {
    private static final String TAG = TemplatesConverter.class.getName();

    /**
     * Wall post is the catch-all template for unrecognised feed types and status posts with
     * nothing to show.
     */
    private static final TemplateType UNKNOWN_TEMPLATE_TYPE = TemplateType.WALL_POST;

    /**
     * Null until setDataService is called; each item gets the reference held at its creation, so
     * items built earlier keep null even after a later set.
     */
    private IDataService mDataService;

    private Context mContext;
    private LayoutInflater mLayoutInflater;

    private boolean mIsExpandedView;
    
    /**
     * Number of available template types
     */
    public int getTemplateTypesCount() {
        // Counts every enum constant, so adding a TemplateType raises this number.
        return TemplateType.values().length;
    }

    /**
     * Create new instance for specified context
     * @param context Context
     */
    public TemplatesConverter(Context context, boolean isExpanded) {
        mContext = context;
        mLayoutInflater = LayoutInflater.from(mContext);
        mIsExpandedView = isExpanded;
    }

    /**
     * Detect template type for specified facebook post
     * @param post Facebook post
     * @return Type of the template that best suits the idea of this post
     */
    public TemplateType detectTemplateType(final BasicFacebookPost post) {
        TemplateType result;
        switch (post.getFeedType()) {
        case ALBUM:
            result = detectAlbumType(post);
            break;
        case STATUS:
        case CHECKIN:
            result = detectStatusTemplate(post);
            break;
        case WALL_POST:
            result = TemplateType.WALL_POST;
            break;
        case PHOTO:
            // The cast assumes PHOTO feed posts are PhotoPost instances; a different class would
            // throw ClassCastException.
            result = detectPhotoTemplate((PhotoPost)post);
            break;
        case VIDEO:
            result = TemplateType.VIDEO;
            break;
        case SWF:
            result = TemplateType.SWF;
            break;
        case LINK:
            result = detectLinkTemplate((LinkPost)post);
            break;
        case EVENT:
            result = TemplateType.EVENT;
            break;
        // Any feed type without its own case falls back to the wall post template.
        default:
            result = UNKNOWN_TEMPLATE_TYPE;
            break;
        }
        return result;
    }

    private TemplateType detectAlbumType(BasicFacebookPost post) {
        final AlbumPost album = (AlbumPost) post;
        int desiredWidth = mContext.getResources().getDimensionPixelSize(R.dimen.album_content_height);
        // Width and height come from the same dimension, so photos are selected for a square
        // target.
        int desiredHeight = desiredWidth;
        Photo[] photos = AlbumPhotosSelectorUtil.selectBestPhotos(album.listAlbumPhotos(), desiredWidth, desiredHeight);
        
        // A null or empty selection means nothing fit the target, so the small album template is
        // used.
        return (photos != null && photos.length != 0) ?
                (mIsExpandedView ? TemplateType.EXPANDED_ALBUM : TemplateType.ALBUM)
                : TemplateType.SMALL_ALBUM;
    }

    /**
     * Convert posts to adapter items
     * @param templateType Type of template
     * @param post Post to create item
     * @return Adapter item for posts
     */
    public BaseAdapterItem convert(TemplateType templateType, BasicFacebookPost post) {
        // A null template type yields a null item instead of an exception.
        return (templateType != null) ? templateType.createAdapter(mContext, mLayoutInflater, post, mDataService) : null;
    }
    
    /**
     * Automatically detect template type and create the adapter item for it
     * @param post Facebook post
     * @return Adapter item for the post
     */
    public BaseAdapterItem convert(final BasicFacebookPost post) {
        TemplateType type = detectTemplateType(post);
        return convert(type, post);
    }
    
    
    private TemplateType detectStatusTemplate(final BasicFacebookPost page) {
        FacebookPlace place = page.getPlace();
        // A missing place or picture is treated as a default picture, which sends the post to the
        // message check.
        Picture picture = (place != null) ? place.getPicture() : null;

        String imageURL = (picture != null) ? picture.getImageUrl() : null;
        boolean isDefaultPic = (picture != null) ? picture.isDefault() : true;

        TemplateType result;
        if (!TextUtils.isEmpty(imageURL) && !isDefaultPic) {
            result = TemplateType.STATUS_WITH_BIG_LOCATION_IMAGE;
        }
        else {
            String message = page.getMessage();
            // TextUtils.isEmpty only tests null and zero length, so a message of a single space
            // still picks STATUS.
            result = (!TextUtils.isEmpty(message)) ? 
                    TemplateType.STATUS : UNKNOWN_TEMPLATE_TYPE;
        }
        return result;
    }

    /**
     * Protected, so subclasses can replace the photo rule; e.g. 800x600 gives 600 < 800,
     * landscape.
     */
    protected TemplateType detectPhotoTemplate(PhotoPost page) {
        Photo photo = page.getPhoto();
        return (photo != null) ? 
                (photo.height < photo.width ? 
                        TemplateType.PHOTO_LANDSCAPE : TemplateType.PHOTO_PORTRAIT)
                : TemplateType.PHOTO_LANDSCAPE;
    }

    private TemplateType detectLinkTemplate(LinkPost page) {
        TemplateType result;
        // Switches on the link post's own template enum, mapping it one to one onto the link
        // templates.
        switch (page.getTemplateType()) {
        case BIG_IMAGE:
            result = TemplateType.LINK_BIG_IMAGE;
            break;
        case SMALL_IMAGE:
            result = TemplateType.LINK_SMALL_IMAGE;
            break;
        case LANDSCAPE_IMAGE:
            result = TemplateType.LINK_LANDSCAPE_IMAGE;
            break;
        case PORTRAIT_IMAGE:
            result = TemplateType.LINK_PORTRAIT_IMAGE;
            break;
        default:
            result = TemplateType.LINK_NO_IMAGE;
            break;
        }
        return result;
    }

    public IDataService getDataService() {
        return mDataService;
    }

    public void setDataService(IDataService dataService) {
        mDataService = dataService;
    }
}
