package com.tellerix.android.social.utils;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonStreamContext;
import org.codehaus.jackson.JsonToken;

public class JsonIterator {
	private static final String TAG = JsonIterator.class.getSimpleName();

    public enum Token{
		START_OBJECT,
		END_OBJECT,
		START_ARRAY,
		END_ARRAY,
		VALUE,
		FIELD,
		END,
	}
	
	private static JsonFactory sJsonFactory = new JsonFactory();
	private JsonParser mParser;

	public JsonIterator(JsonParser parser){
		this.mParser = parser;
	}
	
	public JsonIterator(InputStream stream) throws IOException{
		this.mParser = sJsonFactory.createJsonParser(stream);
	}

	/**
	 * Moves to the next sync token and makes sure it is the provided token
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public void ensureNextToken(Token token) throws JsonParseException, IOException {
		nextToken();
		ensureToken(token);
	}

	/**
	 * Ensures that current position is the provided token
	 * 
	 * @throws JsonParseException
	 */
	public void ensureToken(Token token) throws JsonParseException {
		if (token != getCurrentToken()) {
			throw new JsonParseException("Expected token: " + token + " actual: " + getCurrentToken(),
					mParser.getTokenLocation());
		}
	}

	/**
	 * Ensures that current position is the field with provided name
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public void ensureFieldName(String fieldName) throws JsonParseException, IOException {
		if (fieldName == null || !fieldName.equals(getRelativeName())) {
			throw new JsonParseException("Expected field name: " + fieldName + " actual: "
					+ getRelativeName(), mParser.getTokenLocation());
		}
	}

	/**
	 * Returns the sync token on the current location if the parser is currently pointing to the sync
	 * token or END otherwise
	 */
	public Token getCurrentToken() {
		Token token = null;
		JsonToken innerToken = mParser.getCurrentToken();
		if (innerToken == null) return Token.END;
		switch (innerToken) {
			case START_OBJECT:
				token = Token.START_OBJECT;
				break;
			case END_OBJECT:
				token = Token.END_OBJECT;
				break;
			case START_ARRAY:
				token = Token.START_ARRAY;
				break;
			case END_ARRAY:
				token = Token.END_ARRAY;
				break;
			default:
				token = isValue(innerToken) ? Token.VALUE : Token.END;
				break;
		}

		return token;
	}

	/**
	 * Move to the next sync token
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public Token nextToken() throws JsonParseException, IOException {
		JsonToken innerToken;
		while (true) {
			innerToken = mParser.nextToken();
			if (innerToken == JsonToken.START_OBJECT) {
				return Token.START_OBJECT;
			} else if (innerToken == JsonToken.END_OBJECT) {
				return Token.END_OBJECT;
			} else if (innerToken == JsonToken.START_ARRAY) {
				return Token.START_ARRAY;
			} else if (innerToken == JsonToken.END_ARRAY) {
				return Token.END_ARRAY;
			} else if (isValue(innerToken)) {
				return Token.VALUE;
			}

			else if (innerToken == null) {
				return Token.END;
			}
		}
	}

	/**
	 * Moves to the next field in the object on provided level. The level value represents the depth
	 * of the object in list of hierarchical objects
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public Token nextField(int level) throws JsonParseException, IOException {
		if (getContext(level).inObject()) {
			JsonToken innerToken;
			while (true) {
				innerToken = mParser.nextToken();
				if (innerToken == null) {
					return Token.END;
				}

				int currentLevel = getLevel();

				if (innerToken == JsonToken.FIELD_NAME && currentLevel == level) {
					return nextToken();
				}

				else if (innerToken == JsonToken.END_OBJECT && currentLevel + 1 == level) {
					return Token.END;
				}
			}
		} else {
			throw new JsonParseException("nextField can be called only on object level",
					mParser.getCurrentLocation());
		}
	}

	/**
	 * Moves to the next item in the array on provided level. The level value represents the depth of
	 * array in list of hierarchical objects
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public Token nextItem(int level) throws JsonParseException, IOException {
		if (getContext(level).inArray()) {
			JsonToken innerToken;
			while (true) {
				innerToken = mParser.nextToken();
				if (innerToken == null) {
					return Token.END;
				}

				int currentLevel = getLevel();

				if (innerToken == JsonToken.START_OBJECT && currentLevel - 1 == level) {
					return Token.START_OBJECT;
				} else if (innerToken == JsonToken.START_ARRAY && currentLevel - 1 == level) {
					return Token.START_ARRAY;
				} else if (isValue(innerToken) && currentLevel == level) {
					return Token.VALUE;
				} else if (innerToken == JsonToken.END_ARRAY && currentLevel + 1 == level) {
					return Token.END;
				}
			}
		} else {
			throw new JsonParseException("nextItem can be called only on array level",
					mParser.getCurrentLocation());
		}
	}

	/**
	 * Moves to the next value for the provide level (Currently supports float, int, string,
	 * boolean and null values)
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public Token nextValue(int level) throws JsonParseException, IOException {
		JsonToken innerToken;
		while (true) {
			innerToken = mParser.nextToken();
			if (innerToken == null) {
				return Token.END;
			}
			int currentLevel = getLevel();
			if (isValue(innerToken) && currentLevel >= level) {
				return Token.VALUE;
			} else if ((innerToken == JsonToken.END_ARRAY || innerToken == JsonToken.END_OBJECT)
					&& currentLevel + 1 == level) {
				return Token.END;
			}
		}
	}

	private boolean isValue(JsonToken innerToken) {
		return innerToken == JsonToken.VALUE_FALSE || innerToken == JsonToken.VALUE_NULL
				|| innerToken == JsonToken.VALUE_NUMBER_FLOAT
				|| innerToken == JsonToken.VALUE_NUMBER_INT
				|| innerToken == JsonToken.VALUE_STRING || innerToken == JsonToken.VALUE_TRUE;
	}

	/**
	 * Returns a name for the current field name
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public String getRelativeName() throws JsonParseException, IOException {
		return mParser.getCurrentName();
	}

	/**
	 * Returns absolute name for the current location in the hierarchy of objects. Example:
	 * contributor.id.type
	 */
	public String getAbsoluteName() {
		return getAbsoluteName(1);
	}

	/**
	 * Returns absolute name for the current location in the hierarchy of objects starting from
	 * provided level.
	 */
	public String getAbsoluteName(int level) {
		List<JsonStreamContext> contexts = getContextStack();
		StringBuilder rez = new StringBuilder(64);
		int contextSize = contexts.size();
		for (int i = level; i < contextSize; i++) {
			rez.append(contexts.get(i).getCurrentName());
			if (contextSize - 1 > i) {
				rez.append(".");
			}
		}

		return rez.toString();
	}

	/**
	 * Returns the list of JsonStreamContext objects starting from the root element of parsing
	 */
	private List<JsonStreamContext> getContextStack() {
		JsonStreamContext context = mParser.getParsingContext();
		List<JsonStreamContext> contexts;
		if (context != null) {
			contexts = new ArrayList<JsonStreamContext>(context.getEntryCount());
			while (context != null) {
				contexts.add(0, context);
				if (context.inRoot()) {
					break;
				}
				context = context.getParent();
			}
		} else {
			contexts = Collections.emptyList();
		}

		return contexts;
	}

	/**
	 * Gets the JsonStreamContext for the nesting level provided. Starts with 1. The root level in
	 * nested json objects is 1.
	 */
	private JsonStreamContext getContext(int level) {
		int index = level - 1;
		List<JsonStreamContext> contexts = getContextStack();
		JsonStreamContext rez = null;
		if (index < contexts.size()) {
			rez = contexts.get(index);
		}

		return rez;
	}

	/**
	 * Returns the level of hierarchical nested stack. Starts with 1. The root level in nested json
	 * objects is 1.
	 */
	public int getLevel() {
		int level = 0;
		JsonStreamContext context = mParser.getParsingContext();
		while (context != null) {
			level++;
			if (context.inRoot()) {
				context = null;
			} else {
				context = context.getParent();
			}
		}

		return level;
	}

	/**
	 * Add all values in current nested object to the map. Keys will consist of the path to these
	 * values i.e. 'video.stats.views'. Arrays are skipped. readString() would be called to read
	 * the values.
	 * 
	 * @param maxDepth
	 *            not used
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public Map<String, String> readObjectToMap(int maxDepth) throws JsonParseException, IOException {
		int rootLevel = getLevel();
		int currentLevel = rootLevel;
		Map<String, String> items = new HashMap<String, String>();
		Stack<String> namePrefixStack = new Stack<String>();

		while (true) {
			Token token = nextToken();
			if (token == Token.END_OBJECT && currentLevel == rootLevel) {
				return items;
			}
			String key = getRelativeName();
			if (token == Token.START_OBJECT) {
				if (namePrefixStack.size() != 0) {
					String value = namePrefixStack.peek();
					key = value + "." + key;
				}
				namePrefixStack.push(key);
				currentLevel++;
			} else if (token == Token.END_OBJECT) {
				namePrefixStack.pop();
				currentLevel--;

			} else if (token == Token.VALUE) {
				if (namePrefixStack.size() != 0) {
					String value = namePrefixStack.peek();
					key = value + "." + key;
				}
				items.put(key, readString());
			} else if (token == Token.START_ARRAY) {
				// skip this level of array
				int localLevel = currentLevel + 1;
				while (localLevel > currentLevel) {
					token = nextToken();
					if (token == Token.START_OBJECT || token == Token.START_ARRAY) {
						localLevel++;
					} else if (token == Token.END_OBJECT || token == Token.END_ARRAY) {
						localLevel--;
					}
				}

			}

		}
	}

	/**
	 * Returns string from the current value position
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public String readString() throws JsonParseException, IOException {
		return mParser.getText();
	}

	/**
	 * Returns integer from the current value position
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public int readInt() throws JsonParseException, IOException {
		return mParser.getIntValue();
	}

	/**
	 * Returns long from the current value position
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public long readLong() throws JsonParseException, IOException {
		return mParser.getLongValue();
	}

	/**
	 * Returns double from the current value position
	 * 
	 * @throws JsonParseException
	 * @throws IOException
	 */
	public double readDouble() throws JsonParseException, IOException {
		return mParser.getDoubleValue();
	}

	/**
	 * Returns boolean from the current value position
	 */
	public boolean readBoolean() {
		return mParser.getCurrentToken() == JsonToken.VALUE_TRUE ? true : false;
	}

	/**
	 * Consumes the remaining tokens and returns their concatenated text.
	 */
	@Override
	public String toString() {
		StringBuilder rez = new StringBuilder(1024);
		try {
			while (null != mParser.nextToken()) {
				rez.append(mParser.getText());
			}
		} catch (JsonParseException e) {
			Log.d(TAG, e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, e.getMessage());
		}
		return rez.toString();
	}

	/**
     * Clean up resources.
     * @throws IOException 
     */
    public void close() throws IOException{
        if(mParser != null){
        	mParser.close();
        }
    }
}
