/*
 * Shows one index list of the current product as an expandable list in a side panel, lets the user
 * search it, and opens topics through the shared NavigationListener or sends locked topics to the
 * account or purchase screens. onCreateView binds views and listeners, then calls loadTopicList,
 * which gets the product service from the host and calls loadTopics. loadTopics either builds the
 * Favorites & Notes list directly or starts a Parser whose callbacks hand items to applyItems on
 * the UI thread. applyItems pushes the items into the adapter and, once per fragment, opens the
 * first openable topic through openItem. Typed search text is debounced by a Timer whose task
 * posts to the fragment's Handler, while Enter reloads at once.
 */
package com.telbeza.lonestar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import androidx.fragment.app.FragmentTransaction;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.activities.PurchaseActivity;
import com.telbeza.lonestar.activities.RegistrationVoucher;
import com.telbeza.lonestar.activities.SelectIndexActivity;
import com.telbeza.lonestar.activities.SplitscreenActivity;
import com.telbeza.lonestar.adapters.TopicListAdapter;
import com.telbeza.lonestar.analytics.AnalyticsTracker;
import com.telbeza.lonestar.analytics.EventParams;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.parser.ParseResult;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Item;
import com.telbeza.lonestar.repository.models.Parser;
import com.telbeza.lonestar.repository.models.Topic;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.ItemListBuilder;
import com.telbeza.lonestar.util.NavigationListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/*
* This is the fragment that is responsible for showing the hierarchical list of topics.
*/
public class HierarchicalListFragment extends BaseFragment {

	/**
	 * Static, so every instance shares the listener passed to the most recent newInstance call,
	 * including the second instance that openFlatList creates.
	 */
	private static NavigationListener navigator;
	private static String logTag = HierarchicalListFragment.class.getSimpleName();
	private TopicListAdapter adapter;
	/**
	 * Index lists returned by listChildren; selectIndex and the sample-topics path in
	 * onActivityResult pick the current hierarchicalList from it by position.
	 */
	private List<HierarchicalList> indexList;
	private ExpandableListView expandableList;
	private TextView emptyMessageView;
	private TextView searchEmptyView;
	private Toolbar toolbar;
	private LinearLayout searchFrame;
	private EditText searchEdit;
	private ProgressBar searchProgress;
	private PopupWindow indexPopup;
	private View popupView;
	private RelativeLayout popupContainer;
	private TextView popupEntryText;
	private ListView popupListView;
	private boolean hasBundleArgs;
	/**
	 * Local copy of the stored access count; showPurchaseDialog increments it and onPause writes
	 * it back.
	 */
	private int accessCount;
	private boolean showSearch;

	/**
	 * Items of the current list as last applied; the group and child click handlers index into
	 * this list by position, so it must match what the adapter shows.
	 */
	private List<Item> items = new ArrayList<Item>();
	/**
	 * Position of the only expanded group, or -1 when none has been expanded yet.
	 */
	private int expandedGroup = -1;
	/**
	 * Created when the fragment is constructed, so it posts to that thread's looper; the search
	 * timer thread uses it to run the reload back on that thread.
	 */
	private final Handler handler = new Handler();
	private Timer searchTimer;
	private TimerTask searchTask;
	private Runnable searchRunnable;
	/**
	 * The running parser is cast to Thread, so it must be a Thread subclass; loadTopics and
	 * onDestroyView interrupt it.
	 */
	private Parser parser;

	private Context hostContext;
	/**
	 * Makes applyItems auto-open a topic only on the first delivery of items.
	 */
	private boolean initialLoadDone = false;
	private HierarchicalList hierarchicalList;
	/**
	 * Set from the arguments or a purchase result; applyItems expands group 0 once and then clears
	 * it.
	 */
	private boolean viewSampleTopics;

	/**
	 * Tracks whether the index-entry popup is on screen so that a second tap on the same kind of
	 * entry closes it instead.
	 */
	private boolean popupShowing;

	/**
	 * The host activity seen as a LicenseProvider; getProduct returns null until the product
	 * service is available.
	 */
	private LicenseProvider host;

	/**
	 * Loads the index lists of the current product and refreshes the topics
	 * of the current list.
	 */
	private void loadTopicList() {
		
		// Does nothing unless the host, its product service and BaseActivity.currentTitle are all
		// present; onTitleManagerConnected calls it again once the service connects.
		String productName = getResources().getString(R.string.product_key_name);
		String customerid = AppPrefs.getCustomerId();
		if (host != null) {
			TitleManagerApi service = host.getProduct();
			if (service != null) {
				Boolean hasAccess = AccountManager.getInstance(getActivity()).isSubscribed();
				if (BaseActivity.currentTitle != null) {
					// Subscribers load the purchased edition and others load the title's sample.
					// The key is the product name, a dot and the edition, so name N with edition E
					// gives "N.E".
					if (hasAccess) {
						indexList = service.listChildren(customerid, productName
								+ "." + AppPrefs.getPurchasedEdition(), hasAccess);
					} else {
						indexList = service.listChildren(customerid, productName
								+ "." + BaseActivity.currentTitle.getSample(), hasAccess);
					}
					Log.i(logTag, "Load Data List Size :"
							+ indexList.size());
					String title = hierarchicalList.getDisplayName();
					toolbar.setTitle(title);
					// An empty filter reloads the full, unfiltered list.
					loadTopics("");
				}
			}
		}
	}

	/**
	 * Called with the result of every parse, full or partial, and directly after the Favorites &
	 * Notes build, so it may run more than once per load.
	 */
	private void applyItems() {
		Log.i(logTag, "Adapter Loaded");
		try{
			// The field is assigned before the adapter call, so even if adapter.setItems throws,
			// the items field already holds the new list.
			items = hierarchicalList.getItems();
			adapter.setItems(items);
			// On the first delivery, openItem(0) opens the first openable topic and the host is
			// told the drawer has been opened once.
			if (!initialLoadDone) {
				openItem(0);
				SplitscreenActivity.drawerOpenedOnce = true;
				initialLoadDone = true;
			}
			if(viewSampleTopics){
				expandableList.expandGroup(0);
				viewSampleTopics = false;
			}
			if(showSearch){
				showSearchBar();
				showSearch = false;
			}
		}catch(Exception e){
			// Any failure above, such as a null adapter or list, still triggers the one-time
			// initial open so the first topic appears.
			if (!initialLoadDone) {
				openItem(0);
				SplitscreenActivity.drawerOpenedOnce = true;
				initialLoadDone = true;
			}
		}
		
	}
	
	private void trackPurchaseScreen(){
		
		// Records that the purchase screen was reached from a locked topic.
		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("Source", "Locked Topic");
		
		logEvent("Opened Purchase Screen", EventParams.toJson(eventMap));
	}

	/**
	 * Updates the empty state
	 */
	private void updateEmptyState() {

		try {
			// Posted to the UI thread because the parser's onComplete callback may call this from
			// the parser thread.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The "no results" view appears only when there is search text and the adapter
					// has no groups; an empty filter always shows the list.
					if (searchEdit.getText().toString().length() > 0	&& adapter.getGroupCount() == 0) {
						searchEmptyView.setVisibility(View.VISIBLE);
						expandableList.setVisibility(View.GONE);
					} else {
						searchEmptyView.setVisibility(View.GONE);
						expandableList.setVisibility(View.VISIBLE);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sets up the toolbar references
	 */
	private void setupToolbar() {
		// The home button is set up only when a host context exists; the cast requires the host to
		// be an AppCompatActivity.
		if(hostContext != null){
			((AppCompatActivity) hostContext)
					.setSupportActionBar(toolbar);

			// Get a support ActionBar corresponding to this toolbar
			ActionBar ab = ((AppCompatActivity) hostContext)
					.getSupportActionBar();

			if (ab != null) {
				ab.setTitle("");
				ab.setDisplayShowHomeEnabled(true);
				ab.setDisplayHomeAsUpEnabled(true);
				// The up arrow is replaced with a hide-panel icon; its taps arrive in
				// onOptionsItemSelected as android.R.id.home.
				ab.setHomeAsUpIndicator(R.drawable.ic_hide_sidepanel);
				ab.setHomeActionContentDescription(R.string.hide_index_list_description);
			} else {
				Log.i(logTag, "actionBar is null");
			}
		}
		
		toolbar.setTitle("");
		toolbar.setTitleTextColor(getResources()
				.getColor(R.color.Gray50));

		// Tapping the toolbar's navigation icon hides the index panel through the shared
		// navigator.
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				navigator.hideIndexPanel();
			}
		});

	}

	/**
	 * Shows search bar which includes the textbox, and magnify button
	 */
	private void showSearchBar() {
		searchFrame.setVisibility(View.VISIBLE);
		// Clearing the text fires the TextWatcher, which collapses every group and schedules an
		// unfiltered reload after one second.
		searchEdit.setText("");
		searchEdit.requestFocus();
		searchEdit.setFocusable(true);
		showKeyboard();
	}

	/**
	 * Shows the progress
	 */
	private void showProgress() {
		try {
			// Posted to the UI thread because the debounced search also reaches here through the
			// timer and handler.
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressVisible(true);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Shows keyboard when focus is there
	 */
	private void showKeyboard() {
		// Without a focused view there is nothing to type into, so the keyboard is not toggled.
		if (getActivity().getCurrentFocus() != null) {
			InputMethodManager imm = (InputMethodManager) getActivity()
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
		}
	}

	/**
	 * Creates new instance of this class
	 */
	public static HierarchicalListFragment newInstance(HierarchicalList data,
			boolean viewSampleTopics, boolean showSearch, NavigationListener listener) {

		// To pass info to the underlying navigationlistener interface
		navigator = listener;
		// The list and both flags travel in the arguments bundle, which onCreateView reads back
		// under the same keys.
		Bundle arguments = new Bundle();
		arguments.putParcelable("hierarchicallist", data);
		arguments.putBoolean("view_sample_topics", viewSampleTopics);
		arguments.putBoolean("show_search", showSearch);

		HierarchicalListFragment fragment = new HierarchicalListFragment();
		fragment.setArguments(arguments);

		return fragment;
	}

	/**
	 * Opens the given file as a flat list in a new instance of this fragment
	 */
	private void openFlatList(String fileName, String title) {
		// Builds a one-off model of type "flat" that points at the given file, so the new fragment
		// reads that file instead of an index from the index list.
		HierarchicalList model = new HierarchicalList();
		model.setDisplayName(title);
		model.setFileName(fileName);
		model.setType("flat");
		// The host activity also serves as the NavigationListener for the new instance.
		SplitscreenActivity activity = (SplitscreenActivity) getActivity();

		HierarchicalListFragment fragment = HierarchicalListFragment
				.newInstance(model, false, false, activity);

		// The new fragment replaces this one in the topic list container and goes on the back
		// stack, so Back returns to this list.
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		transaction.replace(R.id.topiclist_fragment, fragment, "Second Instance");
		transaction.addToBackStack(HierarchicalListFragment.class.getSimpleName());
		transaction.commit();
	}

	/**
	 * Analytics event tracking
	 * @param name
	 * @param eventParams
	 */
	private void logEvent(String name, JSONObject eventParams) {
		// Every analytics helper in this class goes through here with a JSON built from a string
		// map.
		AnalyticsTracker.getInstance(getActivity()).trackEventWithProperties(name, eventParams);
	}

	/**
	 * Binds the search views and their listeners
	 * @param view
     */
	private void bindViews(View view) {
		// Search
		searchFrame = (LinearLayout) view.findViewById(R.id.search_frame);
		// The search views are looked up inside the search frame, so the frame layout must contain
		// all of them.
		searchEdit = (EditText) searchFrame.findViewById(R.id.search_text);
		searchProgress = (ProgressBar) searchFrame.findViewById(R.id.search_progress);
		ImageView searchClose = (ImageView) searchFrame.findViewById(R.id.search_close);
		
		searchClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Closing search hides the frame and reloads the unfiltered list.
				clearSearch();
				loadTopics("");
			}
		});

		searchEdit.addTextChangedListener(new TextWatcher() {

			public void afterTextChanged(Editable s) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Debounce: each keystroke cancels the pending timer and schedules a fresh one, so
				// typing "abc" quickly schedules three tasks and only the last runs, one second
				// after "c".
				try {
					searchTask = new TimerTask() {
				          @Override
				          public void run() {
				            // The timer fires on its own thread, so the reload is wrapped in a
				            // Runnable and posted to the handler.
				            searchRunnable = new Runnable() {
				              @Override
				              public void run() {
								  if (searchEdit.getText().length() > 0) {
									  showProgress();
								  }
				                  loadTopics(searchEdit.getText().toString().trim());
								  // Once the reload has run, the timer is cancelled so its thread
								  // can end.
								  searchTimer.cancel();
				              }
				            };
				            handler.post(searchRunnable);
				          }
				        };
					if (searchTimer != null)
						searchTimer.cancel();
				    searchTimer = new Timer();
				    searchTimer.schedule(searchTask, 1000);

					// Groups are expanded or collapsed at once against the current adapter, before
					// the debounced reload replaces it.
					if (searchEdit.getText().toString().length() > 0) {
						if (adapter.getGroupCount() > 0)
							expandableList.expandGroup(0);
					} else if (searchEdit.getText().toString().length() == 0) {
						for (int i = 0; i < adapter.getGroupCount(); i++)
							expandableList.collapseGroup(i);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		searchEdit.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// If the event is a key-down event on the "enter" button

				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					// Perform action on key press
					try {
						String filterText = "";
						filterText = searchEdit.getText().toString()
								.trim();
						loadTopics(filterText);

						if (filterText.length() > 0) {
							if (adapter.getGroupCount() > 0)
								expandableList.expandGroup(0);
						} else {
							for (int i = 0; i < adapter.getGroupCount(); i++)
								expandableList.collapseGroup(i);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					hideKeyboard();
					return true;
				}
				// Other keys fall through to the default handling.
				return false;
			}
		});
	}

	/**
	 * Records a topic view with its display name and whether it was locked or unlocked.
	 */
	private void trackViewedTopic(String name, String type){

		Map<String, String> eventMap = new HashMap<String, String>();
		eventMap.put("Topic Name", name);
		eventMap.put("Topic Type", type);

		logEvent("Viewed Topic", EventParams.toJson(eventMap));
	}

	/**
	 * Uses the same subscribed or sample product key rule as loadTopicList. Any exception, such as
	 * a null service or title, is caught and yields null, which callers treat as locked or
	 * unavailable.
	 */
	private Topic loadTopic(String targetId){

		String customerid = AppPrefs.getCustomerId();
		String productName = getResources().getString(
				R.string.product_key_name);
		TitleManagerApi service = host.getProduct();

		Topic topic = null;
		Boolean hasAccess = false;
		try {

			hasAccess = AccountManager.getInstance(getActivity()).isSubscribed();
			if (hasAccess) {
				topic = service.getTopicForPage(customerid, productName
								+ "." + AppPrefs.getPurchasedEdition(), targetId, hasAccess);
			} else {
				topic = service.getTopicForPage(customerid, productName
								+ "." + BaseActivity.currentTitle.getSample(), targetId, hasAccess);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return topic;
	}

	private void trackTopicView(String name, String type){

		trackViewedTopic(name, type);
	}

	private void trackEvent(String eventName){

		// Increments a per-user counter in analytics rather than sending an event.
		AnalyticsTracker.incrementPeopleProperty(eventName);
	}
			
	/**
	 * Opens the first openable topic, starting at the given index
	 * @param index
     */
	private void openItem(int index) {
		Item	item;

		// Hierarchical lists open only the first child of a group; a group without children ends
		// the search without skipping ahead.
		if (hierarchicalList.getType().equals("hierarchical")) {
			if (items.size() > 0 && index < items.size() && ((Item)items.get(index)).items.size() > 0) {
				item = (Item)items.get(index);
				item = item.items.get(0);
			} else
				item = null;
		} else {
			// Flat lists use the entry itself, or its first child when it has children.
			if (items.size() > 0 && index < items.size()) {
				item = (Item)items.get(index);
				if ((item != null) && (item.items != null) && (!item.items.isEmpty())) {
					item = item.items.get(0);
				}
			} else
				item = null;
		}
		if (item != null) {
			String targetId = item.TargetId;
			String anchor = item.Anchor;
			String locked = item.Locked;
			boolean downloadInProgress = AppUtils.isDownloadInProgress();

			// For example, if entry 0 is locked and entry 1 is open, openItem(0) calls
			// openItem(1), which opens entry 1.
			if (locked != null && locked.equals("true") || (targetId != null && targetId.endsWith("json"))) {
				openItem(index + 1);
			}
			else {
				Topic	topic;

				topic = loadTopic(targetId);
				// A null target id opens nothing; a target id with no loadable topic sends the
				// user to the purchase flow unless a download is running.
				if (targetId != null) {
					if (topic != null) {
						String url = topic.getTopicUrl();
						String title = topic.getTopicTitle();
						trackTopicView(title, "Unlocked Topic");
                        trackEvent("viewedUnlockedTopics");
						// The initial open goes through openInitialTopic, whereas user taps use
						// openTopic.
						navigator.openInitialTopic(anchor, url, title, targetId, false, false);
					} else {
						if (!downloadInProgress) {
							trackPurchaseScreen();
							trackTopicView(item.Name, "Locked Topic");
                            trackEvent("viewedLockedTopics");
							showPurchaseDialog();
						} else {
							Toast.makeText(getActivity(), getActivity().getResources().getString((R.string.msg_download_progress)),
									Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	
	/**
	 * Loads the topics of the current list, filtered by the given text
	 * @param newText
	 */
	private void loadTopics(String newText) {
		// The filter text is passed to both builders; an empty string means no filtering.
		String customerid = AppPrefs.getCustomerId();
		String productName = getResources().getString(R.string.product_key_name);
		TitleManagerApi service = host.getProduct();
		if (service != null) {
			Boolean hasAccess = AccountManager.getInstance(getActivity()).isSubscribed();
			String productKey = null;

			if (hasAccess) {
				productKey = productName + "." + AppPrefs.getPurchasedEdition();
			} else {
				productKey = productName + "." + BaseActivity.currentTitle.getSample();
			}

			// A parser from an earlier load that is still running is interrupted so its results do
			// not overwrite the new ones.
			if (null != parser) {
				if (((Thread)parser).isAlive()) {
					((Thread)parser).interrupt();
					Log.i(logTag, "Interrupted");
				}
			}
			// The Favorites & Notes list is identified by its display name and built synchronously
			// by ItemListBuilder instead of by a parser.
			if (("Favorites & Notes").equals(hierarchicalList.getDisplayName())) {
				ItemListBuilder.buildHierarchy(this.hostContext, host, hierarchicalList, newText);
				hideProgress();
				applyItems();
				// An empty favorites list shows a fixed message in place of the list.
				if (hierarchicalList.getItems().size() > 0) {
					if (emptyMessageView.getVisibility() != View.GONE)
						emptyMessageView.setVisibility(View.GONE);
				} else {
					emptyMessageView.setVisibility(View.VISIBLE);
					emptyMessageView.setText("No Topics added to Favorites.\n\nNo Notes added for any Topic.");
				}

			} else {

				Log.i(logTag, "Initialize Parser");
				// A new parser is created for every load, so the callbacks always refer to the
				// current load.
				createParser();
				
				// Results arrive later through the parser's callbacks, which call applyItems.
				hierarchicalList = service.loadHierarchicalList(customerid, productKey, hierarchicalList,
						hasAccess, newText, parser);
			}

			// A new adapter is attached on each load; in the Favorites branch it receives the
			// items that applyItems has just stored in the field.
			adapter = new TopicListAdapter(hostContext, items,
					hierarchicalList.getType(), hierarchicalList
							.getDisplayName());
			expandableList.setAdapter(adapter);
		}
	}
	
	/**
	 * Set the visibility of the progress
	 * @param shouldBeVisible
     */
	private void setProgressVisible(boolean shouldBeVisible) {
		searchProgress.setVisibility(shouldBeVisible ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Whether the user should be asked to create an account
	 * @return
     */
	private boolean shouldPromptAccount() {
		int maxUnactivated = AppPrefs.getAccessCount();
		String customerid = AppPrefs.getCustomerId();
		int days = AppPrefs.getDefaultVoucherDays();
		// True only when the stored count has reached 3, the customer id is "anonymous" and
		// voucher days are positive, for example a count of 3 with 7 days.
		return (maxUnactivated >= 3 && customerid.equals("anonymous") && days > 0);
	}
	
	/**
	 * Clearing the search box and focus
     */
	private void clearSearch(){
		// Hides the frame and the no-results view but keeps the typed text; showSearchBar clears
		// the text the next time it opens.
		hideKeyboard();
		searchFrame.setVisibility(View.GONE);
		searchEmptyView.setVisibility(View.GONE);
	}
	
	/**
	 * Parser creation  for retrieving the topic items
     */
	private void createParser(){
		parser = new Parser(){
		      // Each delivery replaces the list's items and reapplies them on the UI thread;
		      // runOnUiThread fails once the fragment has been detached, and that failure is
		      // logged.
		      private void deliver(final ParseResult thisresult) {
					try {
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								List<Item> items = thisresult.items;
								hierarchicalList.setItems(items);
								Log.i(logTag,
										""
												+ hierarchicalList.getItems().size());
								applyItems();
							}
						});
					} catch (Exception e) {
						Log.e(logTag, "" + e);
					}
				  
	      }

	      
	      @Override
	      public void onComplete(Parser parser, ParseResult thisresult) {
	         Log.i("Parser", "onComplete");
	         deliver(thisresult);
	         hideProgress();
	         updateEmptyState();
	      }

	      @Override
	      public void onPartialComplete(Parser parser, ParseResult partialresult) {
			  Log.i("Parser", "onPartialComplete");
			  DialogHelper.showProgress(getActivity(), null,false);
			  deliver(partialresult);
	      }

	   };
		
	}
	
	/**
	 * Hide the progress
	 */
	private void hideProgress() {
		try {
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					setProgressVisible(false);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Hiding keyboard
     */
	private void hideKeyboard() {
		// Clearing focus from the search box runs even when no view currently has focus.
		View focus = getActivity().getCurrentFocus();
		if (focus != null) {
			final InputMethodManager mgr = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			mgr.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
		searchEdit.clearFocus();
	}

	/**
	 * Asks the user to create an account or opens the purchase screen
	 */
	private void showPurchaseDialog() {
		hideKeyboard();
		// Anonymous users who have reached the count get the choice to create an account first;
		// declining still leads to the purchase screen.
		if (shouldPromptAccount()) {
			String message = "Create an account to access FULL content for " + AppPrefs.getDefaultVoucherDays() + " days.";
			DialogHelper.createDialog(getActivity(), getResources().getString(R.string.app_name), message,
					"Create Account", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), RegistrationVoucher.class);
					intent.putExtra("isVoucherRedeemAttempted", true);
					intent.putExtra("From Login", false);
					// Request code 7 covers account creation and 2 covers purchase; both are
					// started on the activity.
					getActivity().startActivityForResult(intent, 7);
					dialog.dismiss();
				}
			}, "No", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent(getActivity(), PurchaseActivity.class);
					intent.putExtra("show_carousel", false);
					getActivity().startActivityForResult(intent, 2);
					dialog.dismiss();
				}
			}).show();
		} else {
			// The increment is persisted by onPause, as long as the stored count is below 4.
			accessCount++;
			Intent intent = new Intent(getActivity(), PurchaseActivity.class);
			intent.putExtra("show_carousel", false);
			getActivity().startActivityForResult(intent, 2);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
		setHasOptionsMenu(true);
	}

	/**
	 * Create the hierarchical list view
	 */
	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {

		// Views and listeners are all set up before loadTopicList at the end, because the parser
		// callbacks and applyItems use them.
		final View view = inflater.inflate(R.layout.fragment_hierarchical_list,
				container, false);

		// hostContext is assigned when the fragment attaches. Here it is cast to LicenseProvider,
		// and setupToolbar casts it to AppCompatActivity, so the host must be both.
		host = (LicenseProvider) hostContext;
		toolbar = (Toolbar) view
				.findViewById(R.id.hierarchical_list_universal_toolbar);
		setupToolbar();

		expandableList = (ExpandableListView) view
				.findViewById(R.id.list_hierarchical);
		searchEmptyView = (TextView) view.findViewById(R.id.search_empty_view);

		popupContainer = (RelativeLayout) view.findViewById(R.id.index_entry_popup_container);
        popupView = inflater.inflate(R.layout.popup_index, null);
        popupEntryText = (TextView) popupView.findViewById(R.id.txt_index_entry);
        popupListView = (ListView) popupView.findViewById(R.id.list_index_entry);

		emptyMessageView = (TextView) view.findViewById(R.id.no_topics_to_display);
		expandableList.clearChoices();

		// Starts the local counter from the stored value.
		accessCount = AppPrefs.getAccessCount();
		
		bindViews(view);

		hasBundleArgs = false;
		Bundle bundle = getArguments();
		// With no arguments, hierarchicalList remains null and hasBundleArgs remains false.
		if (bundle != null) {
			hierarchicalList = (HierarchicalList) bundle.getParcelable("hierarchicallist");
			hasBundleArgs = true;
			viewSampleTopics = bundle.getBoolean("view_sample_topics");
			showSearch = bundle.getBoolean("show_search");
		}

        // Tapping the popup itself closes it.
        popupView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (popupShowing == true)
					hideIndexPopup();
			}
		});

		expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {

				String targetId;
				String anchor;
				String locked;
				boolean downloadInProgress;
				Item item;

				// Hierarchical lists return false so the list handles the tap as a normal expand
				// or collapse; taps on their children go to the child handler.
				if (hierarchicalList.getType().equals("hierarchical")) {
					return false;
				}

				item = (Item) items.get(groupPosition);
				targetId = item.TargetId;
				anchor = item.Anchor;
				locked = item.Locked;
				downloadInProgress = AppUtils.isDownloadInProgress();

				// A locked entry shows a toast during a download; otherwise it falls through to
				// the purchase flow at the end.
				if (locked != null && locked.equals("true")) {
					if (downloadInProgress) {
						Toast.makeText(hostContext, hostContext.getResources().getString((R.string.msg_download_progress)),
								Toast.LENGTH_LONG).show();
						return false;
					}
				}
				else if (targetId == null) {
					// Entry without a topic of its own: list its topics in a popup
					hideKeyboard();
					// A new popup window is built on every tap, reusing the one popup view
					// inflated in onCreateView.
					indexPopup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
							ViewGroup.LayoutParams.WRAP_CONTENT, true);
					indexPopup.setOutsideTouchable(true);
					indexPopup.setFocusable(true);
					indexPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					indexPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
						@Override
						public void onDismiss() {
							hideIndexPopup();
						}
					});

					String header = "Topics for \"" + items.get(groupPosition).Name + "\"";
					popupEntryText.setText(header);
					List<Item> entries = items.get(groupPosition).items;

					// getView shows each entry's Name in the row text instead of its toString.
					final ArrayAdapter<Item> entryAdapter = new ArrayAdapter<Item>(hostContext,
							android.R.layout.simple_list_item_1, new ArrayList<Item>()) {
						@Override
						public View getView(int position, View convertView, ViewGroup parentGroup) {
							View row = super.getView(position, convertView, parentGroup);
							TextView text = (TextView) row.findViewById(android.R.id.text1);
							Item entry = getItem(position);
							if (entry != null) {
								text.setText(entry.Name);
							}
							return row;
						}
					};
					// The list always takes this entry's adapter, which the row taps below read.
					if (entries != null && entries.size() > 0) {
						entryAdapter.addAll(entries);
					}
					popupListView.setAdapter(entryAdapter);

					// Rows follow the same rules as list taps: locked entries go to the download
					// toast or the purchase flow, and entries with a topic open it. The popup
					// closes after any row tap.
					popupListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> listView, View row, int position, long rowId) {
							Item entry = entryAdapter.getItem(position);
							if (entry != null) {
								String entryTargetId = entry.TargetId;
								String entryAnchor = entry.Anchor;
								String entryLocked = entry.Locked;
								boolean entryDownloadInProgress = AppUtils.isDownloadInProgress();

								if (entryLocked != null && entryLocked.equals("true")) {
									if (entryDownloadInProgress) {
										Toast.makeText(hostContext, hostContext.getResources().getString((R.string.msg_download_progress)),
												Toast.LENGTH_LONG).show();
									} else {
										trackPurchaseScreen();
										trackTopicView(entry.Name, "Locked Topic");
										trackEvent("viewedLockedTopics");
										showPurchaseDialog();
									}
								} else {
									Topic topic = loadTopic(entryTargetId);
									if (entryTargetId != null && topic != null) {
										String url = topic.getTopicUrl();
										String title = topic.getTopicTitle();
										trackTopicView(title, "Unlocked Topic");
										trackEvent("viewedUnlockedTopics");
										hideKeyboard();
										navigator.openTopic(entryAnchor, url, title, entryTargetId, false, false);
									} else if (entryTargetId != null) {
										if (entryDownloadInProgress) {
											Toast.makeText(hostContext, hostContext.getResources().getString((R.string.msg_download_progress)),
													Toast.LENGTH_LONG).show();
										} else {
											trackPurchaseScreen();
											trackTopicView(entry.Name, "Locked Topic");
											trackEvent("viewedLockedTopics");
											showPurchaseDialog();
										}
									}
								}
								hideIndexPopup();
							}
						}
					});

					// If the popup is already showing, the tap closes it instead of opening
					// another.
					if (!popupShowing) {
						popupContainer.setVisibility(View.VISIBLE);
						indexPopup.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, -40);
						popupShowing = true;
						return false;
					}
					hideIndexPopup();
					return false;
				}
				else {
					Topic topic;

					// Reached for unlocked flat entries with a target; a missing topic gives a
					// toast during a download, otherwise the purchase flow below.
					topic = loadTopic(targetId);
					if (topic != null) {
						String url = topic.getTopicUrl();
						String title = topic.getTopicTitle();

						trackTopicView(title, "Unlocked Topic");
                        trackEvent("viewedUnlockedTopics");
						navigator.openTopic(anchor, url, title, targetId, false, false);
						return false;
					} else if (downloadInProgress) {
						Toast.makeText(hostContext, hostContext.getResources().getString((R.string.msg_download_progress)), Toast.LENGTH_LONG).show();
						return false;
					}
				}
				// Shared end of the handler: locked entries outside a download and topics that
				// could not be loaded both go to the purchase flow.
				trackPurchaseScreen();
				trackTopicView(item.Name, "Locked Topic");
                trackEvent("viewedLockedTopics");
				showPurchaseDialog();
				return false;
			}
		});

		expandableList.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {

				// Keeps at most one group expanded by collapsing the previous one when another
				// opens.
				if (expandedGroup != -1 && groupPosition != expandedGroup) {
					expandableList.collapseGroup(expandedGroup);
				}
				expandedGroup = groupPosition;
			}
		});

		expandableList.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

			@Override
			public void onGroupCollapse(int groupPosition) {
			}
		});

		expandableList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
					@Override
					public boolean onChildClick(ExpandableListView parent,
							View v, int groupPosition, int childPosition,
							long id) {

						Item master = items.get(groupPosition);
						// Assumes the tapped group still matches the items list held by this
						// fragment.
						Item item = master.items.get(childPosition);
						String targetId = item.TargetId;
						String anchor = item.Anchor;
						String locked = item.Locked;
						boolean downloadInProgress = AppUtils.isDownloadInProgress();
						if (locked != null && locked.equals("true")) {
							if (downloadInProgress) {
								Toast.makeText(
										getActivity(),
										getActivity().getResources()
												.getString((R.string.msg_download_progress)),
										Toast.LENGTH_LONG).show();
								return false;
							}
						} else {
							// A target ending in "json" is itself an index file and opens as a
							// flat list in a new fragment rather than as a topic.
							if (targetId != null && targetId.endsWith("json")) {
								String title = item.Name;

								openFlatList(targetId, title);
								return false;
							}
							Topic topic;

							topic = loadTopic(targetId);
							if (targetId != null && topic != null) {

								String url = topic.getTopicUrl();
								String title = topic.getTopicTitle();
								trackTopicView(title, "Unlocked Topic");
								trackEvent("viewedUnlockedTopics");
								hideKeyboard();
								// Topics under the group named "Notes" open with the first flag
								// set, and those under "Voice Notes" with the second.
								if (items.get(groupPosition).Name
										.equals("Notes"))
									navigator.openTopic(anchor, url, title,
											targetId, true, false);
								else if (items.get(groupPosition).Name
										.equals("Voice Notes"))
									navigator.openTopic(anchor, url, title,
											targetId, false, true);
								else
									navigator.openTopic(anchor, url, title,
											targetId, false, false);
								return false;
							} else if (targetId == null) {
								return false;
							} else if (downloadInProgress) {
								Toast.makeText(
										getActivity(),
										getActivity().getResources()
												.getString((R.string.msg_download_progress)),
										Toast.LENGTH_LONG).show();
								return false;
							}
						}
						
						// Reached for locked children outside a download and for topics that could
						// not be loaded.
						trackPurchaseScreen();
						trackTopicView(item.Name, "Locked Topic");
                        trackEvent("viewedLockedTopics");
						showPurchaseDialog();

						return false;
					}
				});

		loadTopicList();
		return view;
	}

	@Override
	public void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Handle the request
		if (requestCode == 5 && data != null) {
			selectIndex(data.getStringExtra("selected_index"));
		}

		// Request 2 comes from the purchase screen; when it asks for sample topics, the index list
		// is reloaded under the current access rule and the entry whose file is "toc.json",
		// case-insensitively, becomes current.
		if(requestCode == 2 && data != null){
			boolean isSampleRequested = data.getBooleanExtra("view_sample_topics", false);
			viewSampleTopics = isSampleRequested;
			if(isSampleRequested){

				String customerid = AppPrefs.getCustomerId();
				String productName = getResources().getString(R.string.product_key_name);

				try{
					Boolean hasAccess = AccountManager.getInstance(getActivity()).isSubscribed();
					String productKey = null;
					if (hasAccess) {
						productKey = productName + "." + AppPrefs.getPurchasedEdition();
					} else {
						productKey = productName + "." + BaseActivity.currentTitle.getSample();
					}
					TitleManagerApi service = host.getProduct();
					indexList = service.listChildren(customerid, productKey, hasAccess);
				}catch(Exception e){
					e.printStackTrace();
				}


				// If no entry matches, hierarchicalList and the stored index stay unchanged, but
				// the list is still reloaded.
				int index = -1;
				for (HierarchicalList model : indexList) {
					index++;
					if (model.getFileName() != null
							&& model.getFileName().equalsIgnoreCase("toc.json")) {
						hierarchicalList = indexList.get(index);
						AppPrefs.setLastSelectedIndex(index);
						break;
					}
				}
				loadTopicList();
			}

		}

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Both attach overloads store the host so that onCreateView can cast it.
		hostContext = activity;
	}

	@Override
	public void onAttach(Context context){
		super.onAttach(context);
		hostContext = context;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		if (isAdded()) {
			// The menu is cleared before inflating, so only this fragment's toolbar items remain;
			// tints are applied to the index and search items.
			menu.clear();
			inflater.inflate(R.menu.hierarchicallist_toolbar_menu, menu);

			MenuItem itemIndex = menu.findItem(R.id.action_index_selection);
			MenuItem itemSearch = menu
					.findItem(R.id.hierarchical_list_action_search);

			AppUtils.tintMenuItem(hostContext, itemIndex, R.color.Gray50);
			AppUtils.tintMenuItem(hostContext, itemSearch,
					R.color.Gray50);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
	

	/**
	 * Matches by display name. If no name matches, the loop ends on the last entry, so the last
	 * list is chosen; the chosen position is saved as the last selected index.
	 */
	public void selectIndex(String name) {
		int index = -1;
		for (HierarchicalList model : indexList) {
			index++;
			if (name.equals(model.getDisplayName())) {
				break;
			}
		}
		hierarchicalList = indexList.get(index);
		AppPrefs.setLastSelectedIndex(index);
		loadTopicList();
	}

	/**
	 * Handles the toolbar menu actions
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id){
			case android.R.id.home:
				navigator.hideIndexPanel();
				// Hiding the panel also closes the search bar.
				clearSearch();
				return true;
			case R.id.action_index_selection:
				clearSearch();
				loadTopics("");
				// The cast requires listChildren to have returned an ArrayList, because the list
				// is passed as a parcelable array list extra.
				ArrayList<HierarchicalList> list = (ArrayList<HierarchicalList>) indexList;
				Intent intent = new Intent(getActivity(),SelectIndexActivity.class);
				intent.putParcelableArrayListExtra("index_list",list);
				startActivityForResult(intent,5);
				return true;
			case R.id.hierarchical_list_action_search:
				// The search action toggles between closing the bar with an unfiltered reload and
				// opening the bar.
				if (searchFrame.isShown()) {
					clearSearch();
					loadTopics("");
				} else {
					showSearchBar();
					showKeyboard();
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onViewStateRestored(final Bundle savedInstanceState) {

		// A fragment created with arguments starts with search closed once its adapter exists;
		// otherwise restored search text reopens the bar.
		if (hasBundleArgs && adapter != null) {
			searchEdit.setText("");
			searchFrame.setVisibility(View.GONE);
		} else if (!hasBundleArgs && searchEdit.getText().length() > 0) {
			searchFrame.setVisibility(View.VISIBLE);
		}
		super.onViewStateRestored(savedInstanceState);

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops any pending search reload and stops a running parser, so no callback touches the
		// destroyed views.
		handler.removeCallbacks(searchRunnable);
		if (null != parser) {
			if (!((Thread)parser).isInterrupted()) {
				((Thread)parser).interrupt();
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// The stored count is updated only while it is below 4, so once it reaches 4 later
		// increments are not saved.
		if (AppPrefs.getAccessCount() < 4)
			AppPrefs.setAccessCount(accessCount);

		handler.removeCallbacks(searchRunnable);

		// Cancels a pending debounced search so it does not fire while the fragment is paused.
		if (null != searchTimer) {
			searchTimer.cancel();
		}
	}

	@Override
	public void onTitleManagerConnected() {
		// Loads once the product service is available, because loadTopicList does nothing while
		// getProduct returns null.
		loadTopicList();
	}

	@Override
	public void onTitleManagerDisconnected() {
	}

	public void hideIndexPopup() {
		// Does nothing if no popup has been created yet.
		if (indexPopup != null) {
			indexPopup.dismiss();
			popupContainer.setVisibility(View.INVISIBLE);
			popupShowing = false;
		}
	}

	public String getFragmentName() {
		return HierarchicalListFragment.class.getSimpleName();
	}

	public boolean isPopupShowing() {
		return popupShowing;
	}
}
