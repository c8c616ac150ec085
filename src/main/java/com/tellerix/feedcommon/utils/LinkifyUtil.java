/*
 * Turns plain text into a SpannableString whose web addresses, mentions, hashtags, e-mail
 * addresses and street addresses become clickable spans. format hands the text to addLinks, which
 * asks the LinkifyManager which link types to look for, collects one LinkSpec per accepted match
 * and then drops overlapping matches. Web links are shown in a shortened form, so the text is
 * rebuilt and the output range of every later link is shifted by the change in length. Each
 * remaining link gets a URLSpanNoUnderline that sends clicks and color lookups back to the same
 * manager.
 */
package com.tellerix.feedcommon.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkifyUtil {

    /**
     * Appended where a shortened web path is cut.
     */
    private static final char ELLIPSIS_CHAR = (char) 8230;
    private static final Pattern MENTION_PATTERN = Pattern.compile("@[\\p{L}0-9_]+");
    private static final Pattern HASHTAG_PATTERN = Pattern.compile("#[\\p{L}0-9_]+");
    private static final Pattern WEB_PATTERN = Patterns.WEB_URL;
    private static final Pattern EMAIL_PATTERN = Patterns.EMAIL_ADDRESS;

    public enum LinkType {
        WEB(false, null, "http://", "https://", "rtsp://"),
        MENTION(true, ":", "profile:"),
        HASHTAG(true, ":#", "hashtag:"),
        EMAIL(false, null, "mailto:"),
        MAP(false, null)
        ;
        final String prefix;
        final String[] prefixes;
        final boolean cutPrefix;
        LinkType(boolean cutURLPrefix, String prefixMarker, String... utlPrefixes) {
            prefixes = utlPrefixes;
            cutPrefix = cutURLPrefix;
            prefix = prefixMarker;
        }
    }

    /**
     * Supplied by the caller of format; decides which types are searched, the color of each type's
     * spans and what a click does.
     */
    public interface LinkifyManager {

        public EnumSet<LinkType> getSupportedLinkTypes();
        public void onSelect(Context context, LinkType type, String value);
        public static final int COLOR_NONE = -1;
        public int getColor(LinkType type);
    }

    /**
     * Rejects a web match that directly follows '@', so the host part of an e-mail address is not
     * also linked as a web address.
     */
    private static final MatchFilter sUrlMatchFilter = new MatchFilter() {
        public final boolean acceptMatch(CharSequence s, int start, int end) {
            return (start == 0 || s.charAt(start-1) != '@');
        }
    };

    private static final TransformFilter sUrlTransformFilter = new TransformFilter() {
        public String transformUrl(final Matcher match, String url) {
            return url;
        }

        public String transformText(String url) {
            int pos = url.indexOf("://");
            if (pos > 0) {
                pos += 3;
                url = url.substring(pos);
            }
            if (url.startsWith("www.")) {
                url = url.substring(4);
            }
            pos = url.indexOf('/');
            if (pos != -1) {
                String end = url.substring(pos);
                if (end.length() > 15) {
                    end = end.substring(0, 15) + ELLIPSIS_CHAR;
                }
                url = url.substring(0, pos) + end;
            }
            return url;
        }
    };

    /**
     * Null or empty data yields an empty SpannableString without calling the manager.
     */
    public static SpannableString format(final String data, LinkifyManager linkifyManager) {
        SpannableString formatted;
        if (!TextUtils.isEmpty(data)) {
            formatted = new SpannableString(data);
            formatted = LinkifyUtil.addLinks(formatted, linkifyManager);
        } else {
            formatted = new SpannableString("");
        }
        return formatted;
    }

	/**
	 * Types are searched in the EnumSet's declaration order, and only WEB uses a transform filter,
	 * so only web links change the text. When links are found a new SpannableString is built from
	 * the rewritten text, so spans already on the input are not carried over; with no links the
	 * input is returned as is.
	 */
	private static final SpannableString addLinks(SpannableString spannable, LinkifyManager linkifyManager) {
        final ArrayList<LinkSpec> links = new ArrayList<LinkSpec>();
        final EnumSet<LinkType> linkTypes = linkifyManager.getSupportedLinkTypes();
        Iterator<LinkType> linkTypeIterator = linkTypes.iterator();
        LinkType linkType;
        while (linkTypeIterator.hasNext()) {
            linkType = linkTypeIterator.next();
            switch (linkType) {
                case WEB:
                    gatherLinks(links, spannable, WEB_PATTERN, linkType.prefixes, sUrlMatchFilter,
                            sUrlTransformFilter);
                    break;
                case MENTION:
                    gatherLinks(links, spannable, MENTION_PATTERN, linkType.prefixes, null, null);
                    break;
                case HASHTAG:
                    gatherLinks(links, spannable, HASHTAG_PATTERN, linkType.prefixes, null, null);
                    break;
                case EMAIL:
                    gatherLinks(links, spannable, EMAIL_PATTERN, linkType.prefixes, null, null);
                    break;
                case MAP:
                    gatherMapLinks(links, spannable, null);
                    break;
            }
        }
		// The rewrite below walks links in this sorted, start-ordered list, which lets one running
		// delta track how far every later link has moved.
		pruneOverlaps(links);

		if (links.size() != 0) {
	        int delta = 0;
		    String source = spannable.toString();
		    
		    LinkSpec link;
		    String appendBetween;
		    String subSequence;
		    String text;
		    for (Iterator<LinkSpec> i = links.iterator(); i.hasNext(); ) {
	            link = i.next();

	            // Source positions come from inStart/inEnd on the unchanged spannable, output
	            // positions from outStart/outEnd shifted by delta. For example, a 30-character web
	            // match shown as 20 characters makes delta -10, so a mention found at 50..58 is
	            // spanned at 40..48.
	            if (link.tFilter != null) {
	                subSequence = spannable.subSequence(link.inStart, link.inEnd).toString();
		            text = link.tFilter.transformText(subSequence);

	                link.outStart += delta;
	                link.outEnd += delta;

	                appendBetween = link.outStart > 0 ? source.substring(0, link.outStart) : "";
	                appendBetween += text;
	                if (link.outEnd < source.length()) {
	                    appendBetween += source.substring(link.outEnd);
	                }

	                source = appendBetween;
	                // The output range now covers the shortened text, not the original match.
	                link.outEnd = link.outStart + text.length();
	                delta += (text.length() - subSequence.length());
		        } else {
	                link.outStart += delta;
	                link.outEnd += delta;
                }

            }

            spannable = new SpannableString(source);
            
            for (LinkSpec linkSpec : links) {
                // The span keeps the full URL from makeUrl, so a click still sees the whole
                // address even when the text is shortened.
                final URLSpan urlSpan = new URLSpanNoUnderline(linkSpec.url, linkifyManager);
                spannable.setSpan(urlSpan, linkSpec.outStart, linkSpec.outEnd,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
		}
		return spannable;
	}

    @SuppressWarnings("unused")
    private static final void addLinkMovementMethod(TextView t) {
        MovementMethod m = t.getMovementMethod();

        if ((m == null || !(m instanceof LinkMovementMethod)) && t.getLinksClickable()) {
            t.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    private static final String makeUrl(String url, String[] prefixes,
            Matcher matcher, TransformFilter filter) {
        if (filter != null) {
            url = filter.transformUrl(matcher, url);
        }

        boolean hasPrefix = false;
        for (int i = 0; i < prefixes.length; i++) {
            if (url.regionMatches(true, 0, prefixes[i], 0,
                                  prefixes[i].length())) {
                hasPrefix = true;

                // Fix capitalization if necessary
                if (!url.regionMatches(false, 0, prefixes[i], 0,
                                       prefixes[i].length())) {
                    url = prefixes[i] + url.substring(prefixes[i].length());
                }

                break;
            }
        }
        if (!hasPrefix) {
            url = prefixes[0] + url;
        }

        return url;
    }

    private static final void gatherLinks(ArrayList<LinkSpec> links,
            Spannable s, Pattern pattern,
            String[] schemes, MatchFilter matchFilter, TransformFilter transformFilter) {
        Matcher m = pattern.matcher(s);

        while (m.find()) {
            int start = m.start();
            int end = m.end();

            // A null match filter accepts every match.
            if (matchFilter == null || matchFilter.acceptMatch(s, start, end)) {
                LinkSpec spec = new LinkSpec(transformFilter);
                // m.group(0) is the whole match; in and out ranges both start as the match bounds.
                String url = makeUrl(m.group(0), schemes, m, transformFilter);

                spec.url = url;
                spec.setStart(start);
                spec.setEnd(end);

                links.add(spec);
            }
        }
    }

    /**
     * WebView.findAddress returns only the first address in the text it is given, so the text
     * after each address is searched again and base keeps the offset of that rest in the whole
     * text. For example, an address at 10..30 is stored as 10..30, the search goes on from 30, and
     * an address at 5..20 in the rest is stored as 35..50.
     */
    private static final void gatherMapLinks(ArrayList<LinkSpec> links,
            Spannable s, TransformFilter transformFilter) {
        String string = s.toString();
        String address;
        int base = 0;

        while ((address = WebView.findAddress(string)) != null) {
            int start = string.indexOf(address);

            if (start < 0) {
                break;
            }

            LinkSpec spec = new LinkSpec(transformFilter);
            int length = address.length();
            int end = start + length;

            spec.setStart(base + start);
            spec.setEnd(base + end);
            string = string.substring(end);
            base += end;

            String encodedAddress = null;

            try {
                encodedAddress = URLEncoder.encode(address, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                // The text has already been advanced, so a failed encoding only skips this
                // address.
                continue;
            }

            // Map links carry the address as the query of a geo URI.
            spec.url = "geo:0,0?q=" + encodedAddress;
            links.add(spec);
        }
    }

    /**
     * After sorting by start, with the longer span first on equal starts, only neighbours are
     * compared. A neighbour inside the current span is removed; of two partly overlapping spans
     * the shorter is removed, and when they are the same length both stay. For example, 0..10 and
     * 5..8 keep 0..10, while 0..6 and 4..12 keep 4..12.
     */
    private static final void pruneOverlaps(ArrayList<LinkSpec> links) {
        Comparator<LinkSpec> c = new Comparator<LinkSpec>() {
            public final int compare(LinkSpec a, LinkSpec b) {
                if (a.inStart < b.inStart) {
                    return -1;
                }

                if (a.inStart > b.inStart) {
                    return 1;
                }

                // We want the longest one to come first

                if (a.inEnd < b.inEnd) {
                    return 1;
                }

                if (a.inEnd > b.inEnd) {
                    return -1;
                }

                return 0;
            }

            @Override
            public final boolean equals(Object o) {
                return false;
            }
        };

        Collections.sort(links, c);

        int len = links.size();
        int i = 0;

        while (i < len - 1) {
            LinkSpec a = links.get(i);
            LinkSpec b = links.get(i + 1);
            int remove = -1;

            // Check if a and b overlap. If so, remove none or
            // the shorter one, if they're not the same length (favor
            // the longer one)
            if ((a.inStart <= b.inStart) && (a.inEnd > b.inStart)) {
                if (b.inEnd <= a.inEnd) {
                    remove = i + 1;
                } else if ((a.inEnd - a.inStart) > (b.inEnd - b.inStart)) {
                    remove = i + 1;
                } else if ((a.inEnd - a.inStart) < (b.inEnd - b.inStart)) {
                    remove = i;
                }

                if (remove != -1) {
                    links.remove(remove);
                    len--;
                    // i is not advanced, so the span now at i is checked against its new
                    // neighbour.
                    continue;
                }
            }

            i++;
        }
    }

    /**
     * In the shown code only sUrlTransformFilter implements this; makeUrl applies transformUrl
     * before adding a prefix, and addLinks applies transformText to the shown text.
     */
    interface TransformFilter {
        /**
         * Returns the text to show in place of the matched text.
         */
        public String transformText(String text);

        /**
         * Returns the URL the matched text links to.
         */
        public String transformUrl(final Matcher match, String url);
    }

    /**
     * Called with a match's bounds before a LinkSpec is made; false drops the match.
     */
    private interface MatchFilter {
        public boolean acceptMatch(CharSequence s, int start, int end);
    }
}
