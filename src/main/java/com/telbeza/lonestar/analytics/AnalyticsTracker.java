package com.telbeza.lonestar.analytics;

import android.content.Context;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.util.AppPrefs;

import d.f.a.f.o;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static facade over the mixpanel field. getInstance must run first, since every static call
 * dereferences mixpanel.
 */
public class AnalyticsTracker {
	
	static private AnalyticsTracker instance;
	private static o mixpanel;
	/**
	 * This is the profile id that the static people calls use until loginUser replaces it.
	 */
	static private String distinctId = "anonymous";
	
	public static void registerForPush(Context con) {
		mixpanel.i().b(distinctId);
		mixpanel.i().c(con.getText(R.string.google_sender_id).toString());
	}
	
	public static void appendPeopleProperty(String key, String value) {
		JSONArray ja = new JSONArray();
		// The single value is wrapped in a one-element array so it goes through the same key/array
		// call as unionPeopleProperty.
		ja.put(value);
		mixpanel.i().b(distinctId);
		mixpanel.i().a(key, ja);
    }

    public static void unionPeopleProperty(String key, JSONArray jArray) {
        mixpanel.i().b(distinctId);
        mixpanel.i().a(key, jArray);
    }
	
	public static void sendSuperProperties(JSONObject props) {
		mixpanel.a();
		mixpanel.a(props);
	}
	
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
		mixpanel.i().b(distinctId);
		mixpanel.i().a(property, 1.0);
	}
	
	private static void initMixpanel(Context con) {
		if(mixpanel == null){
			mixpanel = o.b(con, con.getText(R.string.mixpanel_live_token).toString());
		}
	}
	/**
	 * For "anonymous", the value of mixpanel.h() becomes the id. Otherwise the two-argument call
	 * runs only once, gated by the AppPrefs flag, and later logins use the one-argument call.
	 * distinctId is updated last, so static calls made before this finishes still use the previous
	 * id.
	 */
	public void loginUser(Context context, String accountId, JSONObject data) {
		
		String alias = mixpanel.h();
		
		if(accountId.equals("anonymous")){
			mixpanel.a(alias);
			accountId = alias;
		}else{
			if(!AppPrefs.getMixpanelAliasSet()){
				mixpanel.a(accountId, mixpanel.h());
				AppPrefs.setMixpanelAliasSet(true);
			}else{
				mixpanel.a(accountId);
			}
		}
		
		mixpanel.i().b(accountId);
		mixpanel.i().a(data);
		distinctId = accountId;
	}
	
	public void identify(String id){
		mixpanel.b(id);
	}
	
	public void trackEventWithProperties(String name, JSONObject properties) {
		mixpanel.a(name, properties);
	}
}
