package com.tellerix.android.twitterfeed.extras;

import android.os.Bundle;

import com.tellerix.android.commons.view.HTTPHelper;
import com.tellerix.android.inqtwitterfeedlib.LinkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class INQGrabberTools {

	/**
	 * Sends screen size and url to the grabber. A reply that is not a JSON array throws to the
	 * caller instead of giving the empty result.
	 */
	static JSONObject extractImagesFromLink(String url, int screenWidth, int screenHeight) throws Exception {
		
		Bundle inqGrabberPostData = new Bundle();
		inqGrabberPostData.putString("screenwidth",  Integer.toString(screenWidth));
		inqGrabberPostData.putString("screenheight", Integer.toString(screenHeight));
		inqGrabberPostData.putString("url", url);
		String inqGrabberReply = HTTPHelper.sendHTTPMessage(HTTPHelper.INQGrabberSettings,INQGrabberTools.GET_IMAGES_URL,"GET",inqGrabberPostData);	
		JSONArray reply = new JSONArray(inqGrabberReply); 
		return readINQServerReply(reply);
	}

	// The system property points link previews at another grabber (e.g. a local one).
	private static final String GET_IMAGES_URL = System.getProperty("soho.grabber.url", "http://grabber.example/getImages");
	
	/**
	 * process reply from our INQ grabber
	 * note: always returns the biggest image available
	 * if the reply can't be parsed the image inside the returned JSon is set to null
	 * @param reply
	 * @return json with { title, text, image_url, image_width, image_height }
	 */	
	private static JSONObject readINQServerReply (final JSONArray reply) throws JSONException {
		// Any failure while reading, such as an empty array, a missing key or a bad number, resets
		// every field. The caller gets title "", image_url null and both sizes 0.
		JSONObject result = new JSONObject(); 
        try {        	
        	// Only the first element of the reply is read.
        	JSONObject jsonRes = reply.getJSONObject(0);           	            	  
        	result.put("title",jsonRes.getString("title"));
        	result.put("text","");
        	// IMAGES
            JSONArray jsonImages = jsonRes.getJSONArray("images");            
            // now look for biggest image:
            int maxIdx = findBiggestImageIndex(jsonImages); 
            // image url
        	JSONObject jImg = jsonImages.getJSONObject(maxIdx);    
        	result.put("image_url",LinkUtils.processLink(jImg.getString("url")));        	            
        	result.put("image_width",jImg.getString("width"));
        	result.put("image_height",jImg.getString("height"));        	 
        } catch (Exception x) { 
        	// parse error: return empty result
        	result.put("title","");
        	result.put("text","");
        	result.put("image_url",null);        	            
        	result.put("image_width",0);
        	result.put("image_height",0);
        }                
        return result;	
	}

	// find biggest image
	private static int findBiggestImageIndex(JSONArray jImages) throws JSONException {
		// Starting at 0 means an empty array, or images that all have zero area, give index 0. An
		// empty array then throws in the caller, which catches it.
		int maxSz = 0;
		int maxIdx = 0;
		for (int i=0; i < jImages.length(); i++) {
			JSONObject jImg = jImages.getJSONObject(i);
			// Area picks the winner: 100x50 (5000) beats 60x80 (4800). Ties keep the earlier
			// index, and getInt throws on a missing or non-numeric size.
			int sz = jImg.getInt("height")*jImg.getInt("width");
			if (sz > maxSz ) {
				maxIdx = i;
				maxSz = sz;
			}
		}
		return maxIdx;
	}
	
		
}
