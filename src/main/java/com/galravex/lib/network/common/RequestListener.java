/*
 * Converts a raw reply body into nested Java maps and lists for its request: parse errors and
 * transport failures both go to onResponseDefeat, and parsed replies go to onResponseSuccess with
 * the HTTP status as the request id.
 */
package com.galravex.lib.network.common;

import com.galravex.campaign.network.BaseHttpRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 把返回的JSON对象转成Map交给请求对象
 */
public class RequestListener {

    private final BaseHttpRequest mRequest;

    public RequestListener(BaseHttpRequest request) {
        mRequest = request;
    }

    public void onSuccess(int code, String method, String body) {
        Map<String, Object> map;
        try {
            // A body that is empty, not JSON, or a top-level array throws here and counts as a
            // failure.
            map = toMap(new JSONObject(body));
        } catch (JSONException e) {
            mRequest.onResponseDefeat(e);
            return;
        }
        mRequest.onResponseSuccess(code, method, map);
    }

    public void onFailure(Throwable throwable) {
        mRequest.onResponseDefeat(throwable);
    }

    private static Map<String, Object> toMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, toValue(json.get(key)));
        }
        return map;
    }

    /**
     * Recurses so nested objects become maps and arrays become lists, and JSONObject.NULL becomes
     * null: {"l":[1,{"a":"b"}],"n":null} gives l=[1,{a=b}], n=null.
     */
    private static Object toValue(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < array.length(); i++) {
                list.add(toValue(array.get(i)));
            }
            return list;
        }
        return JSONObject.NULL.equals(value) ? null : value;
    }
}
