package com.telvario.india.gpstracker.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds request JSON and parses reply text.
 */
public class JSONUtil {

    private JSONUtil() {
    }

    /**
     * Pairs keys[i] with values[i]; both arrays must have the same length.
     */
    public static String generateJSONString(String[] keys, Object[] values) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < keys.length; i++) {
                object.put(keys[i], values[i]);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object.toString();
    }

    /**
     * Returns null when the text is null or not a JSON object.
     */
    public static JSONObject string2JSONObject(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns null when the text is null or not a JSON array.
     */
    public static JSONArray string2JSONArray(String text) {
        if (text == null) {
            return null;
        }
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Returns {"id": id}.
     */
    public static JSONObject generateJSON(Long id) {
        JSONObject object = new JSONObject();
        try {
            object.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return object;
    }
}
