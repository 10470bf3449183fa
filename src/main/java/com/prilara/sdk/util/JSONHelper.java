/*
 * Serialises an object's public non-static fields, including inherited ones, into a JSON string by
 * reflection.
 */
package com.prilara.sdk.util;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class JSONHelper {

    /**
     * The object's public instance fields as a JSON object; "null" for a null object.
     */
    public static String toJsonString(Object object) {
        if (object == null) {
            return "null";
        }
        JSONObject json = new JSONObject();
        try {
            for (Field field : object.getClass().getFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // JSONObject.wrap converts collections, maps and arrays; a null field becomes
                    // JSONObject.NULL, so its key is kept.
                    json.put(field.getName(), JSONObject.wrap(field.get(object)));
                }
            }
        } catch (Exception e) {
            // On failure the stack trace text is returned in place of JSON, so callers get a
            // string that is not always parseable.
            return CommonUtil.getExceptionStackString(e);
        }
        return json.toString();
    }
}
