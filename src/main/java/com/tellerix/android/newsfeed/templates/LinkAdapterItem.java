/*
 * Renders a feed link post as one of three layouts held in a ViewFlipper, choosing full, small or
 * thumbnail by the size of the loaded image. The delegates built in the constructor each inflate
 * one layout in createView, at a child index equal to their TEMPLATE_INDEX key. createViewHolder
 * wraps the flipper in a ViewHolderPool with one LinkViewHolder per child, and fillView and
 * recycleView work through that pool. prepareSize must run before preallocate or the static
 * getters, since it fills the measurements all instances share. It also rewrites mImageUrl into
 * the resizer URL that fillImagePool and fillView then request.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.facebook.lib.FacebookLib;
import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedLinkPage;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.android.newsfeed.util.LinkViewHelper;
import com.tellerix.fbnewsfeed.R;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class LinkAdapterItem extends BaseAdapterItem
{
    /**
     * Child index of each template in the flipper and its key in delegates; ViewHolderPool and
     * fillView use the same indices, and the keys must stay contiguous from 0 because createView
     * looks delegates up by loop position used as a key.
     */
    private static final int TEMPLATE_INDEX_FULL = 0;

    private static final int TEMPLATE_INDEX_THUMB = 1;

    private static final int TEMPLATE_INDEX_SMALL = 2;

    /*
     * Initial UNDEFINED value for everyone
     */
    enum TemplateType {
        /**
         * UNDEFINED also keys the thumbnail holder in ViewHolderPool; fillView never stores it, so
         * the thumbnail choice is made again on each fill.
         */
        UNDEFINED,
        BIG,
        SMALL
    }

    protected String mImageUrl;

    protected String mTitle;

    protected String mBodyText;

    /**
     * Once fillView sets BIG or SMALL it is never reset, so later fills keep that template even
     * when the image is missing.
     */
    private TemplateType mTemplateType;

    private SparseArray<LinkAdapterDelegate> delegates = new SparseArray<LinkAdapterDelegate>();

    /**
     * Full template's image area in pixels with padding excluded; null until measureImages runs,
     * so getBigImageWidth, getBigImageHeight and preallocate need prepareSize first.
     */
    private static Rect sFullImageDimens = null;

    /**
     * Size an image must exceed for the full layout; -1 tells prepareSize that nothing has been
     * measured yet.
     */
    private static int sMinBigImageHeight = -1;

    private static int sMinBigImageWidth = -1;

    private static int sLandImageWidth = -1;

    private static int sPortImageWidth = -1;

    private static int sLandImageHeight = -1;

    private static int sPortImageHeight = -1;

    private static int sThumbImageMinSize = -1;

    /**
     * List width the static sizes were last measured for; a different width passed to prepareSize
     * triggers a remeasure.
     */
    private static int sListItemWidth = -1;

    /**
     * Left plus right padding of the full image view, subtracted from both width and height of the
     * thumbnail sizes.
     */
    private static int sImagePadding = 0;

    public LinkAdapterItem(Context ctx, LayoutInflater layoutInflater, int type, FacebookNewsFeedLinkPage page,
        FacebookLib lib)
    {
        super(ctx, layoutInflater, type, page, lib);
        mImageUrl = page.getImageUrl();
        mTitle = page.getTitle();
        mBodyText = page.getBody();

        delegates.put(TEMPLATE_INDEX_FULL, new FullLinkAdapterDelegate(this));
        delegates.put(TEMPLATE_INDEX_THUMB, new ThumbLinkAdapterDelegate(ctx, this));
        delegates.put(TEMPLATE_INDEX_SMALL, new SmallLinkAdapterDelegate(this));

        mTemplateType = TemplateType.UNDEFINED;
    }

    private static void measureImages(Context ctx, int width)
    {
        // Inflates the full template off-screen and measures it at exactly the given width, with a
        // height spec of AT_MOST and size 0; the image view's size excluding padding, as the
        // helpers return it, becomes sFullImageDimens.
        View linkTemplate = LayoutInflater.from(ctx).inflate(R.layout.nf_post_link_full, null);
        View snapshot = linkTemplate.findViewById(R.id.full_image);
        linkTemplate.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT));
        linkTemplate.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.AT_MOST));
        int w = getImageWidthWithoutPaddings(snapshot);
        int h = getImageHeightWithoutPaddings(snapshot);
        sFullImageDimens = new Rect(0, 0, w, h);
        sImagePadding = snapshot.getPaddingLeft() + snapshot.getPaddingRight();
    }

    @Override
    public View createView(final ViewGroup parent)
    {
        // One flipper holds all three templates; with setMeasureAllChildren(false), GONE children
        // are skipped in measurement, so the templates not on display do not add to the row's
        // size.
        final ViewFlipper flipper = new ViewFlipper(mContext);
        final AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.WRAP_CONTENT,
            AbsListView.LayoutParams.WRAP_CONTENT);
        flipper.setLayoutParams(params);
        flipper.setMeasureAllChildren(false);
        for (int i = 0; i < delegates.size(); i++)
        {
            // Inserts at index keyAt(i) while delegates.get(i) treats i as a key; the two agree
            // only because the keys run 0, 1, 2.
            flipper.addView(delegates.get(i).createView(mLayoutInflater, parent), delegates.keyAt(i));
        }
        return flipper;
    }

    @Override
    public ViewHolder createViewHolder(View view)
    {
        // The pool reads children by TEMPLATE_INDEX, so the view must be a flipper made by
        // createView.
        return new ViewHolderPool((ViewFlipper)view);
    }

    @Override
    public void fillImagePool(ListImagesPool imagePool)
    {
        super.fillImagePool(imagePool);
        // Once prepareSize has run, this is the decorated resizer URL, not the raw page URL.
        imagePool.prefetch(mImageUrl);
    }

    @Override
    public void fillView(final View view, final ViewHolder viewHolder, final ListImagesPool imagePool)
    {
        final ViewFlipper flipper = (ViewFlipper)view;
        final ViewHolderPool viewHoldersPool = (ViewHolderPool)viewHolder;
        // The image is looked up with the BIG holder's full image view as its target, whichever
        // template ends up shown.
        final Drawable image = imagePool.getImage(mImageUrl,
                viewHoldersPool.getConcreteViewHolder(TemplateType.BIG).mFullImageView);

        final LinkViewHolder holder;
        // Because && binds tighter than ||, a null image reaches the full layout only through a
        // stored BIG. Example: a first fill with no image shows the thumbnail; a later fill with a
        // big image switches to full and stays there.
        if (mTemplateType == TemplateType.BIG
                || image != null && LinkViewHelper.isBigImage(mContext, image))
        {
            holder = viewHoldersPool.getConcreteViewHolder(TemplateType.BIG);
            delegates.get(TEMPLATE_INDEX_FULL).fillView(holder, image, mImageUrl);
            flipper.setDisplayedChild(TEMPLATE_INDEX_FULL);
            mTemplateType = TemplateType.BIG;
        } else if (mTemplateType == TemplateType.SMALL
                || image != null && LinkViewHelper.isSmallImage(mContext, image))
        {
            holder = viewHoldersPool.getConcreteViewHolder(TemplateType.SMALL);
            delegates.get(TEMPLATE_INDEX_SMALL).fillView(holder, image, mImageUrl);
            flipper.setDisplayedChild(TEMPLATE_INDEX_SMALL);
            mTemplateType = TemplateType.SMALL;
        }
        else
        {
            // Shows the thumbnail without storing a type, so a later fill with a loaded image can
            // still move to BIG or SMALL.
            holder = viewHoldersPool.getConcreteViewHolder(TemplateType.UNDEFINED);
            delegates.get(TEMPLATE_INDEX_THUMB).fillView(holder, image, mImageUrl);
            flipper.setDisplayedChild(TEMPLATE_INDEX_THUMB);
        }

        // The base fill gets the holder of the shown template, so shared fields are filled only in
        // the visible child.
        super.fillView(view, holder, imagePool);
    }

    @Override
    public void recycleView(final View view, final ViewHolder viewHolder, final ListImagesPool imagePool)
    {
        final ViewHolderPool pool = (ViewHolderPool)viewHolder;
        final Map<LinkAdapterItem.TemplateType, LinkViewHolder> holders = pool.getAllViewHolders();
        LinkViewHolder holder = null;
        // All three holders are released, not only the shown one, since successive fills can show
        // different templates in the same row.
        for (LinkAdapterItem.TemplateType type : holders.keySet())
        {
            holder = holders.get(type);

            super.recycleView(view, holder, imagePool);

            holder.recycleView();
            // Every holder's views are released, the BIG one's included, where the image is
            // registered.
            imagePool.recycleImageUsage(holder.mFullImageView);
            imagePool.recycleImageUsage(holder.mSmallImageView);
            imagePool.recycleImageUsage(holder.mThumbLandscapeImageView);
            imagePool.recycleImageUsage(holder.mThumbPortraitImageView);
        }
    }

    /**
     * Maps each TemplateType to the holder for the matching flipper child, with UNDEFINED mapped
     * to the thumbnail child; built once per flipper view.
     */
    private static class ViewHolderPool implements ViewHolder
    {
        private Map<TemplateType, LinkViewHolder> viewHolders = new HashMap<TemplateType, LinkViewHolder>();

        public ViewHolderPool(final ViewFlipper flipper)
        {
            viewHolders.put(TemplateType.BIG, new LinkViewHolder(flipper.getChildAt(TEMPLATE_INDEX_FULL)));
            viewHolders.put(TemplateType.SMALL, new LinkViewHolder(flipper.getChildAt(TEMPLATE_INDEX_SMALL)));
            viewHolders.put(TemplateType.UNDEFINED, new LinkViewHolder(flipper.getChildAt(TEMPLATE_INDEX_THUMB)));
        }

        public LinkViewHolder getConcreteViewHolder(final TemplateType type)
        {
            // The constructor puts all three enum values, so only a null type reaches this throw.
            if (!viewHolders.containsKey(type))
            {
                throw new IllegalArgumentException("LinkViewHolder for type " + type + " is not initialized!");
            }

            return viewHolders.get(type);
        }

        public Map<TemplateType, LinkViewHolder> getAllViewHolders()
        {
            // Returns the live map, not a copy.
            return viewHolders;
        }
    }

    public static int getBigImageWidth(final Context context)
    {
        // Valid only after prepareSize or measureTemplateImages; before that sFullImageDimens is
        // null and this throws NullPointerException. The context argument is not read.
        return sFullImageDimens.right;
    }

    public static int getBigImageHeight(final Context context)
    {
        return sFullImageDimens.bottom;
    }

    public static int getPortraitImageWidth(final Context context)
    {
        // Returns -1 until measureTemplateImages has run, as do the other thumbnail getters.
        return sPortImageWidth;
    }

    public static int getPortraitImageHeight(final Context context)
    {
        return sPortImageHeight;
    }

    public static int getLandscapeImageWidth(final Context context)
    {
        return sLandImageWidth;
    }

    public static int getLandscapeImageHeight(final Context context)
    {
        return sLandImageHeight;
    }

    public static void measureTemplateImages(final Context context, final int width)
    {
        Resources resources = context.getResources();
        // Must come first because sImagePadding, subtracted below, is set by measureImages.
        measureImages(context, width);

        sMinBigImageHeight = resources.getDimensionPixelSize(R.dimen.nf_post_link_full_image_minimun_height);
        sMinBigImageWidth = resources.getDimensionPixelSize(R.dimen.nf_post_link_full_image_minimun_width);

        // Landscape image size:
        sLandImageWidth = Math.round(resources.getDimension(R.dimen.link_thumb_template_landscape_image_width)
                - sImagePadding);
        // getDimension returns a float, so padding is subtracted before rounding: 120.5 px minus 8
        // px of padding gives 112.5, rounded to 113. The same height dimension serves landscape
        // and portrait.
        sLandImageHeight = Math.round(resources.getDimension(R.dimen.link_thumb_template_image_height)
                - sImagePadding);
        // Portrait image size:
        sPortImageWidth = Math.round(resources.getDimension(R.dimen.link_thumb_template_portrait_image_width)
                - sImagePadding);

        sPortImageHeight = Math.round(resources.getDimension(R.dimen.link_thumb_template_image_height)
                - sImagePadding);
        // Unlike the thumbnail sizes above, this minimum is not reduced by padding.
        sThumbImageMinSize = resources.getDimensionPixelSize(R.dimen.nf_post_link_thumb_minimum_size);
    }

    @Override
    public void prepareSize(int listItemWidth)
    {
        super.prepareSize(listItemWidth);
        // Remeasures on the first call (sMinBigImageHeight still -1) or when the list width
        // changes; the results are static, so one item's call serves all.
        if (sMinBigImageHeight < 0 || sListItemWidth != listItemWidth)
        {
            measureTemplateImages(mContext, listItemWidth);
            sListItemWidth = listItemWidth;
        }

        if (!TextUtils.isEmpty(mImageUrl))
        {
            // Replaces mImageUrl with a resizer URL carrying nine size values in LinkOptionSize
            // constructor order: big minimum width and height, full size, landscape, portrait,
            // then thumbnail minimum. An empty or null URL is left as is.
            mImageUrl = new LinkOptionSize(sMinBigImageWidth, sMinBigImageHeight,
                    sFullImageDimens.width(), sFullImageDimens.height(),
                    sLandImageWidth, sLandImageHeight,
                    sPortImageWidth, sPortImageHeight,
                    sThumbImageMinSize)
                    .decorateUrl(mImageUrl);
        }
    }

    /**
     * Pre-allocate memory
     */
    @Override
    public void preallocate(final ListImagesPool imagesPool)
    {
        super.preallocate(imagesPool);
        // Reserves memory for each output size LinkOptionSize.shouldResize can produce, including
        // the 1x1 it gives to images that are too small or too skewed.
        imagesPool.preallocateMemory(sLandImageWidth, sLandImageHeight, 8);
        imagesPool.preallocateMemory(sPortImageWidth, sPortImageHeight, 8);
        imagesPool.preallocateMemory(sFullImageDimens.width(), sFullImageDimens.height(), 8);
        imagesPool.preallocateMemory(sThumbImageMinSize, sThumbImageMinSize, 8);
        imagesPool.preallocateMemory(1, 1, 8);
    }

    /**
     * Carries a size rule inside the image URL and, through shouldResize, maps a source size to
     * one target: full when both sides exceed the big thresholds, otherwise 1x1, portrait,
     * landscape or square thumbnail.
     */
    public static class LinkOptionSize extends ImageSizeOption
    {
        private int ifHeightBigger;
        private int ifWidthBigger;
        private int thenUseWidth;
        private int thenUseHeight;
        private int elseIfSmallSquareSize;
        private int elseIfLandscapeWidth;
        private int elseIfLandscapeHeight;
        private int elseIfPortraitWith;
        private int elseIfPortraitHeight;

        private int mWidth;
        private int mHeight;

        public LinkOptionSize(int ifWidthBigger, int ifHeightBigger,
                              int thenUseWidth, int thenUseHeight,
                              int elseIfLandscapeWidth, int elseIfLandscapeHeight,
                              int elseIfPortraitWith, int elseIfPortraitHeight,
                              int elseIfSmallSquareSize)
        {
            this.ifWidthBigger = ifWidthBigger;
            this.ifHeightBigger = ifHeightBigger;

            this.thenUseHeight = thenUseHeight;
            this.thenUseWidth = thenUseWidth;

            this.elseIfPortraitHeight = elseIfPortraitHeight;
            this.elseIfPortraitWith = elseIfPortraitWith;

            this.elseIfLandscapeWidth = elseIfLandscapeWidth;
            this.elseIfLandscapeHeight = elseIfLandscapeHeight;

            this.elseIfSmallSquareSize = elseIfSmallSquareSize;
        }

        /**
         * Reads nine values in the main constructor's order; a shorter array throws
         * ArrayIndexOutOfBoundsException.
         */
        public LinkOptionSize(int[] options)
        {
            this(options[0], options[1], options[2], options[3], options[4], options[5], options[6], options[7],
                options[8]);
        }

        @Override
        public String decorateUrl(String url)
        {
            String encodedUrl = URLEncoder.encode(url);
            return ("resizer://" + "ImageSizeOption." + this.getClass().getName()
                    + "(" + ifWidthBigger + "," + ifHeightBigger + "," + thenUseWidth + "," + thenUseHeight + ","
                    + elseIfLandscapeWidth + "," + elseIfLandscapeHeight + ","
                    + elseIfPortraitWith + "," + elseIfPortraitHeight + ","
                    + elseIfSmallSquareSize
                    + ") url=" + encodedUrl);
        }

        @Override
        public boolean shouldResize(int sWidth, int sHeight)
        {
            // Both sides must exceed the thresholds strictly. With thresholds 300x200 and full
            // size 600x340, an 800x400 source gets 600x340, while 800x200 falls through.
            if (sWidth > ifWidthBigger && sHeight > ifHeightBigger)
            {
                mWidth = thenUseWidth;
                mHeight = thenUseHeight;
            }
            else if (sWidth < (elseIfSmallSquareSize / 2) && sHeight < (elseIfSmallSquareSize / 2))
            {
                // Both sides under half the square size give 1x1; the halving is integer division
                // (101 / 2 = 50), and with a square size of 100 a 40x40 source lands here.
                mWidth = 1;
                mHeight = 1;
            }
            else
            {
                // Ratios from 0.25 up to but not including 1 count as portrait and from 1 to 4 as
                // landscape, each also needing one side to reach that thumbnail's size.
                float ratio = (float) sWidth / sHeight;
                // With portrait 150x200 and square 100, a 120x160 source has ratio 0.75 but
                // reaches neither 150 wide nor 200 high, so it skips both thumbnails and gets
                // 100x100 since both sides are at least 100.
                if (ratio >= 0.25 && ratio < 1 && (sWidth >= elseIfPortraitWith || sHeight >= elseIfPortraitHeight)) {
                    mWidth = elseIfPortraitWith;
                    mHeight = elseIfPortraitHeight;
                } else if (ratio >= 1 && ratio <= 4 && (sWidth >= elseIfLandscapeWidth || sHeight >= elseIfLandscapeHeight)) {
                    mWidth = elseIfLandscapeWidth;
                    mHeight = elseIfLandscapeHeight;
                } else if ((sWidth >= elseIfSmallSquareSize && sHeight >= elseIfSmallSquareSize) || ratio >= 0.5 && ratio <= 2)
                {
                    // image is square or in a sane proportion to square
                    mWidth = elseIfSmallSquareSize;
                    mHeight = elseIfSmallSquareSize;
                }
                else
                {
                    // Remaining sources, such as a 60x300 strip (ratio 0.2, one side below 100),
                    // get 1x1.
                    mWidth = 1;
                    mHeight = 1;
                }
            }

            // Always reports a resize; getWidth and getHeight return the size picked above, so
            // they must be read after this call.
            return true;
        }

        @Override
        public int getWidth()
        {
            return mWidth;
        }

        @Override
        public int getHeight()
        {
            return mHeight;
        }
    }
}
