/*
 * Adapts the remote ITitleManagerService to TitleManagerApi: each method makes one call on the
 * service and turns a RemoteException into a neutral result (null for objects, false for booleans,
 * nothing for void calls), so callers cannot tell a failed call from an empty answer. Several
 * methods forward to service calls under different names, so the service method, not the API name,
 * decides what happens.
 */
package com.telbeza.lonestar.remote;

import android.graphics.Bitmap;
import android.os.RemoteException;
import android.util.Log;

import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.repository.models.Topic;

import java.util.List;

public class TitleManagerProxy extends TitleManagerApi {
	private final String logTag = TitleManagerProxy.class.getSimpleName();
	/**
	 * The stub interface obtained from the binder in TitleManagerConnection; never reassigned
	 * after construction.
	 */
	private ITitleManagerService titleManager;

	/**
	 * Package-private, so only code in this package, such as TitleManagerConnection, creates
	 * proxies.
	 */
	TitleManagerProxy(ITitleManagerService manager) {
		titleManager = manager;
	}

	@Override
	public String[] getPageList(String manifestFilePath) {
		try {
			// The page list comes from the service's listIdentifiers.
			return titleManager.listIdentifiers(manifestFilePath);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public List<String> getTargetIds(String manifestFilePath) {
		try {
			return titleManager.listChapters(manifestFilePath);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public List<HierarchicalList> listChildren(String customerId,
			String titleKey, boolean hasAccess) {
		try {
			return titleManager.listHierarchies(customerId, titleKey,
					hasAccess);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public Topic getTopicForPage(String customerId, String titleKey,
			String targetId, boolean hasAccess) {
		try {
			return titleManager.loadTopic(customerId, titleKey, targetId, hasAccess);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public String[] getPurchasedTransaction(String manifestFilePath) {
		try {
			// Served by listPageNames despite the method name.
			return titleManager.listPageNames(manifestFilePath);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public void transferUserData(String fromUserId, String toUserId,
			boolean enabled) {

		// Void calls swallow a RemoteException silently, so the caller gets no sign the transfer
		// did not happen.
		try {
			titleManager.transferUserData(fromUserId, toUserId, enabled);
		} catch (RemoteException e) {
		}

	}

	@Override
	public Bitmap loadCoverImage(String customerId, String titleKey,
			boolean hasAccess) {
		try {
			return titleManager.getCoverImage(customerId, titleKey, hasAccess);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public boolean hasTitle(String titleId) {
		try {
			return titleManager.isAvailable(titleId);
		} catch (RemoteException e) {
			// A failed call reports the title as absent.
			return false;
		}
	}

	@Override
	public void clearUserData(String customerId) {
		try {
			titleManager.clearUserData(customerId);
		} catch (RemoteException e) {
		}
	}

	@Override
	public Topic getTopicByTarget(String customerId, String titleKey,
			String topicTitle, boolean hasAccess) {
		try {
			return titleManager.resolveTopic(customerId, titleKey, topicTitle, hasAccess);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public void saveReceipt(String name, String noteText) {
		try {
			// Forwards to deleteEntry with name and noteText unchanged.
			titleManager.deleteEntry(name, noteText);
		} catch (RemoteException e) {
		}
	}

	@Override
	public void savePurchase(String name, String topicId, String topicTitle) {
		try {
			// Forwards to saveNote with the same three arguments in order.
			titleManager.saveNote(name, topicId, topicTitle);
		} catch (RemoteException e) {
		}
	}

	@Override
	public String getPendingReceipt(String url) {
		try {
			// Returns the service's getPath result for the url.
			return titleManager.getPath(url);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public Topic getTopicByUrl(String customerId, String titleKey, String url,
			boolean hasAccess) {
		try {
			return titleManager.findTopic(customerId, titleKey, url, hasAccess);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public Title getTitle(String titleId) {
		try {
			return titleManager.getTitle(titleId);
		} catch (RemoteException e) {
			// Only this method logs the RemoteException before returning null.
			Log.e(logTag, "" + e);
			return null;
		}
	}

	@Override
	public Catalog getCatalog() {
		try {
			return titleManager.getCatalog();
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public boolean isReady() {
		try {
			// A failed call reports the service as not ready.
			return titleManager.isReady();
		} catch (RemoteException e) {
			return false;
		}
	}

	@Override
	public HierarchicalList loadHierarchicalList(String customerId, String titleKey,
			HierarchicalList hierarchicalList, boolean hasAccess, String query,
			Parser parser) {
		try {
			// All six arguments, including the Parser, go across the binder to fetchHierarchy.
			return titleManager.fetchHierarchy(customerId, titleKey, hierarchicalList, hasAccess,
					query, parser);
		} catch (RemoteException e) {
			return null;
		}
	}
}
