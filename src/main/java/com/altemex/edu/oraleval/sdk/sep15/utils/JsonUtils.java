/*
 * Wraps Gson to turn JSON text into objects of a given class and objects back into JSON.
 */
package com.altemex.edu.oraleval.sdk.sep15.utils;

import android.text.TextUtils;

import com.google.gson.Gson;

public class JsonUtils {
    private static Gson gson = new Gson();
    private static final String TAG = JsonUtils.class.getSimpleName();

    /**
     * Returns null both for null or empty input and for any parse failure, so callers cannot tell
     * these apart.
     */
    public static Object fromJson(String json, Class type) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        if (gson == null) {
            gson = new Gson();
        }
        Object data = null;
        try {
            data = gson.fromJson(json, type);
        } catch (Exception e) {
            data = null;
        }
        return data;
    }
    public static String toJson(Object object) {
        Gson gson = new Gson();
        return gson.toJson(object);
    }
}
