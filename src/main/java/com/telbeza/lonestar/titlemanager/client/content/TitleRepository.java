/*
 * Serves one title's index, search, cover and topic lookups from files under a base path,
 * delegating each to a loader that is created on first use and then reused. Each getter builds its
 * loader under its own lock and sets the base path on it. For the index and topic loaders that
 * also reads their JSON file, so the first call of each kind pays for the file read. The edition
 * arguments are only checked for presence and are not passed on.
 */
package com.telbeza.lonestar.titlemanager.client.content;

import android.content.Context;
import android.graphics.Bitmap;

import com.telbeza.lonestar.remote.util.Preconditions;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Topic;

import java.util.List;

public class TitleRepository {
	
	/**
	 * Each loader stays null until its getter first runs; after that the same instance, with the
	 * data it loaded then, serves every call.
	 */
	private IndexListLoader indexLoader = null;
	private TitleSearcher searchLoader = null;
	private TopicLookup topicLoader = null;
	private PosterImageLoader coverLoader = null;
	
	/**
	 * One lock per loader, so building one loader never blocks calls that need another.
	 */
	private Object indexLock = new Object();
	private Object searchLock = new Object();
	private Object topicLock = new Object();
	private Object coverLock = new Object();
	private String basePath;
	
	public TitleRepository(String edition, String basePath) {
		Preconditions.require(edition, "edition cannot be empty");
		Preconditions.require(basePath, "Title base path cannot be empty");
		this.basePath = basePath;
	}
	
	private TitleSearcher getSearcher(Context context) {
		synchronized(searchLock) {
			if(searchLoader == null) {
				searchLoader = new TitleSearcher();
				initLoader(context, searchLoader);
			}
			return searchLoader;
		}
	}
	
	/**
	 * setBasePath is where the index and topic loaders read their files, so this runs inside the
	 * caller's lock.
	 */
	private void initLoader(Context context, TitleFileResolver loader) {
		if(loader != null) {
			loader.setBasePath(context, basePath);
		}
	}
	
	private IndexListLoader getIndexLoader(Context context) {		
		synchronized (indexLock) {
			if (indexLoader == null) {
				indexLoader = new IndexListLoader();
				initLoader(context, indexLoader);
			}
			return indexLoader;
		}
	}
	
	private TopicLookup getTopicLoader(Context context) {
		synchronized (topicLock) {
			if (topicLoader == null) {
				topicLoader = new TopicLookup();
				initLoader(context, topicLoader);
			}
			return topicLoader;
		}
	}
	
	private PosterImageLoader getCoverLoader(Context context) {
		synchronized (coverLock) {
			if (coverLoader == null) {
				coverLoader = new PosterImageLoader();
				initLoader(context, coverLoader);
			}
			return coverLoader;
		}
	}
	
	public HierarchicalList searchInTitle(
			Context context, String edition, HierarchicalList hierarchicalObj, 
			String searchText, Parser parser) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(edition, "edition cannot be empty");
		// The result is whatever the searcher returns, which is hierarchicalObj itself.
		return getSearcher(context).searchInFile(hierarchicalObj, 
				searchText, parser);
	}
	
	public List<HierarchicalList> getIndexItems(Context context, String edition) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(edition, "edition cannot be empty");
		// Returns the loader's own list, not a copy.
		return getIndexLoader(context).getItems();
	}
	
	public Bitmap getCoverImage(Context context, String edition) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(edition, "edition cannot be empty");
		return getCoverLoader(context).loadPosterImage();
	}
	
	public Topic getTopicById(Context context, String targetId) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(targetId, "target Id cannot be empty");
		return getTopicLoader(context).getTopicById(targetId);
	}
	
	public Topic getTopicByTitle(Context context, String topicTitle) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(topicTitle, "topic title cannot be empty");
		return getTopicLoader(context).getTopicByTitle(topicTitle);
	}
	
	public Topic getTopicByUrl(Context context, String url) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(url, "topic url cannot be empty");
		return getTopicLoader(context).getTopicByUrl(url);
	}
	
	public String getResolvedUrl(Context context, String targetId) {
		Preconditions.require(context, "Context cannot be null");
		Preconditions.require(targetId, "target Id cannot be empty");
		// targetId is passed in as the url that resolveTopicUrl matches against each Target path.
		return getTopicLoader(context).resolveTopicUrl(targetId);
	}
}
