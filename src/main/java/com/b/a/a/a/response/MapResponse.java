/*
 * Converts the data object of a JSON reply into a tree of nested maps and keeps the reply's code
 * and message alongside it.
 */
package com.b.a.a.a.response;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class MapResponse extends BaseResponse {
    private HashMap<String, Object> values=new HashMap<String, Object>();
    public HashMap<String, Object> getValues() {
        return values;
    }

    public void setValues(HashMap<String, Object> values) {
        this.values = values;
    }

    // string values are kept as they are, any other value is read as a nested object
    private static HashMap<String, Object> parseObject(JSONObject jObj)
            throws JSONException {
        Iterator<String> iter = jObj.keys();
        HashMap<String, Object> sub = new HashMap<String, Object>();
        String key = "";
        while (iter.hasNext()) {
            key = iter.next();
            // A value that is not a string goes through getJSONObject, so a number, boolean, array
            // or null anywhere in data throws JSONException and aborts the whole parse. Example:
            // {"a":"x","b":{"c":"y"}} becomes {a=x, b={c=y}}.
            Object obj = jObj.get(key);
            if (obj instanceof String) {
                sub.put(key, obj);
            } else
                sub.put(key, parseObject(jObj.getJSONObject(key)));
        }
        return sub;
    }

    /**
     * The response is created before the brace check, so every path returns this same object. If
     * data is missing or holds a value that is neither a string nor an object, the code and
     * message already set are kept and values stays an empty map.
     */
    public static MapResponse parse(String content) {
        MapResponse resp = new MapResponse();
        if (content.indexOf("{") < 0)
            return resp;

        try {
            JSONObject jo = new JSONObject(content);
            resp.setCode(jo.optString("code"));
            resp.setMsg(jo.optString("msg"));

            JSONObject dataobj = jo.getJSONObject("data");
            HashMap<String, Object> child = parseObject(dataobj);
            resp.setValues(child);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resp;

    }
}
