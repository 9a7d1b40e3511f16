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

/**
 * Forwards each TitleManagerApi call to the bound ITitleManagerService. A RemoteException never
 * propagates: methods with results return null, or false for the boolean ones, and void methods
 * drop the call. Callers cannot tell a failed remote call from an empty answer.
 */
public class TitleManagerProxy extends TitleManagerApi {
	private final String logTag = TitleManagerProxy.class.getSimpleName();
	private ITitleManagerService titleManager;

	/**
	 * Package-private; TitleManagerConnection creates it once the service binding is up, wrapping
	 * the binder it receives.
	 */
	TitleManagerProxy(ITitleManagerService manager) {
		titleManager = manager;
	}

	@Override
	public String[] getPageList(String manifestFilePath) {
		try {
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
	public List<HierarchicalList> listChildren(String manifestFilePath,
			String lastUpdateTime, boolean rebuildTOC) {
		try {
			return titleManager.listHierarchies(manifestFilePath, lastUpdateTime,
					rebuildTOC);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public Topic getTopicForPage(String manifestFilePath, String requestId,
			String pageName, boolean saveIndexFile) {
		try {
			return titleManager.loadTopic(manifestFilePath, requestId, pageName, saveIndexFile);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public String[] getPurchasedTransaction(String manifestFilePath) {
		try {
			return titleManager.listPageNames(manifestFilePath);
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * The call is lost without notice if the service process has gone away.
	 */
	@Override
	public void transferUserData(String manifestFilePath, String serverURL,
			boolean fromCloud) {

		try {
			titleManager.setFlag(manifestFilePath, serverURL, fromCloud);
		} catch (RemoteException e) {
		}

	}

	@Override
	public Bitmap loadCoverImage(String fileName, String titleId,
			boolean loadSmallImage) {
		try {
			return titleManager.getCoverImage(fileName, titleId, loadSmallImage);
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * false also covers the case where the service could not be reached.
	 */
	@Override
	public boolean hasTitle(String titleId) {
		try {
			return titleManager.isAvailable(titleId);
		} catch (RemoteException e) {
			return false;
		}
	}

	@Override
	public void clearUserData(String targetUrl) {
		try {
			titleManager.unlockTitle(targetUrl);
		} catch (RemoteException e) {
		}
	}

	@Override
	public Topic getTopicByTarget(String fileName, String targetPath,
			String anchor, boolean loadRelated) {
		try {
			return titleManager.resolveTopic(fileName, targetPath, anchor, loadRelated);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public void saveReceipt(String name, String noteText) {
		try {
			titleManager.deleteEntry(name, noteText);
		} catch (RemoteException e) {
		}
	}

	@Override
	public void savePurchase(String name, String topicId, String topicTitle) {
		try {
			titleManager.saveNote(name, topicId, topicTitle);
		} catch (RemoteException e) {
		}
	}

	@Override
	public String getPendingReceipt(String url) {
		try {
			return titleManager.getPath(url);
		} catch (RemoteException e) {
			return null;
		}
	}

	@Override
	public Topic getTopicByUrl(String name, String topicId, String topicTitle,
			boolean isByUrl) {
		try {
			return titleManager.findTopic(name, topicId, topicTitle, isByUrl);
		} catch (RemoteException e) {
			return null;
		}
	}

	/**
	 * The only method here that logs the remote failure before returning null.
	 */
	@Override
	public Title getTitle(String titleId) {
		try {
			return titleManager.getTitle(titleId);
		} catch (RemoteException e) {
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

	/**
	 * A dead binder reads as not ready rather than throwing.
	 */
	@Override
	public boolean isReady() {
		try {
			return titleManager.isReady();
		} catch (RemoteException e) {
			return false;
		}
	}

	/**
	 * name1 and name2 take the manifest path and last update time, in the order TitleManagerApi
	 * declares them.
	 */
	@Override
	public HierarchicalList loadHierarchicalList(String name1, String name2,
			HierarchicalList hierarchicalList, boolean flag, String query,
			Parser parser) {
		try {
			return titleManager.fetchHierarchy(name1, name2, hierarchicalList, flag,
					query, parser);
		} catch (RemoteException e) {
			return null;
		}
	}
}
