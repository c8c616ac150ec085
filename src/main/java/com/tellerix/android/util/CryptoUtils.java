/*
 * Hashes a string's UTF-8 bytes with MD5 or SHA-1 and returns the digest as lowercase hex, two
 * characters per byte. If the algorithm or encoding is unavailable, it logs the exception and
 * returns null.
 */
package com.tellerix.android.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptoUtils {

	private static final String TAG = CryptoUtils.class.getSimpleName();
	
	public static String md5(String dataToConvert) {
        return hash(dataToConvert, "MD5");
    }
	
	public static String sha1(String dataToConvert) {
        return hash(dataToConvert, "SHA1");
    }
    
    private static String hash(String dataToConvert, String algorithm) {
		String result = null;

		MessageDigest digest = null;
		try {
			digest = MessageDigest.getInstance(algorithm);
	        digest.update(dataToConvert.getBytes("UTF-8"));
	        
	        byte[] messageDigest = digest.digest();
	        StringBuilder buffer = new StringBuilder();
            
            for (byte b : messageDigest) {
	          // Masking with 0xFF keeps negative bytes positive. A byte such as 0x0A gives "a", so
	          // it is padded to "0a" to keep exactly two digits per byte.
	          String str = Integer.toHexString(0xFF & b);

	          if (str.length() == 1) {
	              str = "0" + str;
	          }
	          
	          buffer.append(str);
            }
            result = buffer.toString();
            
		} catch (NoSuchAlgorithmException e) {
			Log.d(TAG, "NoSuchAlgorithmException", e);
		} catch (UnsupportedEncodingException e) {
			Log.d(TAG, "UnsupportedEncodingException", e);
		}
		
        return result;
    }

}
