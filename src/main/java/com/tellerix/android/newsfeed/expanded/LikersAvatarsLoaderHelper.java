/*
 * Fills a container with one avatar view for each post liker; each view is sized from dimension
 * resources and followed by a right margin as spacing. fillLikersAvatars reads both sizes into
 * static fields before adding any views, and addView reads those fields, so it must run only after
 * they are set. A liker that is present gets its picture through the async image manager, with a
 * placeholder shown meanwhile; a null entry shows the placeholder directly.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tellerix.facebook.model.FacebookUser;
import com.tellerix.fbnewsfeed.R;

public class LikersAvatarsLoaderHelper {
    
    static final int MAX_AVATARS = 6;

    private static int sAvatarSize;
    private static int sAvatarsSpacing;
    

    
    public static void fillLikersAvatars(Context ctx, AsyncImageDowloaderManager asyncImageDowloaderManager, FacebookUser[] postLikers, ViewGroup vAvatarsContainer) {
        
        // Null or empty input leaves the container untouched, including its visibility.
        if (postLikers == null || postLikers.length == 0) return;
        
        sAvatarSize = ctx.getResources().getDimensionPixelOffset(R.dimen.avatar_size_bigger);
        sAvatarsSpacing = ctx.getResources().getDimensionPixelOffset(R.dimen.likers_avatars_list_spacing);
        
        for (FacebookUser liker : postLikers) {
            ImageView imageView = new ImageView(ctx);
            Drawable tmpDrawable = ctx.getResources().getDrawable(R.drawable.ic_avatar); 
            if (liker != null) {
                String userPictureUrl = liker.getAvatarUrl();
                asyncImageDowloaderManager.setImageDrawable(userPictureUrl, imageView, tmpDrawable, 0);
            } else {
                imageView.setImageDrawable(tmpDrawable);
                imageView.setVisibility(View.VISIBLE);
            }
            
            addView(imageView, vAvatarsContainer);
        }

        vAvatarsContainer.setVisibility(View.VISIBLE);
    }

    
    private static void addView(View view, ViewGroup parent) {
        // The params are square: for example, a 48px avatar with 8px spacing takes 56px of row
        // width.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(sAvatarSize, sAvatarSize);
        lp.setMargins(0, 0, sAvatarsSpacing, 0);
        parent.addView(view, lp);
    }
}
