package com.tellerix.android.commons.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * This class hold a cache of typefaces, to allow .otf or .ttf types to be loaded 
 * into the application's layouts via the @see CustomTypeFaceTextView and @see CustomTypeFaceEditText
 * classes. 
 * 
 * Additional fonts can be added to the assets/fonts folder within the app if you want to use any of 
 * the custom views.
 *
 */
public class TypeFaceCache  {
	
	private final static String TAG = TypeFaceCache.class.getSimpleName();
	
	final static String FONT_FOLDER = "fonts/";
	final static String OTF_EXTENSION = ".otf";
	final static String TTF_EXTENSION = ".ttf";
	final static String FONT_ATTRIB_NAME = "typeFacePath";
	
	/**
	 * Keyed by the bare attribute value. For example, "Foo" resolves to fonts/Foo.ttf or
	 * fonts/Foo.otf.
	 */
	private static Map<String, Typeface> typeFaces = new HashMap<String, Typeface>();
	
	public static Typeface getTypeFace(Context context, String attbValue) {
		
		Typeface typeFace = typeFaces.get(attbValue);
		
		String typeFacePathBase = FONT_FOLDER + attbValue;
		
		// The .ttf file is tried first, so it wins when both files exist under one name.
		if (typeFace == null) {
			// attempting ttf
			String typeFacePath = typeFacePathBase + TTF_EXTENSION;
			try {
				typeFace = Typeface.createFromAsset(context.getAssets(), typeFacePath);
				Log.i(TAG, "Typeface created: " + typeFacePath);
				// Only successful loads are cached, so a missing font retries both asset reads on
				// every call.
				typeFaces.put(attbValue, typeFace);
			}
			catch (Throwable e) {}
		}

		if (typeFace == null) {
			// attempting otf
			String typeFacePath = typeFacePathBase + OTF_EXTENSION;
			try {
				typeFace = Typeface.createFromAsset(context.getAssets(), typeFacePath);
				Log.i(TAG, "Typeface created: " + typeFacePath);
				typeFaces.put(attbValue, typeFace);
			}
			catch (Throwable e) {}
		}

		// Callers receive null when neither file loads.
		if (typeFace == null) {
			Log.w(TAG, "Could not create " + typeFacePathBase + " typeface");
		}
		return typeFace;
	}
	
}
