/*
 * A URLSpan drawn bold, without underline and in a color chosen per link type by the
 * LinkifyManager. The type is found again from the URL prefix each time the span is drawn or
 * clicked. On click the value handed to the manager is the URL with its type's marker cut off for
 * mentions and hashtags, or the full URL for the other types.
 */
package com.tellerix.feedcommon.utils;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.view.View;

import com.tellerix.feedcommon.utils.LinkifyUtil.LinkType;
import com.tellerix.feedcommon.utils.LinkifyUtil.LinkifyManager;

class URLSpanNoUnderline extends URLSpan {

    private LinkifyManager mLinkifyManager;

    public URLSpanNoUnderline(String url, LinkifyManager linkifyManager) {
        super(url);
        mLinkifyManager = linkifyManager;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        // The base call sets the link color and underline, so the overrides must come after it.
        super.updateDrawState(ds);
        ds.setUnderlineText(false);
        ds.setFakeBoldText(true);
        LinkType linkType = getLinkType(getURL());
        int color = mLinkifyManager.getColor(linkType);
        // COLOR_NONE keeps the color set by the base call.
        if (color != LinkifyManager.COLOR_NONE) {
            ds.setColor(color);
        }
    }

    @Override
    public void onClick(View widget) {
        Context context = widget.getContext();
        final String uri = getURL();
        final LinkType linkType = getLinkType(uri);
        String text = uri;
        if (linkType.cutPrefix) {
            final String prefix = linkType.prefix;
            final int startIndex = text.indexOf(prefix);
            // A failed substring ends the click without calling the manager.
            try {
                text = text.substring(startIndex + prefix.length());
            } catch (Exception e) {
                // ignore
                return;
            }
        }
        mLinkifyManager.onSelect(context, linkType, text);
    }

    /**
     * Returns the first type in declaration order with a matching prefix. MAP has no prefixes, so a
     * URL that matches none (a geo: link) is a MAP link.
     */
    private LinkType getLinkType (String uri) {
        for (LinkType type : LinkType.values()) {
            if (type.prefixes != null) {
                for (String prefix : type.prefixes) {
                    if (uri.startsWith(prefix)) {
                        return type;
                    }
                }
            }
        }
        return LinkType.MAP;
    }

}
