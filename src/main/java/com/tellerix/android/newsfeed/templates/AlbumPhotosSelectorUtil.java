/*
 * Chooses up to three album photos for a collage of a given size and orders them. A photo fits a
 * slot only when scaling it up to the slot would take less than twice its width and less than
 * twice its height. The layout is one half-width, full-height slot plus two half-width,
 * half-height slots. Photos are picked greedily in array order from a LinkedHashSet, and each pick
 * is removed, so no photo is used twice. The result is null when nothing fits.
 */
package com.tellerix.android.newsfeed.templates;

import com.tellerix.facebook.model.Photo;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class AlbumPhotosSelectorUtil {

    /**
     * Scale is target divided by photo size. With a 300 px target, a 200 px photo gives 1.5 and
     * passes, while a 150 px photo gives exactly 2 and fails.
     */
    private static final float MAX_SCALE = 2;

    /**
     * Selects best photos from album.
     * @param photos - list of all photos in album
     * @param width - target width of resulting collage
     * @param height - target height of resulting collage
     * @return best photos or null
     */
    public static Photo[] selectBestPhotos(Photo[] photos, float width, float height) {
        if (photos == null || photos.length == 0) {
            return null;
        }

        // The LinkedHashSet keeps album order and drops photos that Photo's equals and hashCode
        // treat as duplicates.
        Set<Photo> allPhotos = new LinkedHashSet<>(Arrays.asList(photos));
        return selectBestPhotos(allPhotos, width, height);
    }

    private static Photo[] selectBestPhotos(Set<Photo> allPhotos, float width, float height) {
        // Order matters: the first photo fit for the tall slot is taken before the two quarter
        // slots search what remains.
        Photo bestSingle = removeBestPhoto(allPhotos, width / 2, height);

        Photo bestOnSecond = removeBestPhoto(allPhotos, width / 2, height / 2);
        Photo secondOnSecond = removeBestPhoto(allPhotos, width / 2, height / 2);

        Photo[] selectedPhotos;

        if (bestSingle == null) {
            selectedPhotos = null;
        } else if (bestOnSecond == null && secondOnSecond == null) {
            selectedPhotos = selectSinglePhoto(bestSingle, allPhotos, width, height);
        } else if (secondOnSecond == null) {
            // With only one quarter-sized photo, a two-photo layout needs it to also fill a tall
            // slot. If it cannot, another tall-fit photo is tried, and failing that a single
            // full-size photo.
            if (isBigEnough(bestOnSecond, width / 2, height)) {
                selectedPhotos = new Photo[] {bestSingle, bestOnSecond};
            } else {
                Photo nextSingle = removeBestPhoto(allPhotos, width / 2, height);
                if (nextSingle != null) {
                    selectedPhotos = new Photo[] {bestSingle, nextSingle};
                } else {
                    selectedPhotos = selectSinglePhoto(bestSingle, allPhotos, width, height);
                }
            }
        } else {
            // The tallest of the three, by pixel height, moves to the front. On ties the default
            // order is kept.
            if (bestOnSecond.height > bestSingle.height && bestOnSecond.height > secondOnSecond.height) {
                selectedPhotos = new Photo[] {bestOnSecond, bestSingle, secondOnSecond};
            } else if (secondOnSecond.height > bestSingle.height && secondOnSecond.height > bestOnSecond.height) {
                selectedPhotos = new Photo[] {secondOnSecond, bestSingle, bestOnSecond};
            } else {
                selectedPhotos = new Photo[] {bestSingle, bestOnSecond, secondOnSecond};
            }
        }

        return selectedPhotos;
    }

    /**
     * Keeps the tall-slot photo if it also fills the whole width and height, and otherwise takes
     * the next photo that does.
     */
    private static Photo[] selectSinglePhoto(Photo single, Set<Photo> allPhotos, float width, float height) {
        Photo[] selectedPhotos;
        if (isBigEnough(single, width, height)) {
            selectedPhotos = new Photo[] {single};
        } else {
            Photo nextSingle = removeBestPhoto(allPhotos, width, height);
            if (nextSingle != null) {
                selectedPhotos = new Photo[] {nextSingle};
            } else {
                selectedPhotos = null;
            }
        }
        return selectedPhotos;
    }

    private static Photo removeBestPhoto(Set<Photo> allPhotos, float width, float height) {
        Iterator<Photo> iter = allPhotos.iterator();
        Photo next;
        while (iter.hasNext()) {
            Photo p = iter.next();
            if (isBigEnough(p, width, height)) {
                iter.remove();
                next = p;
                return next;
            }
        }
        next = null;
        return next;
    }

    private static boolean isBigEnough(Photo p, float width, float height) {
        return getScale(p.width, width) < MAX_SCALE && getScale(p.height, height) < MAX_SCALE;
    }

    /**
     * The int size is promoted to float. A zero size gives Infinity, or NaN when the target is
     * also zero, so such a photo never counts as big enough.
     */
    private static float getScale(int size, float targetSize) {
        return targetSize / size;
    }

}
