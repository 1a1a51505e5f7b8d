/*
 * Converts org.json objects into nested Java maps and lists. toMap and toList recurse into each
 * other, turning objects into maps and arrays into lists of maps. The same extra key/value strings
 * are added to every map produced, at every depth.
 */
package com.norrira.library.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    /**
     * 将Json对象转换成Map
     *
     * @param jsonObject json对象
     * @param result     存放结果的Map
     * @param kvs        附加到每个Map中的键值对(2个或4个元素)
     */
    public static void toMap(JSONObject jsonObject, Map<String, Object> result, String... kvs) {
        try {
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                // Values are looked up under the key as written; the map gets it trimmed.
                String name = iterator.next();
                String key = name.trim();

                if (jsonObject.get(name) instanceof JSONObject) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    toMap((JSONObject) jsonObject.get(name), map, kvs);
                    result.put(key, map);
                } else if (jsonObject.get(name) instanceof JSONArray) {
                    List<Map<String, Object>> list = new ArrayList<>();
                    toList((JSONArray) jsonObject.get(name), list, kvs);
                    result.put(key, list);
                } else {
                    // JSON null arrives as the JSONObject.NULL sentinel and is stored as such.
                    putValue(key, jsonObject.get(name), result);
                }
            }
            // The extras are put after the object's own keys, so they overwrite a key of the same
            // name; any count other than 2 or 4, including none, adds nothing.
            if (kvs != null && kvs.length == 2) {
                result.put(kvs[0], kvs[1]);
            }

            if (kvs != null && kvs.length == 4) {
                result.put(kvs[0], kvs[1]);
                result.put(kvs[2], kvs[3]);
            }
        } catch (JSONException e) {
            // A JSONException stops the walk and leaves the map partly filled.
            e.printStackTrace();
        }

    }

    /**
     * 将Json数组转换成List
     *
     * @param jsonArray Json数组
     * @param result    存放结果的List
     * @param kvs       附加到每个Map中的键值对
     */
    public static void toList(JSONArray jsonArray, List<Map<String, Object>> result, String... kvs) {
        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                // Elements that are not objects, such as numbers, strings or nested arrays, are
                // dropped, so [1, {"a":2}] yields a single map.
                if (jsonArray.get(i) instanceof JSONObject) {
                    Map<String, Object> map = new HashMap<String, Object>();
                    toMap((JSONObject) jsonArray.get(i), map, kvs);
                    result.add(map);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the value unchanged, whatever its type.
     */
    public static void putValue(String key, Object value, Map<String, Object> result) {
        if (value instanceof String) {
            result.put(key, value);
        } else {
            result.put(key, value);
        }
    }
}
