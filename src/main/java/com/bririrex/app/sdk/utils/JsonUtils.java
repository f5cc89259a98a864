/*
 * Wraps Jackson and org.json for SDK parameter handling: typed parsing through a lenient
 * ObjectMapper, lookups that map a string item onto parallel value arrays, and packing of
 * key/value entries. The parsing, lookup and packing methods catch their own exceptions, log them
 * and return a default (null, 0, false, an empty string or the input object), so callers must
 * check results rather than catch.
 */
package com.bririrex.app.sdk.utils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * json辅助类
 */
public class JsonUtils {

    /** 创建json解析对象 */
    public static ObjectMapper createMapper() {
        ObjectMapper mapper = new ObjectMapper();
        // 使未识别字段不抛异常，以向下兼容
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        return mapper;
    }

    /** 解析json */
    public static <T> T readValue(ObjectMapper mapper, Class<T> valueType, String content) {
        // Any parse failure, including null or malformed content, is logged, and the caller
        // gets null.
        T t = null;
        try {
            t = mapper.readValue(content, valueType);
        } catch (Exception e) {
            Logger.exception("readValue", e);
        }
        return t;
    }

    /** 将json转为对象 */
    public static <T> T fromJson(Class<T> valueType, String content) {
        return readValue(createMapper(), valueType, content);
    }


    /**
     * Reads content as the raw class parametrized with the classes in values; for example,
     * ArrayList.class with Foo.class yields ArrayList<Foo>. Any failure is logged and null is
     * returned.
     */
    public static <T> List<T> parseObjectList(ObjectMapper mapper, String content, Class<?> parametrized, Class<T>... values) {
        JavaType listType = mapper.getTypeFactory().constructParametrizedType(parametrized, List.class, values);
        List<T> lists = null;
        try {
            lists = mapper.readValue(content, listType);
        } catch (Exception e) {
            Logger.exception("toObjectList", e);
        }
        return lists;
    }

    public static boolean jsonItemEquals(JSONObject json, String itemName, Object itemValue) {
        boolean equals = false;
        try {
            // opt returns null for a missing item, so this call throws, is caught and gives false;
            // otherwise the stored object's own equals decides.
            equals = json.opt(itemName).equals(itemValue);
        } catch (Exception e) {
            Logger.error("JSONException", "json itemName turn to boolean exception : " + e);
        }

        return equals;
    }

    public static int jsonItemToInt(JSONObject json, String itemName, String itemValues[], int intValues[]) {
        int result = 0;
        try {
            // itemValues and intValues are parallel: the first itemValues entry equal to the
            // item's string picks the int at that index. For example, {"on","off"} with {1,2} and
            // item "off" gives 2. A missing item reads as an empty string, and no match leaves 0.
            String strFile = json.optString(itemName);
            for (int i = 0; i < itemValues.length; i++) {
                if (itemValues[i].equals(strFile)) {
                    result = intValues[i];
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("JSONException", "json item string value turn to int exception : " + e);
        }

        return result;
    }

    public static boolean jsonItemToBoolean(JSONObject json, String itemName, String itemValues[], boolean boolValues[]) {
        boolean result = false;
        try {
            // Same parallel-array lookup as jsonItemToInt, giving false on a missing item, no
            // match or any failure.
            String strFile = json.optString(itemName);
            for (int i = 0; i < itemValues.length; i++) {
                if (itemValues[i].equals(strFile)) {
                    result = boolValues[i];
                    break;
                }
            }
        } catch (Exception e) {
            Logger.error("JSONException", "json item string value turn to int exception : " + e);
        }

        return result;
    }

    public static String intToString(int value, int values[], String stringValues[]) {
        try {
            // Reverse lookup: the first equal entry in values selects the string at the same
            // index. No match, or a stringValues array too short for that index, gives an empty
            // string.
            for (int i = 0; i < values.length; i++) {
                if (value == values[i]) {
                    return stringValues[i];
                }
            }
        } catch (Exception e) {
            Logger.error("JSONException", "int value turn to string exception : " + e);
        }
        return "";
    }

    /** 返回元素value在values中对应的索引号 */
    public static int indexOfInt(int value, String values[]) {
        int result = 0;
        String strFile = String.valueOf(value);
        // Compares the decimal text of value, so 7 matches "7" but not "07". A miss also returns
        // 0, the same as a match at the first index.
        for (int i = 0; i < values.length; i++) {
            if (strFile.equals(values[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /** 返回元素value在values中对应的索引号 */
    public static int indexOfString(String value, String values[]) {
        int result = 0;
        // Returns the first matching index, or 0 on a miss, which a caller cannot tell apart from
        // a match at index 0; a null value throws.
        for (int i = 0; i < values.length; i++) {
            if (value.equals(values[i])) {
                result = i;
                break;
            }
        }
        return result;
    }

    /**
     * 用于和SDK交互的参数json打包，整数对象
     */
    public static JSONObject intEntryJson(String key, int value) {
        // Produces {"key": key, "value": value}, the entry shape that mergeParams reads back from
        // its int_params and string_params arrays.
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", value);
        } catch (JSONException e) {
            Logger.error("JSONException", "json put int in Json Object exception : " + e);
        }
        return json;
    }

    /**
     * 用于和SDK交互的参数json打包，String对象
     */
    public static JSONObject stringEntryJson(String key, String string) {
        JSONObject json = new JSONObject();
        try {
            json.put("key", key);
            json.put("value", string);
        } catch (JSONException e) {
            Logger.error("JSONException", "json put string in Json Object exception : " + e);
        }
        return json;
    }

    /**
     * key的json
     */
    public static String keysJson(String[] keys) {
        // The array is attached before it is filled and is filled through the same reference; keys
        // {"a","b"} give {"keys":[{"key":"a"},{"key":"b"}]}.
        JSONObject json = new JSONObject();
        JSONArray array = new JSONArray();
        try {
            json.put("keys", array);

            for (String key : keys) {
                JSONObject jsonParams = new JSONObject();
                jsonParams.put("key", key);
                array.put(jsonParams);
            }
            json.put("keys", array);
        } catch (JSONException e1) {
            Logger.error("JSONException", "json package Key exception : " + e1);
        }
        return json.toString();
    }

    /**
     * SDK内部使用参数解析，将整数参数和字符串参数合在一起
     */
    public static JSONObject mergeParams(JSONObject json) {
        JSONObject jsonResult = new JSONObject();

        try {
            JSONArray intArray = json.optJSONArray("int_params");
            JSONArray stringArray = json.optJSONArray("string_params");

            // Both arrays must be present: a missing one makes length() throw, which is caught and
            // logged, and the original json is returned instead of a merged one. Strings are
            // merged after ints, so a key found in both ends up with its string value.
            for (int i = 0; i < intArray.length(); i++) {
                JSONObject jsonParams = intArray.optJSONObject(i);
                jsonResult.put(jsonParams.optString("key"), jsonParams.optInt("value"));
            }
            for (int i = 0; i < stringArray.length(); i++) {
                JSONObject jsonParams = stringArray.optJSONObject(i);
                jsonResult.put(jsonParams.optString("key"), jsonParams.optString("value"));
            }
            return jsonResult;
        } catch (Exception e) {
            Logger.error("JSONException", "json turn exception : " + json.toString());
        }

        return json;
    }

    /** 应答中的json，缺失时为空对象 */
    public static JSONObject safe(JSONObject json) { return json == null ? new JSONObject() : json; }
}
