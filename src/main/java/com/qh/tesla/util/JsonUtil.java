/*
 * Thin wrappers around fastjson that catch conversion exceptions instead of passing them on. Blank
 * input or a failed conversion gives an empty string from toJson and null from each parse method,
 * so callers must check the result before using it.
 */
package com.qh.tesla.util;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class JsonUtil {
    /**
     * Returns an empty string, not null, both for a null bean and when serialization throws.
     */
    public static String toJson(Object bean) {
        if (bean == null)
            return "";
        try {
            return JSON.toJSONString(bean);
        } catch (Exception e) {
        }
        return "";
    }

    public static <T> T fromJson(String json, Class<T> tClass) {
        if (TextUtils.isEmpty(json))
            return null;
        try {
            return JSON.parseObject(json, tClass);
        } catch (Exception e) {
            Log.v("e",e.getMessage());
        }
        return null;
    }

    /**
     * Parses a JSON array into an untyped ArrayList. Blank input or a parse error returns null,
     * and the exception is dropped without any logging.
     */
    public static List parseList(String content) {
        if (TextUtils.isEmpty(content))
            return null;
        List list = null;
        try {
            list = JSON.parseObject(content, new TypeReference<ArrayList>() {
            });
        } catch (Exception e) {

        }
        return list;
    }

    /**
     * Turns a JSON object into an untyped Map. AgeSelectDialog uses it to reach the raw
     * "albumXMedias" value. Blank or invalid input returns null, after the stack trace is printed.
     */
    public static Map parseMap(String content) {
        if (TextUtils.isEmpty(content))
            return null;
        Map map = null;
        try {
            map = JSON.parseObject(content, new TypeReference<Map>() {
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        return map;
    }

    /**
     * 将序列化的json为数组
     */
    public static <T> List<T> parseArray(String jsonString, Class<T> clas) {
        try {
            // The blank check trims the input, so whitespace-only input returns null just like
            // empty input. The other methods use TextUtils.isEmpty and do not trim.
            if (jsonString == null || "".equals(jsonString.trim()))
                return null;
            else
                return JSONArray.parseArray(jsonString.trim(), clas);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
}
