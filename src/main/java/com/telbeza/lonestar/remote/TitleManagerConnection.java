/*
 * Binds the app to the title manager service in its own package and exposes it as a
 * TitleManagerApi; static helpers separately queue background update, availability and user-info
 * jobs by packing string extras into an Intent. connect checks that the service resolves, then
 * binds. The ServiceConnection callback sets connected, wraps the binder in a TitleManagerProxy
 * and notifies the listener. getManager is only usable after that callback has run, and disconnect
 * unbinds and clears both flags.
 */
package com.telbeza.lonestar.remote;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.telbeza.lonestar.remote.exceptions.ClientStateException;
import com.telbeza.lonestar.remote.util.Preconditions;
import com.telbeza.lonestar.repository.service.CatalogContentsUpdateService;
import com.telbeza.lonestar.repository.service.CatalogImagesUpdateService;
import com.telbeza.lonestar.repository.service.SNOrVoucherAvailabilityService;
import com.telbeza.lonestar.repository.service.UserInfoFetcherService;
import com.telbeza.lonestar.repository.service.VoucherSplashImagesUpdateService;

import java.util.ArrayList;

public class TitleManagerConnection {

	private Context appContext;
	private TitleManagerApi titleManager;
	private ConnectionListener listener;
	/**
	 * Set true only in onServiceConnected; the constructor, onServiceDisconnected and disconnect
	 * set it false.
	 */
	private Boolean connected;
	// True from bindService until unbindService, whether or not the binder is there.
	private boolean bound;

	private ServiceConnection connection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder iBinder) {
			connected = true;
			titleManager = new TitleManagerProxy(
					ITitleManagerService.Stub.asInterface(iBinder));
			// With no listener to tell, the fresh binding is dropped at once through disconnect.
			if (listener != null) {
				listener.onConnected();
			} else {
				disconnect();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// bound is left true here because the binding itself is not released.
			connected = false;
			if (listener != null) {
				listener.onDisconnected();
			}
		}
	};

	public TitleManagerConnection(Context context) {
		connected = false;
		appContext = context.getApplicationContext();

	}
	
	/**
	 * Starts the catalog images update service.
	 */
	public static void startImagesUpdate(Context context) {
		Intent intent = new Intent();
		CatalogImagesUpdateService.enqueueImagesUpdate(context, intent);
	}

	/**
	 * Starts the catalog contents update service with the given catalog timestamp.
	 */
	public static void startContentsUpdate(Context context, String catalogTimestamp) {
		Intent intent = new Intent();
		intent.putExtra("catalog_timestamp", catalogTimestamp); 
		CatalogContentsUpdateService.enqueueContentsUpdate(context, intent);
	}
	
	/**
	 * Starts the background service that updates the voucher splash images.
	 */
	public static void startVoucherSplashUpdate(Context context, String voucherCode,
			String manifestUrl, String zipFileUrl) {
		Intent intent = new Intent();
		intent.putExtra("voucher_code", voucherCode);
		intent.putExtra("voucher_manifest_file_path", manifestUrl);
		intent.putExtra("voucher_zip_file_path", zipFileUrl);
		VoucherSplashImagesUpdateService.enqueueVoucherUpdate(context, intent);
	}

	/**
	 * Starts the service that checks whether the serial number or voucher is
	 * still available.
	 */
	public static void checkSnOrVoucherAvailability(Context context,
			String title, String authKey, String email, String devId,
			String appId, ArrayList<String> inAppProductsList,
			String licensingProductKey, String deviceType, String deviceModel,
			String deviceManufacture) {
		Intent intent = new Intent();
		intent.putExtra("product_key", title);
		intent.putExtra("customer_id", authKey);
		intent.putExtra("email", email);
		intent.putExtra("device_id", devId);
		intent.putExtra("app_product_id", appId);
		intent.putStringArrayListExtra("in_app_product_list",
				inAppProductsList);
		intent.putExtra("voucher_code", licensingProductKey);
		intent.putExtra("device_type", deviceType);
		intent.putExtra("device_model", deviceModel);
		intent.putExtra("device_manufacturer", deviceManufacture);
		SNOrVoucherAvailabilityService.enqueueAvailabilityCheck(context, intent);
	}
	
	// Fetches user info only when a member id is given and differs from the current one.
	public static void startUserInfoFetch(Context context, String memId, 
			String memName, String currName) {
		
		// Goes by currName, not memName: a null memId or one equal to currName counts as the same
		// user and nothing is queued; e.g. memId "7" with currName "7" skips the fetch.
		boolean isSame = (memId != null && ! memId.equals(currName))? false : true;

		if (!isSame) {
			Intent intent = new Intent();
			intent.putExtra("user_id", memId);
			intent.putExtra("user_name", memName);
			UserInfoFetcherService.enqueueFetch(context, intent);
		}
	}

	private Intent createTitleManagerIntent() {
		Intent serviceIntent = new Intent();
		serviceIntent.setComponent(new ComponentName(appContext
				.getPackageName(),
				"com.telbeza.lonestar.repository.service.TitleManagerService"));
		return serviceIntent;
	}

	/**
	 * Any failure, including the not-bound ClientStateException, is only printed, so a second
	 * disconnect leaves state unchanged.
	 */
	public void disconnect() {
		try {
			if (!bound) {
				throw new ClientStateException("Client already disconnected");
			}
			appContext.unbindService(connection);
			connected = false;
			bound = false;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void connect(ConnectionListener listener) {
		// The listener is replaced before the already-connected check, so even a rejected call
		// changes who gets callbacks.
		this.listener = listener;
		if (connected) {
			throw new ClientStateException("Client already connected");
		}
		Intent intent = createTitleManagerIntent();
		// An empty result from queryIntentServices means no service matches the explicit
		// component, so binding is refused with an exception.
		if (appContext.getPackageManager()
				.queryIntentServices(intent, 0).size() == 0) {
			throw new ClientStateException("Standalone runtime not installed.");
		}
		// bound holds bindService's result; connected stays false until the asynchronous
		// onServiceConnected callback arrives.
		bound = appContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
	}

	public TitleManagerApi getManager() {
		// titleManager stays null until onServiceConnected creates the proxy.
		Preconditions.require(titleManager,
				"Connect should be invoked before accessing title manager");
		return titleManager;
	}

	public Boolean isConnected() {
		return connected;
	}

}
