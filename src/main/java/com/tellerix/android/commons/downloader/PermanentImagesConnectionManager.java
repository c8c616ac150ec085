package com.tellerix.android.commons.downloader;

import android.content.Context;
import android.os.Bundle;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;

/**
 * <p>
 * Image Connection manager that provide support of files with 'permanent-' 
 * leading URLs.
 * </p>
 * 
 */
public class PermanentImagesConnectionManager implements ConnectionManager {
	/**
	 * Needs no context or metadata; only the URL prefix is handled.
	 */
	public void setContext(Context context) {
	}

	public void setup(Bundle metadata) {
	}

	public HttpHead getHttpHeadCommand(String strUrl) {
		return new HttpHead(decodePermanentUrl(strUrl));
	}

	public HttpGet getHttpGetCommand(String strUrl) {
		return new HttpGet(decodePermanentUrl(strUrl));
	}
	
	private String decodePermanentUrl(String strUrl) {
		return strUrl.replaceFirst("^permanent-", "");
	}

	public boolean allowToDisableOnError() {
		// 'permanent-' URLs are never disabled on error
		return false;
	}

}
