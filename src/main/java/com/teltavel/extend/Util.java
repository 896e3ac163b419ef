/*
 * Each converter walks the object's keys once and copies only the top-level values; nested objects
 * and arrays are not converted further.
 */
package com.teltavel.extend;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Converts the JSON objects that scripts pass into the forms that Android and the SDKs take.
 */
public class Util {

    /**
     * Booleans, ints, longs and doubles keep their types; any other value is stored as its text.
     */
    public static Bundle toBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.opt(key);
            if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else {
                // value is never null here, because each key comes from keys() and a JSONObject
                // cannot hold a Java null; this branch gets strings, nested objects, arrays and
                // JSONObject.NULL, all stored as their text.
                bundle.putString(key, value.toString());
            }
        }
        return bundle;
    }

    public static HashMap<String, Object> toHashMap(JSONObject json) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are kept as they are, so nested objects stay JSONObject and a JSON null stays
            // JSONObject.NULL rather than Java null.
            map.put(key, json.opt(key));
        }
        return map;
    }

    public static HashMap<String, String> toStringHashMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<String, String>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // String.valueOf turns every value into text, for example true into "true" and
            // JSONObject.NULL into "null".
            map.put(key, String.valueOf(json.opt(key)));
        }
        return map;
    }
}
