/*
 * Wraps one shared Gson and one JsonParser, so JSON conversion across the app uses the same date
 * format and the default field-name mapping.
 */
package com.calletro.ocvpnaio;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

public class JsonUtils {
    private static final JsonParser parser = new JsonParser();
    private static final Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss:SSS Z").create();

    public static <T> T fromJson(JsonElement json, Class<? extends T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String toJson(Object model) {
        return gson.toJson(model);
    }

    /**
     * Returns {simple class name, JSON}; e.g. a CommonModel.User gives "User" followed by its JSON
     * object.
     */
    public static String[] toNameValueArray(Object model) {
        return new String[]{
                model.getClass().getSimpleName(),
                gson.toJson(model)
        };
    }

    public static <T> T fromJson(String json, Class<? extends T> classOfT) {
        return gson.fromJson(json, classOfT);
    }

    public static String toJson(JsonElement json) {
        return gson.toJson(json);
    }

    /**
     * Deep-copies by writing JSON and reading it back, so only fields Gson handles survive;
     * transient fields come back at their defaults.
     */
    public static <T> T copy(T object, Class<? extends T> type) {
        return fromJson(toJson(object), type);
    }

    public static JsonElement parse(String json) {
        return parser.parse(json);
    }

    public static JsonElement toJsonTree(Object model) {
        return gson.toJsonTree(model);
    }

}
