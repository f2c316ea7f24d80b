package com.torsanex;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The text form of string arrays and dictionaries, in stored settings and in the web page's
 * messages: JSON.
 */
class StringForm
{
	static String encodeStringDictionary(Map<String, String> dictionary)
	{
		return new JSONObject(dictionary).toString();
	}

	/** A null text gives an empty dictionary. */
	static Map<String, String> decodeStringDictionary(String text)
	{
		Map<String, String> dictionary = new HashMap<>();
		if (text != null)
		{
			try
			{
				JSONObject json = new JSONObject(text);
				for (Iterator<String> keys = json.keys(); keys.hasNext(); )
				{
					String key = keys.next();
					dictionary.put(key, json.getString(key));
				}
			}
			catch (JSONException e)
			{
				throw new IllegalArgumentException("Not a string dictionary: " + text, e);
			}
		}
		return dictionary;
	}

	static String encodeStringArray(String[] array)
	{
		return JSONObject.wrap(array).toString();
	}

	/** A null text gives null. */
	static String[] decodeStringArray(String text)
	{
		if (text == null)
			return null;
		try
		{
			JSONArray json = new JSONArray(text);
			String[] array = new String[json.length()];
			for (int i = 0; i < array.length; i++)
				array[i] = json.getString(i);
			return array;
		}
		catch (JSONException e)
		{
			throw new IllegalArgumentException("Not a string array: " + text, e);
		}
	}
}
