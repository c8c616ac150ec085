package com.tellerix.android.social.foursquare;

import android.content.ContentValues;

import com.tellerix.android.social.utils.JsonIterator;
import com.tellerix.android.social.utils.JsonIterator.Token;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;

public abstract class ParserHelper {
	protected JsonIterator jt;
	private static JsonFactory sJsonFactory;

	public ParserHelper() throws IOException {
		// One factory is shared by all instances, created on first construction.
		if(sJsonFactory == null)
			sJsonFactory = new JsonFactory(); // parser class
	}

	/**
	 * Expects a top-level object. Its "meta", "response" and "notification" fields are handled in
	 * document order, and other fields are skipped. Returns what onResultPart returned, or 0 when
	 * there is no "response" field. A failing "meta" placed before "response" stops the parse
	 * first.
	 */
	public int parse(InputStream ios) throws IOException {
		jt = new JsonIterator(sJsonFactory.createJsonParser(ios));
		jt.ensureNextToken(Token.START_OBJECT);
				
		int retValue = 0;
		int rootLevel = jt.getLevel();
		while(jt.nextField(rootLevel) != Token.END) {
			String fieldName = jt.getRelativeName();
			if("meta".equals(fieldName)) {
				onMetaPart();
			} else if("response".equals(fieldName)) {
				retValue = onResultPart();
			} else if("notification".equals(fieldName)) {
				onNotificationPart();
			}
		}
		jt.close();
		// jt is cleared after parsing, so fillContentValues is usable only from within the
		// callbacks.
		jt = null;
		return retValue;
	}
	
	/**
	 * May be overwritten
	 * @throws IOException 
	 */
	public void onMetaPart() throws IOException {
		// Meta values are read as strings, so the code is compared with "200". A missing code also
		// throws.
		Map<String, String> values = jt.readObjectToMap(1);
		if (!"200".equals(values.get("code"))) {
			throw new IOException("FourSquare returned with error " + values.get("code") + ":\"" + values.get("errorDetail") + "\"");
		}
	}

	/**
	 * May be overwritten
	 */
	public void onNotificationPart() throws IOException {
		// do nothing
	}
	
	/**
	 * Must be overwritten
	 * @return the number of returned items
	 */
	public abstract int onResultPart() throws IOException;

	/**
	 * Generic fill in method, that iterates over fields and fills passed content
	 *  values with them
	 * @param cv - cv to be filled with key-value pairs retrieved from JSON 
	 * @param mapping - take only fields that are defined in passed mapping. Map keys
	 * is what we consider JSON name, and values is DB column. 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public void fillContentValues(ContentValues cv, HashMap<String, String> mapping) throws JsonParseException, IOException {
		// Reads only the fields of the object at the current level. Only plain values whose names
		// are in mapping are stored. A repeated name overwrites the earlier column value.
		int rootLevel = jt.getLevel();
		for(Token currentToken = jt.nextField(rootLevel) ; currentToken != Token.END ; 
				currentToken = jt.nextField(rootLevel))  {
			String fieldName = jt.getRelativeName();
			if(currentToken == Token.VALUE &&  
					mapping.containsKey(fieldName)) {
				cv.put(mapping.get(fieldName), jt.readString());				
			}
		}
	}

}
