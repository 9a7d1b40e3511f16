package com.telbeza.lonestar.remote;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.RemoteException;

import com.telbeza.lonestar.repository.models.Catalog;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Title;
import com.telbeza.lonestar.repository.models.Topic;

import java.util.List;

/**
 * The title service as TitleManagerProxy calls it. The service runs in the app's own process, so
 * the binder it hands out is the implementation itself and objects pass by reference.
 */
public interface ITitleManagerService {

	String[] listIdentifiers(String customerId) throws RemoteException;

	List<String> listChapters(String customerId) throws RemoteException;

	List<HierarchicalList> listHierarchies(String customerId, String titleKey, boolean hasAccess)
			throws RemoteException;

	Topic loadTopic(String customerId, String titleKey, String targetId, boolean hasAccess)
			throws RemoteException;

	String[] listPageNames(String customerId) throws RemoteException;

	void transferUserData(String fromUserId, String toUserId, boolean enabled) throws RemoteException;

	Bitmap getCoverImage(String customerId, String titleKey, boolean hasAccess)
			throws RemoteException;

	boolean isAvailable(String customerId) throws RemoteException;

	void clearUserData(String customerId) throws RemoteException;

	Topic resolveTopic(String customerId, String titleKey, String topicTitle, boolean hasAccess)
			throws RemoteException;

	void deleteEntry(String customerId, String receipt) throws RemoteException;

	void saveNote(String customerId, String receiptData, String productId) throws RemoteException;

	String getPath(String customerId) throws RemoteException;

	Topic findTopic(String customerId, String titleKey, String url, boolean hasAccess)
			throws RemoteException;

	Title getTitle(String productKey) throws RemoteException;

	Catalog getCatalog() throws RemoteException;

	boolean isReady() throws RemoteException;

	HierarchicalList fetchHierarchy(String customerId, String titleKey, HierarchicalList list,
			boolean hasAccess, String searchText, Parser parser) throws RemoteException;

	/** The binder that TitleManagerService returns from onBind. */
	abstract class Stub extends Binder implements ITitleManagerService {

		/** The binder is the local service object, as the service is bound in-process. */
		public static ITitleManagerService asInterface(IBinder binder) {
			return binder instanceof ITitleManagerService ? (ITitleManagerService) binder : null;
		}
	}
}
