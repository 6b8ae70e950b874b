/*
 * Turns JSON text into plain Java collections: getMap parses an object, and toMap and toJava
 * recurse through it, so nested objects become HashMaps and arrays become ArrayLists.
 */
package net.pritenia.adaptation.elements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MHJSON {

	// JSON text -> nested HashMap / ArrayList / String, Number, Boolean, null
	public static class JSON2Java {
		/**
		 * The text must hold a JSON object at top level; a parse failure is thrown to the caller.
		 */
		public Map<Object, Object> getMap(String aJson) throws Exception {
			return toMap(new JSONObject(aJson));
		}

		private Map<Object, Object> toMap(JSONObject aObj) throws Exception {
			HashMap<Object, Object> map = new HashMap<Object, Object>();
			for (Iterator<String> keys = aObj.keys(); keys.hasNext();) {
				String key = keys.next();
				map.put(key, toJava(aObj.get(key)));
			}
			return map;
		}

		private Object toJava(Object aValue) throws Exception {
			if (aValue instanceof JSONObject) return toMap((JSONObject)aValue);
			if (aValue instanceof JSONArray) {
				JSONArray arr = (JSONArray)aValue;
				ArrayList<Object> list = new ArrayList<Object>();
				for (int k = 0; k < arr.length(); k++) list.add(toJava(arr.get(k)));
				return list;
			}
			// JSON null becomes Java null; numbers, strings and booleans pass through as the
			// parser gave them.
			return aValue == JSONObject.NULL ? null : aValue;
		}
	}
}
