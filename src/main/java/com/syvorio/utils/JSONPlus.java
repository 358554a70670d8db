package com.syvorio.utils;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * This extends JSONObject to add helpers for storing and reading primitive
 * arrays.
 */
public class JSONPlus extends JSONObject {
	/**
	 * Construct an empty JSONPlus object.
	 */
	public JSONPlus() {
		/* It's all here in JSONObject */
	}

	/**
	 * Construct a JSONPlus object based on another JSONObject
	 * 
	 * @param jo
	 *            the other JSONObject needed to populate the new object
	 * @param names
	 *            the names of the fields to be copied from this Json object
	 * @throws JSONException
	 */
	public JSONPlus(JSONObject jo, String[] names) throws JSONException {
		// Only the listed names are copied into the new object.
		super(jo, names);
	}
	
	/**
	 * Creates a new JSONObject by parsing of tokens from the given JSONTokener.
	 * 
	 * @param x
	 *            A JSONTokener instance from which to obtain a JSON-formatted
	 *            token set. It can be achieved through the use of
	 *            JSONStringer.toString().
	 * @throws JSONException
	 *             If the parsing does not provide a properly formatted JSON
	 *             object.
	 */
	public JSONPlus(JSONTokener x) throws JSONException {
		super(x);
	}

	/**
	 * Construct a JSONPlus object from a Map
	 * @param object
	 */
	public JSONPlus(Map object) {
		super(object);
	}

	/**
	 * Creates a new JSONPlus object from the supplied String.
	 * 
	 * @param string
	 *            A String instance from which to instantiate a new JSONPlus
	 *            object. It is in the same format as provided by JSONObject's
	 *            toString() method.
	 * @throws JSONException
	 *             If the parsing does not provide a properly formatted JSON
	 *             string.
	 */
	public JSONPlus(String string) throws JSONException {
		super(string);
	}

	/**
	 * Add a boolean array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the boolean array
	 * @param len
	 *            the number of elements of the array to be stored. An
	 *            ArrayIndexOutOfBoundsException is thrown if len is greater
	 *            than the length of the array.
	 * @throws JSONException
	 */
	public void putBooleanArray(String key, boolean[] value, int len) throws JSONException {
		JSONArray array = new JSONArray();
		// A len below the array length stores only the first len elements. A zero or negative len
		// stores an empty array.
		for (int i = 0; i < len; i++) {
			array.put(value[i]);
		}
		// An existing mapping for key is replaced.
		this.put(key, array);
	}
	
	/**
	 * Add a boolean array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the boolean array
	 * @throws JSONException
	 */
	public void putBooleanArray(String key, boolean[] value) throws JSONException {
		// A null value throws NullPointerException before anything is stored.
		putBooleanArray(key, value, value.length);
	}
	
	/**
	 * Add a byte array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the byte array
	 * @param len
	 *            the number of elements of the array to be stored. An
	 *            ArrayIndexOutOfBoundsException is thrown if len is greater
	 *            than the length of the array.
	 * @throws JSONException
	 */
	public void putByteArray(String key, byte[] value, int len) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < len; i++) {
			array.put(value[i]);
		}
		this.put(key, array);
	}

	/**
	 * Add a byte array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the byte array
	 * @throws JSONException
	 */
	public void putByteArray(String key, byte[] value) throws JSONException {
		putByteArray(key, value, value.length);
	}
	
	/**
	 * Add a int array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the int array
	 * @param len
	 *            the number of elements of the array to be stored. An
	 *            ArrayIndexOutOfBoundsException is thrown if len is greater
	 *            than the length of the array.
	 * @throws JSONException
	 */
	public void putIntArray(String key, int[] value, int len) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < len; i++) {
			array.put(value[i]);
		}
		this.put(key, array);
	}

	/**
	 * Add a int array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the int array
	 * @throws JSONException
	 */
	public void putIntArray(String key, int[] value) throws JSONException {
		putIntArray(key, value, value.length);
	}

	/**
	 * Add a long array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the long array
	 * @param len
	 *            the number of elements of the array to be stored. An
	 *            ArrayIndexOutOfBoundsException is thrown if len is greater
	 *            than the length of the array.
	 * @throws JSONException
	 */
	public void putLongArray(String key, long[] value, int len) throws JSONException {
		JSONArray array = new JSONArray();
		for (int i = 0; i < len; i++) {
			array.put(value[i]);
		}
		this.put(key, array);
	}

	/**
	 * Add a long array field to the JSON object with the specified key and
	 * value.
	 * 
	 * @param key
	 *            to retrieve the array
	 * @param value
	 *            the long array
	 * @throws JSONException
	 */
	public void putLongArray(String key, long[] value) throws JSONException {
		putLongArray(key, value, value.length);
	}
	
	/**
	 * Copies the array mapped by key into value if it exists and holds
	 * booleans.
	 * 
	 * @param key
	 *            the key to retrieve the array
	 * @param value
	 *            the boolean array where the elements will be copied
	 * @return The value mapped by key.
	 * @throws JSONException
	 *             if the key is not found or if the value cannot be coerced to a
	 *             boolean.
	 */
	public boolean[] getBooleanArray(String key, boolean[] value) throws JSONException {
		// Throws JSONException when key is missing or not an array, leaving value untouched.
		JSONArray array = this.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			// value must be at least as long as the stored array, otherwise
			// ArrayIndexOutOfBoundsException is thrown. If it is longer, the trailing elements
			// keep their old values. The same array is returned, not a copy.
			value[i] = array.getBoolean(i);
		}
		return value;
	}

	/**
	 * Copies the array mapped by key into value if it exists and holds
	 * bytes.
	 * 
	 * @param key
	 *            the key to retrieve the array
	 * @param value
	 *            the byte array where the elements will be copied
	 * @return The value mapped by key.
	 * @throws JSONException
	 *             if the key is not found or if the value cannot be coerced to a
	 *             byte.
	 */
	public byte[] getByteArray(String key, byte[] value) throws JSONException {
		JSONArray array = this.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			// The cast keeps only the low 8 bits, so a stored 300 reads back as 44, and 200 reads
			// back as -56.
			value[i] = (byte) array.getInt(i);
		}
		return value;
	}

	/**
	 * Copies the array mapped by key into value if it exists and holds
	 * ints.
	 * 
	 * @param key
	 *            the key to retrieve the array
	 * @param value
	 *            the int array where the elements will be copied
	 * @return The value mapped by key.
	 * @throws JSONException
	 *             if the key is not found or if the value cannot be coerced to a
	 *             int.
	 */
	public int[] getIntArray(String key, int[] value) throws JSONException {
		JSONArray array = this.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			// Any stored number is coerced by getInt, so 2.9 reads back as 2.
			value[i] = array.getInt(i);
		}
		return value;
	}
	
	/**
	 * Copies the array mapped by key into value if it exists and holds
	 * longs.
	 * 
	 * @param key
	 *            the key to retrieve the array
	 * @param value
	 *            the long array where the elements will be copied
	 * @return The value mapped by key.
	 * @throws JSONException
	 *             if the key is not found or if the value cannot be coerced to a
	 *             long.
	 */
	public long[] getLongArray(String key, long[] value) throws JSONException {
		JSONArray array = this.getJSONArray(key);
		for (int i = 0; i < array.length(); i++) {
			value[i] = array.getLong(i);
		}
		return value;
	}
}
