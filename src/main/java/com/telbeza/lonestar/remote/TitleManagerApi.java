package com.telbeza.lonestar.remote;

import android.graphics.Bitmap;

import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.repository.models.Topic;

import java.util.List;

/**
 * Title-content operations the app calls through TitleManagerConnection.getManager().
 * TitleManagerProxy implements them over the bound service and returns null or false when a call
 * fails remotely, so any object result may be null.
 */
public abstract class TitleManagerApi {

	public abstract String[] getPageList(String manifestFilePath);

	public abstract List<String> getTargetIds(String manifestFilePath);

	/**
	 * rebuildTOC is passed through unchanged to the service.
	 */
	public abstract List<HierarchicalList> listChildren(
			String manifestFilePath, String lastUpdateTime,
			boolean rebuildTOC);
	
	public abstract HierarchicalList loadHierarchicalList(
			String manifestFilePath, String lastUpdateTime,
			HierarchicalList hierarchicalObj, boolean fullSearchResults, 
			String searchText, Parser parser);

	public abstract Topic getTopicForPage(String manifestFilePath,
			String requestId, String pageName, boolean saveIndexFile);

	public abstract String[] getPurchasedTransaction(String manifestFilePath);

	public abstract void transferUserData(String manifestFilePath,
			String serverURL, boolean fromCloud);

	public abstract Bitmap loadCoverImage(String fileName, String titleId,
			boolean loadSmallImage);

	/**
	 * Through TitleManagerProxy this reads false both when the title is absent and when the
	 * service cannot be reached.
	 */
	public abstract boolean hasTitle(String titleId);

	public abstract void clearUserData(String targetUrl);

	public abstract Topic getTopicByTarget(String fileName, String targetPath,
			String anchor, boolean loadRelated);

	public abstract void saveReceipt(String name, String noteText);

	public abstract void savePurchase(String name, String topicId,
			String topicTitle);

	public abstract String getPendingReceipt(String url);

	public abstract Topic getTopicByUrl(String name, String topicId,
			String topicTitle, boolean isByUrl);

	public abstract Title getTitle(String titleId);

	public abstract Catalog getCatalog();

	public abstract boolean isReady();

}
