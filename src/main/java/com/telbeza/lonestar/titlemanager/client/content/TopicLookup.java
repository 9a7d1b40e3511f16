/*
 * Resolves topics from meta/targets.json, a JSON object keyed by target id whose entries carry
 * title, Target and an optional hiddenId. setBasePath loads the file once. Lookups then go by key,
 * by exact raw title, by substring of Target, or by matching a content url against every entry's
 * resolved file path.
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;
import android.text.Html;

import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Topic;

import java.io.File;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

class TopicLookup extends TitleFileResolver {
	
	/**
	 * Never null after setBasePath, since a failed read leaves an empty object.
	 */
	private JSONObject targets;
	private Context context;
		
	public TopicLookup() {
		
	}
	
	/**
	 * Holds the file url last built by getTopicById; only that method writes it.
	 */
	private String lastFileUrl = "";
	
	//load topics from file, targets.json
	private void loadTargets(Context context, String indexPath) {
		// On failure targets is empty, so every lookup finds nothing.
		try {
			targets = new JSONObject(FileUtils.readFile(context, indexPath));
		} catch (Exception e) {
			e.printStackTrace();
			targets = new JSONObject();
		}
	}
	
	private String stripToContentPath(String url) {
		String strippedUrl = url.substring(url.indexOf("content"));
		strippedUrl = strippedUrl.substring(strippedUrl.indexOf("/"));
		return strippedUrl;
	}
	
	@Override
	public void setBasePath(Context context, String path) {
		super.setBasePath(context, path);
		this.context = context;
		loadTargets(
				context,
				resolvePath("meta" + File.separator
						+ "targets.json"));
	}

	public Topic getTopicById(String targetId) {
		
		if (targetId != null) {
			JSONObject topicObj = null;
			try {
				// An unknown id makes getJSONObject throw, which ends the lookup with null.
				topicObj = targets.getJSONObject(targetId);
			} catch (JSONException e) {
				return null;
			}
			
			if(topicObj == null){
				return null;
			}
			
			Topic topic = new Topic();
			
    		// Set target Id
			topic.setTargetId(targetId);
			
			try {
				// Set topic title.
				topic.setTopicTitle(Html.fromHtml(topicObj.getString("title")).toString());
				
				lastFileUrl = "file://"  + resolvePath("content" 
		    			+ File.separator + topicObj.getString("Target"));
				topic.setTopicUrl(lastFileUrl);
				
				if (topicObj.has("hiddenId")) {
					topic.setTopicHiddenId(topicObj.getString("hiddenId"));
				}
			} catch (JSONException e) {
				return topic;
			}
			return topic;
		}
		
		return null;
	}
	
	public Topic getTopicByTitle(String topicTitle) {
		
		Iterator<String> topics = targets.keys();
		while(topics.hasNext()) {
			String key = topics.next();
			try {
				// Compares the raw, not HTML-decoded, title and keeps Target relative, unlike
				// getTopicById; the first match in key order wins and malformed entries are
				// skipped.
				if(targets.getJSONObject(key).getString("title").equals(topicTitle)) {

					Topic topic = new Topic();
		    		// Set target Id
					topic.setTargetId(key);

					// Set title.
		    		topic.setTopicTitle(targets.getJSONObject(key).getString("title"));
		    		
		    		// Set target aka url
		    		topic.setTopicUrl(targets.getJSONObject(key).getString("Target"));
		    		
					// Set topic hidden Id.
					if (targets.getJSONObject(key).has("hiddenId")) {
						topic.setTopicHiddenId(targets.getJSONObject(key).getString("hiddenId"));
					}
					return topic;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}

	public Topic getTopicByUrl(String topicUrl) {		
		Iterator<String> topics = targets.keys();
		while(topics.hasNext()) {
			String key = topics.next();
			try {
				// Matches when the stored Target contains topicUrl as a substring; the title is
				// decoded but Target stays relative.
				if(targets.getJSONObject(key).getString("Target").contains(topicUrl)) {

					Topic topic = new Topic();
		    		// Set target Id
					topic.setTargetId(key);
					
		    		// Set topic title.
		    		topic.setTopicTitle(Html.fromHtml(targets.getJSONObject(key).getString("title")).toString());
					
		    		// Set target aka url
		    		topic.setTopicUrl(targets.getJSONObject(key).getString("Target"));
		    		
					// Set topic hidden Id.
					if (targets.getJSONObject(key).has("hiddenId")) {
						topic.setTopicHiddenId(targets.getJSONObject(key).getString("hiddenId"));
					}
					return topic;
				}
			} catch (JSONException e) {
			}
		}
		return null;
	}
	
	// Scans all targets; the last matching one is returned.
	public String resolveTopicUrl(String url) {
		boolean isAnchor = url.contains("#");
		String result = null;
		String anchor = null;

		if (isAnchor) {
			anchor = url.substring(url.indexOf("#"));
			url = url.substring(0, url.indexOf("#"));
		}

		String strippedUrl = stripToContentPath(url);
		Iterator<String> topics = targets.keys();

		while (topics.hasNext()) {
			String key = topics.next();
			String topicUrl = null;
			try {
				topicUrl = targets.getJSONObject(key) == null ? null
						: targets.getJSONObject(key).getString(
								"Target");
			} catch (JSONException e) {}
			
			if(topicUrl == null){
				continue;
			}
			
			topicUrl = "file://" + resolvePath("content" 
	    			+ File.separator + topicUrl);
			topicUrl = topicUrl.replace("../", "").replace("./", "");
			
			if (topicUrl.toLowerCase().contains(strippedUrl.toLowerCase())) {
				result = topicUrl;
				if (isAnchor && anchor != null) {
					result += anchor;
				}
			}
		}
		return result;
	}
		
}
