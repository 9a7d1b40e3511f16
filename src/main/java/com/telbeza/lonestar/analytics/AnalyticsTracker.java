/*
 * Sends analytics events, people-profile updates, super properties and push registration through
 * one Mixpanel client held in static state. getInstance must run first, because it is the only
 * path that creates the client; each static method dereferences the client and throws a
 * NullPointerException before that. distinctId starts as "anonymous" and is replaced by identify.
 * Each people-profile call re-identifies with distinctId first, so updates go to the current
 * profile.
 */
package com.telbeza.lonestar.analytics;

import android.content.Context;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppPrefs;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import org.json.JSONArray;
import org.json.JSONObject;

public class AnalyticsTracker {
	
	static private AnalyticsTracker instance;
	private static MixpanelAPI mixpanel;
	static private String distinctId = "anonymous";
	
	public static void registerForPush(Context con) {
		// Re-identifying first ties the push registration to the profile for the current
		// distinctId.
		mixpanel.getPeople().identify(distinctId);
		mixpanel.getPeople().initPushHandling(con.getText(R.string.google_sender_id).toString());
	}
	
	public static void appendUserProperty(String key, String value) {
		JSONArray ja = new JSONArray();
		// union adds the one-element array to the list property only where the value is missing,
		// so appending "math" twice leaves a single "math" entry.
		ja.put(value);
		mixpanel.getPeople().identify(distinctId);
		mixpanel.getPeople().union(key, ja);
    }

    public static void unionPeopleProperty(String key, JSONArray jArray) {
        mixpanel.getPeople().identify(distinctId);
        mixpanel.getPeople().union(key, jArray);
    }
	
	public static void sendSuperProperties(JSONObject props) {
		// Clearing first makes props the complete set: a super property registered earlier but
		// absent from props is dropped rather than kept.
		mixpanel.clearSuperProperties();
		mixpanel.registerSuperProperties(props);
	}
	
	/**
	 * synchronized so that concurrent first calls create the client and the instance only once.
	 */
	public static synchronized AnalyticsTracker getInstance(Context con) {
		if(mixpanel == null) {
			initMixpanel(con);
		}
		if (instance == null) {
			instance = new AnalyticsTracker();
		}
		return instance;
	}
	
	public static void incrementPeopleProperty(String property) {
		mixpanel.getPeople().identify(distinctId);
		mixpanel.getPeople().increment(property, 1.0);
	}
	
	private static void initMixpanel(Context con) {
		if(mixpanel == null){
			// The null check is repeated here, so a direct call cannot replace an existing client.
			mixpanel = MixpanelAPI.getInstance(con, con.getText(R.string.mixpanel_live_token).toString());
		}
	}
	/**
	 * For "anonymous", the value of mixpanel.getDistinctId() becomes the id. Otherwise the two-argument call
	 * runs only once, gated by the AppPrefs flag, and later logins use the one-argument call.
	 * distinctId is updated last, so static calls made before this finishes still use the previous
	 * id.
	 */
	public void identify(Context context, String accountId, JSONObject data) {
		
		String alias = mixpanel.getDistinctId();
		
		if(accountId.equals("anonymous")){
			mixpanel.identify(alias);
			accountId = alias;
		}else{
			if(!AppPrefs.getMixpanelAliasSet()){
				mixpanel.alias(accountId, mixpanel.getDistinctId());
				AppPrefs.setMixpanelAliasSet(true);
			}else{
				mixpanel.identify(accountId);
			}
		}
		
		mixpanel.getPeople().identify(accountId);
		// set writes every key of data onto the profile that was just identified.
		mixpanel.getPeople().set(data);
		distinctId = accountId;
	}
	
	public void trackEvent(String id){
		mixpanel.track(id);
	}
	
	public void trackEventWithProperties(String name, JSONObject properties) {
		mixpanel.track(name, properties);
	}

	/**
	 * Resets a people counter, such as "viewedUnlockedTopics", to 0.
	 */
	public static void updateProperty(String property) {
		mixpanel.getPeople().identify(distinctId);
		mixpanel.getPeople().set(property, 0);
	}
}
