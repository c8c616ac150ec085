/*
 * Adds the poster's message above an expanded post. It chooses a short or long status layout from
 * what the page provides: its own message, else its description, else only a place. When none of
 * these exist, it hides the parent group. Wall posts are skipped entirely.
 */
package com.tellerix.android.newsfeed.expanded;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.tellerix.android.facebook.lib.newsfeed.FacebookNewsFeedPage;
import com.tellerix.android.newsfeed.templates.TextViewFillerHelper;
import com.tellerix.fbnewsfeed.R;

public class ExpandedPostUserMessageViewFactory {

    /**
     * The layout is inflated into parentGroup and attached. inflate then returns parentGroup, so
     * the message view is looked up there. A message of at most short_status_message_max_chars
     * characters gets the short layout. A place-only post also gets the short layout, with a null
     * message.
     */
    static void fillUserMessageView(Context context, ViewGroup parentGroup,
            FacebookNewsFeedPage newsFeedPage) {

        if (shouldShowUserMessage(newsFeedPage)) {

            String message = null;
            String userMessage = newsFeedPage.getMessage();
            // The value -1 means no content was found. It leads to hiding parentGroup instead of
            // inflating anything.
            int layoutId = -1;

            if (!TextUtils.isEmpty(userMessage)) {
                message = userMessage;
                if (message.length() <= context.getResources().getInteger(
                        R.integer.short_status_message_max_chars)) {
                    layoutId = R.layout.status_short_content;
                }
                else {
                    layoutId = R.layout.status_long_content;
                }

            }
            else {
                String pageDescription = newsFeedPage.getDescription();
                if (!TextUtils.isEmpty(pageDescription)) {
                    // there is no status text but post has description
                    message = pageDescription;
                    layoutId = R.layout.status_long_content;

                }
                else if (newsFeedPage.getPlace() != null) {
                    layoutId = R.layout.status_short_content;
                }
            }

            if (layoutId != -1) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

                View contentItemView = inflater.inflate(layoutId, parentGroup);
                TextView postStatusTextView = (TextView) contentItemView
                        .findViewById(R.id.message_text);
                TextViewFillerHelper.fillText(postStatusTextView, message);
            }
            else {
                parentGroup.setVisibility(View.GONE);
            }
        }
    }

    private static boolean shouldShowUserMessage(FacebookNewsFeedPage newsFeedPage) {
        // wall posts show their message in the post body instead
        return newsFeedPage.getFeedType() != FacebookNewsFeedPage.NewsFeedType.WALL_POST;
    }
}
