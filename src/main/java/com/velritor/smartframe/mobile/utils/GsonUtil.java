package com.velritor.smartframe.mobile.utils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * JSON 转换; both answer null when the text is not valid JSON for the type
 */
public class GsonUtil {

    private static final Gson GSON = new Gson();

    public static <T> T json2T(String json, Class<T> cls) {
        // A Class is also a Type, so both methods share one parse and one null-on-failure path.
        return json2Collection(json, cls);
    }

    public static <T> T json2Collection(String json, Type type) {
        try {
            // Malformed text, or JSON whose shape does not fit the type, raises JsonParseException
            // and turns into null here.
            return GSON.fromJson(json, type);
        } catch (JsonParseException e) {
            return null;
        }
    }
}
