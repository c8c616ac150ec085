package com.tellerix.android.twitterfeed.extras;

import android.graphics.BitmapFactory;
import android.util.Log;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.twitterfeed.models.TemplateLogic;

import org.json.JSONObject;

public class FetchTools {

	private static final String TAG = FetchTools.class.getSimpleName();
	
	// try direct and indirect links: resolve direct media link (use INQ grabber otherwise)		
	/**
	 * use this to find <b>thumbnail</b><br>
	 * handle any possible media / img URL<br>
	 * images might be NULL (in case of failed parse)
	 * retrieve json object with images to load
	 * <li>title (maybe empty)  : String
	 * <li>text  (maybe empty)  : String
	 * <li>image_url (maybe null) : String (null if uncertain parse)
	 * <li>image_width  : Int
	 * <li>image_height : Int
	 * @param url
	 * @return json object with title, text, img(s) 
	 * @throws Exception
	 */
	public static JSONObject fetchImageByUrl (String url,
			                                  int    screenWidth,
			                                  int    screenHeight) 
	    throws Exception	
	{
		// Stays null when a direct link was found but its header could not be read or the image is
		// not allowed; that case does not fall back to the grabber.
		JSONObject result_json = null;
		// A non-null direct link decides the path: the grabber is asked only when no direct link
		// is found.
		String imgUrl = HTTPHelper.getDirectMediaFromUrl(url);								
		if (imgUrl != null) {				
			// validate Image (ignore anything else than Image)							
			BitmapFactory.Options opts = HTTPHelper.getBitmapHeaderFromUrl(imgUrl);							
			if ((opts != null) && TemplateLogic.isImageAllowed(opts)) {
				// got supported Image
				int img_h = opts.outHeight;
				int img_w = opts.outWidth;
				Log.e(TAG,"DIRECT_MEDIA: ["+imgUrl+"] "+opts.outMimeType+" size "+img_w+"x"+img_h);
				// format: { title, text, image_url, image_width, image_height }
				result_json = new JSONObject();
				// Empty title and text keep the same keys as the grabber reply, so callers read
				// one shape from either path.
				result_json.put("title","");
				result_json.put("text","");
				result_json.put("image_url",imgUrl);
				result_json.put("image_width",img_w);
				result_json.put("image_height",img_h);			
			} else {		
				// got something but not image...					
				if (opts == null) {
					// HEAD ERROR
					Log.e(TAG,"DIRECT_MEDIA: ["+imgUrl+"] (invalid) network error!");
				} else {
					// INVALID MEDIA
					Log.e(TAG,"DIRECT_MEDIA: ["+imgUrl+"] (invalid) "+opts.outMimeType+" size "+opts.outWidth+"x"+opts.outHeight);
				}
			}														
		} else {
			// NO VALID Direct Media link found: resort to external provider
			result_json = INQGrabberTools.extractImagesFromLink(url,screenWidth,screenHeight);
		}
		return result_json;
	}
	
}
