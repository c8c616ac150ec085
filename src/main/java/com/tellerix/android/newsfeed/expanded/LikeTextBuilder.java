/*
 * Turns the like state of a post into a sentence and styles it for display. buildString builds the
 * text from string and plural resources in a fixed order: a lead-in for the viewer, then the
 * liker's name, then a count of others, then a verb phrase. The span overload takes such text and
 * highlights the viewer word, the count of others and the name by finding them with indexOf, so it
 * expects text built from the same inputs.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.content.res.Resources;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;

import com.tellerix.fbnewsfeed.R;

public class LikeTextBuilder {

    /**
     * Example: userLikesIt true, nameOfLiker "Ann" and othersLikeItCount 3 give the you-comma
     * lead-in, then "Ann", then the plural others phrase for 2, then like_str_like_this. If
     * userLikesIt is false and the count is 0 or below, the no-one string is returned instead.
     */
    private static String buildString(Resources res, boolean userLikesIt, String nameOfLiker, int othersLikeItCount) {
        String result;
        
        StringBuffer stringResult = new StringBuffer();
        
        if (userLikesIt || othersLikeItCount > 0) {
            if (userLikesIt) {
                if (othersLikeItCount < 1) {
                    stringResult.append(res.getString(R.string.like_str_you));  //"you"
                } else if (othersLikeItCount == 1){
                    stringResult.append(res.getString(R.string.like_str_you_and)); //"you and"
                } else {
                    stringResult.append( res.getString(R.string.like_str_you_comma)); //"you, "
                }
            }
            
            
            if (!TextUtils.isEmpty(nameOfLiker)) {
                stringResult.append(nameOfLiker.toString());
            }
                
            

            // Counts below 2 add no others phrase, so a single other liker shows up only through
            // nameOfLiker, when one is given.
            if (othersLikeItCount >= 2) {
              //"34 others" or "one other"
                int othersCount = TextUtils.isEmpty(nameOfLiker) ? othersLikeItCount : othersLikeItCount -1;
                String others = res.getQuantityString(R.plurals.like_str_others, othersCount, othersCount);
                stringResult.append(others);
            }
            
            // like_str_likes_this is used only when the viewer does not like it and exactly one
            // other does; every other case, including the viewer alone, takes like_str_like_this.
            if (!userLikesIt && othersLikeItCount == 1) { 
                stringResult.append( res.getString(R.string.like_str_likes_this));
            } else {
                stringResult.append( res.getString(R.string.like_str_like_this));             
            }

            result = stringResult.toString();
           
        } else {
            result = res.getString(R.string.like_str_no_one_like);
        }       
       
        return result;
    }
    
    /**
     * Returns the plain String from buildString with no spans attached; the other overload is the
     * one that adds them.
     */
    public static CharSequence buildSpannableString(Context ctx, boolean userLikestIt, String nameOfLiker, int otherLikersCount) {
        return buildString(ctx.getResources(), userLikestIt, nameOfLiker, otherLikersCount);
    }
    
    /**
     * Gives the whole text the base appearance, then lays the highlighted appearance over the
     * first match of the viewer string, the digits of the others count and the name. Any piece not
     * found in likeStr keeps only the base style.
     */
    public static SpannableString buildSpannableString(Context ctx, String likeStr, String nameOfLiker, int otherLikersCount) {

        SpannableString sstr = new SpannableString(likeStr);
        int appearanceItalic = R.style.newsfeed_text_overlay_likestring;
        int appearanceGreyItalic = R.style.newsfeed_text_overlay_likestring_hightlighted;

        setStyle(ctx, sstr, appearanceItalic, 0, likeStr.length());

        String you = ctx.getResources().getString(R.string.like_str_you);
        if (you != null) {
            setStyle(ctx, sstr, appearanceGreyItalic, likeStr, you);
        }

        // Uses the same count as buildString, so the digits searched for match those passed to the
        // plural resource; for example, 5 likers with a name searches for "4".
        if (otherLikersCount > 1) {
            setStyle(ctx, sstr, appearanceGreyItalic, likeStr,
                    String.valueOf(TextUtils.isEmpty(nameOfLiker) ? otherLikersCount
                            : otherLikersCount - 1));
        }
        
        if (!TextUtils.isEmpty(nameOfLiker)) {
          setStyle(ctx, sstr, appearanceGreyItalic, likeStr, nameOfLiker);
        }

        return sstr;
    }
    
    /**
     * Matches only the first occurrence of styledText, and the span covers exactly its length.
     */
    private static void setStyle(Context ctx, SpannableString sstr, int styleId, String fullText, String styledText) {
        int index = fullText.indexOf(styledText);
        if (index != -1) {
            setStyle(ctx, sstr, styleId, index, index + styledText.length());
        }
    }

    /**
     * Each call adds a new TextAppearanceSpan instance, so one span is never shared between
     * ranges.
     */
    private static void setStyle(Context ctx, SpannableString sstr, int styleId, int start, int end) {
        sstr.setSpan(new TextAppearanceSpan(ctx, styleId), start, end,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }
}
