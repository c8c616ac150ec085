package com.tellerix.launcher;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * XML helpers for PanelManager's panels.xml.
 */
public class XmlUtils {

    /**
     * Moves the parser to the document's first start tag and checks that it is the expected root;
     * the platform's own helper does the work.
     */
    public static void beginDocument(XmlPullParser parser, String firstElementName)
            throws XmlPullParserException, IOException {
        com.android.internal.util.XmlUtils.beginDocument(parser, firstElementName);
    }
}
