/*
 * Lays out two portrait photo posts side by side as one list item, forwarding id, image, view and
 * listener calls to the left and right PortraitPhotoAdapterItem halves. The paired view holder
 * carries each half's sub-view and holder, so fillView and recycleView hand each half only its own
 * part of the layout. Image target sizes are measured once for a given list width and kept in
 * static fields shared by every instance; prepareSize must run before images are requested so each
 * half's URL is decorated with those sizes.
 */
package com.tellerix.android.newsfeed.templates;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tellerix.android.commons.downloader.ImageSizeOption;
import com.tellerix.android.commons.downloader.ListImagesPool;
import com.tellerix.android.newsfeed.model.AdapterItem;
import com.tellerix.android.newsfeed.model.DataSetChangedListener;
import com.tellerix.android.newsfeed.model.MultipleIdsItem;
import com.tellerix.android.newsfeed.model.ViewHolder;
import com.tellerix.fbnewsfeed.R;

import java.util.ArrayList;
import java.util.List;

public class DoublePortraitPhotoAdapterItem implements AdapterItem, MultipleIdsItem<String> {

    private Context mContext;
    private PortraitPhotoAdapterItem mLeft;
    private PortraitPhotoAdapterItem mRight;
    private LayoutInflater mLayoutInflater;
    private int mType;

    /**
     * Shared across all instances; recomputed by prepareSize only when the list width changes or
     * nothing has been measured yet.
     */
    private static ImageSizeOption sLeftSizeOption;
    private static ImageSizeOption sRightSizeOption;
    private static Rect sLeftImageDimens;
    private static Rect sRightImageDimens;
    /**
     * -1 means no width has been measured, so the first real width always differs and triggers a
     * measurement.
     */
    private static int sListItemWidth = -1;

    public DoublePortraitPhotoAdapterItem(Context ctx, LayoutInflater layoutInflater,
            PortraitPhotoAdapterItem left, PortraitPhotoAdapterItem right, int doublePhotoType) {
        mContext = ctx;
        mLeft = left;
        mRight = right;
        mType = doublePhotoType;
        mLayoutInflater = layoutInflater;
    }

    @Override
    public int getItemType() {
        return mType;
    }

    @Override
    public String getId() {
        // Concatenates both ids, e.g. left "12" and right "34" give "1234".
        return mLeft.getId() + mRight.getId();
    }

    @Override
    public View createView(ViewGroup parent) {
        View view = mLayoutInflater.inflate(R.layout.nf_post_photo_portrait_double, parent, false);
        Resources res = parent.getContext().getResources();
        // Both halves get the same message tweaks; each photo sub-view holds its own post_message
        // text view.
        tweakView(res, view.findViewById(R.id.photo1));
        tweakView(res, view.findViewById(R.id.photo2));
        return view;
    }

    @Override
    public List<String> getAllIds() {
        List<String> allIds = new ArrayList<String>();
        allIds.add(mLeft.getId());
        allIds.add(mRight.getId());
        return allIds;
    }

    @Override
    public boolean containsId(String id) {
        // True when either half has the id; the right half is checked only if the left one does
        // not match.
        return mLeft.getId().equals(id) ? true : mRight.getId().equals(id);
    }

    private void tweakView(Resources res, View root) {
        tweakCommentsView(res, root);
    }

    private void tweakCommentsView(Resources res, View root) {
        int messageMaxLines = res.getInteger(R.integer.nf_post_double_portrait_message_max_lines);
        // Read as pixels and applied with COMPLEX_UNIT_PX so the dimension is not scaled a second
        // time.
        float messageTextSize = res.getDimensionPixelSize(R.dimen.nf_post_text_small);

        TextView messageView = (TextView) root.findViewById(R.id.post_message);
        messageView.setMaxLines(messageMaxLines);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_PX, messageTextSize);
    }

    @Override
    public ViewHolder createViewHolder(View view) {
        return new DoublePortraitPhotoViewHolder(view, mLeft, mRight);
    }

    @Override
    public void fillImagePool(ListImagesPool imagePool) {
        mLeft.fillImagePool(imagePool);
        mRight.fillImagePool(imagePool);
    }

    @Override
    public void fillView(View view, ViewHolder viewHolder, ListImagesPool imagePool) {
        DoublePortraitPhotoViewHolder holder = (DoublePortraitPhotoViewHolder) viewHolder;
        // Each half fills only its own sub-view with the holder built for it in the paired view
        // holder.
        mLeft.fillView(holder.leftView, holder.leftHolder, imagePool);
        mRight.fillView(holder.rightView, holder.rightHolder, imagePool);
    }

    @Override
    public void recycleView(View view, ViewHolder viewHolder, ListImagesPool imagePool) {
        DoublePortraitPhotoViewHolder holder = (DoublePortraitPhotoViewHolder) viewHolder;
        mLeft.recycleView(holder.leftView, holder.leftHolder, imagePool);
        mRight.recycleView(holder.rightView, holder.rightHolder, imagePool);
    }

    private static void measureImages(Context ctx, int width) {
        // Inflates a throwaway copy of the layout and measures it at the exact list width with
        // unspecified height, then reads each image's measured size minus its paddings.
        int height = ctx.getResources().getDimensionPixelSize(R.dimen.double_photo_height);
        View photoTemplate = LayoutInflater.from(ctx)
                .inflate(R.layout.nf_post_photo_portrait_double, null);

        ImageView leftImage = (ImageView) photoTemplate.findViewById(R.id.photo1).findViewById(
                R.id.image);
        ImageView rightImage = (ImageView) photoTemplate.findViewById(R.id.photo2).findViewById(
                R.id.image);

        photoTemplate.setLayoutParams(new RelativeLayout.LayoutParams(width, height));
        photoTemplate.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.UNSPECIFIED));

        sLeftImageDimens = new Rect(0, 0, BaseAdapterItem.getImageWidthWithoutPaddings(leftImage),
                BaseAdapterItem.getImageHeightWithoutPaddings(leftImage));
        sRightImageDimens = new Rect(0, 0, BaseAdapterItem.getImageWidthWithoutPaddings(rightImage),
                BaseAdapterItem.getImageHeightWithoutPaddings(rightImage));
    }

    @Override
    public void prepareSize(int listItemWidth) {
        // For example, a first call with 720 measures; another call with 720 reuses the cached
        // options; a call with 1080 measures again and stores 1080.
        if (sLeftImageDimens == null || sRightImageDimens == null
                || listItemWidth != sListItemWidth) {
            measureImages(mContext, listItemWidth);
            sLeftSizeOption = ImageSizeOption.exactly(sLeftImageDimens.width(),
                    sLeftImageDimens.height());
            sRightSizeOption = ImageSizeOption.exactly(sRightImageDimens.width(),
                    sRightImageDimens.height());
            sListItemWidth = listItemWidth;
        }

        // Runs on every call, so each half's URL is decorated even when the sizes come from the
        // cache.
        mLeft.decorateUrl(sLeftSizeOption);
        mRight.decorateUrl(sRightSizeOption);
    }

    @Override
    public void preallocate(ListImagesPool imagesPool) {
        mLeft.preallocate(imagesPool);
        mRight.preallocate(imagesPool);
    }

    @Override
    public void setDataSetChangedListener(DataSetChangedListener listener) {
        // Both halves report to the same listener, so a change in either half notifies the one
        // list.
        mLeft.setDataSetChangedListener(listener);
        mRight.setDataSetChangedListener(listener);
    }
}
