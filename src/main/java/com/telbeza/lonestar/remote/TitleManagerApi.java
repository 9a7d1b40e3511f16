/*
 * Declares the title-content operations the app calls; TitleManagerProxy implements each one by
 * forwarding to the bound ITitleManagerService, and TitleManagerConnection.getManager hands that
 * proxy out once the service is connected.
 */
package com.telbeza.lonestar.remote;

import android.graphics.Bitmap;

import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.repository.models.Topic;

import java.util.List;

public abstract class TitleManagerApi {

	public abstract String[] getPageList(String manifestFilePath);

	public abstract List<String> getTargetIds(String manifestFilePath);

	public abstract List<HierarchicalList> listChildren(
			String customerId, String titleKey,
			boolean hasAccess);
	
	/**
	 * The proxy passes all six arguments unchanged to the service's fetchHierarchy.
	 */
	public abstract HierarchicalList loadHierarchicalList(
			String customerId, String titleKey,
			HierarchicalList hierarchicalList, boolean hasAccess, 
			String searchText, Parser parser);

	public abstract Topic getTopicForPage(String customerId,
			String titleKey, String targetId, boolean hasAccess);

	/**
	 * The proxy serves this through the service's listPageNames, returning null if the remote call
	 * fails.
	 */
	public abstract String[] getPurchasedTransaction(String manifestFilePath);

	public abstract void transferUserData(String fromUserId,
			String toUserId, boolean enabled);

	public abstract Bitmap loadCoverImage(String customerId, String titleKey,
			boolean hasAccess);

	public abstract boolean hasTitle(String titleId);

	public abstract void clearUserData(String customerId);

	public abstract Topic getTopicByTarget(String customerId, String titleKey,
			String topicTitle, boolean hasAccess);

	/**
	 * In the proxy this forwards both arguments to the service's deleteEntry call.
	 */
	public abstract void saveReceipt(String name, String noteText);

	public abstract void savePurchase(String name, String topicId,
			String topicTitle);

	/**
	 * The proxy answers this with the service's getPath result for the given url.
	 */
	public abstract String getPendingReceipt(String url);

	public abstract Topic getTopicByUrl(String customerId, String titleKey,
			String url, boolean hasAccess);

	public abstract Title getTitle(String titleId);

	public abstract Catalog getCatalog();

	public abstract boolean isReady();

}
