package com.telbeza.lonestar.analytics;

import org.json.JSONObject;

import java.util.Map;

/**
 * Turns event and profile properties into the JSONObject that AnalyticsTracker sends.
 */
public class EventParams {

    public static JSONObject toJson(Map<String, String> params) {
        return new JSONObject(params);
    }
}
