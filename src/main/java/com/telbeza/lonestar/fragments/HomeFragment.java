/*
 * Builds the home screen: the cover image, the list of content indices, a history popup, toolbar
 * and bottom-bar buttons, and download and extraction progress. onCreateView inflates the views,
 * wires every click listener and calls loadIndices, and the host activity, cast to
 * LicenseProvider, supplies the TitleManagerApi that each lookup fetches again with getProduct.
 * Most handlers first check AppUtils.isDownloadInProgress and show a toast instead of acting, then
 * check AppUtils.hasAccess before opening content. Content is addressed by a product key,
 * product_key_name plus "." plus the purchased edition when subscribed or the current title's
 * sample otherwise. Host callbacks for connection, download and extraction refresh the header,
 * cover and index list through shared fields and the static BaseActivity.currentTitle.
 */
package com.telbeza.lonestar.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.activities.DrawerHost;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.activities.PurchaseActivity;
import com.telbeza.lonestar.activities.SplitscreenActivity;
import com.telbeza.lonestar.activities.WebViewActivity;
import com.telbeza.lonestar.adapters.IndexAdapter;
import com.telbeza.lonestar.analytics.AnalyticsTracker;
import com.telbeza.lonestar.analytics.EventParams;
import com.telbeza.lonestar.models.HistoryItem;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Edition;
import com.telbeza.lonestar.repository.models.HierarchicalList;
import com.telbeza.lonestar.repository.models.Topic;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.InternetChecker;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Home screen of the app that shows the title's cover, its indices, the history popup
 * and the download progress.
 */

public class HomeFragment extends BaseFragment {
    /**
     * Host set in onAttach; passed to the access checks and cast to HomeActivity when hiding sync
     * progress or launching the purchase screen.
     */
    private Context hostContext;
    /**
     * Inflated from popup_info; its title, author and version views are filled by
     * updateHeaderText.
     */
    private View infoPopupView;
    /**
     * Content view of the PopupWindow the history card opens; its header text and list are
     * refilled on each open.
     */
    private View indexPopupView;
    private TextView titleText;
    private TextView authorText;
    private TextView versionText;
    private TextView indexEntryText;
    private ListView indexListView;
    private PopupWindow indexPopup;
    /**
     * Read by the info view, the popup container and isHistoryPopupShowing; dismissHistoryPopup
     * resets it to false.
     */
    private boolean historyPopupShowing;
    private TextView indicesLabel;

    /**
     * Reloaded from AppPrefs on each history card tap; the item click handler indexes it by list
     * position, so it must stay in step with the titles array given to the adapter.
     */
    private HistoryItem[] historyItems;
    private PopupWindow historyPopup;
    /**
     * Set when the history popup is shown and cleared by dismissIndexPopup, so a second tap while
     * it is showing closes it instead.
     */
    private boolean indexPopupShowing;
    private Toolbar toolbar;
    private CoordinatorLayout bottomBar;
    private ImageView logoView;
    private TextView downloadedText;
    private ProgressBar downloadProgress;
    private AlertDialog downloadDialog;
    /**
     * Host activity cast in onCreateView; getProduct may return null, and each caller checks for
     * that before using the manager.
     */
    private LicenseProvider hostTitleManager;
    private RelativeLayout popupContainer;
    private Bitmap logoBitmap;
    /**
     * Indices for the current product key; reassigned by loadIndices, the search button and
     * request code 2 in onActivityResult, and read by request code 5 to turn a display name into a
     * position.
     */
    private List<HierarchicalList> hierarchicalLists;
    private String logTag = HomeFragment.class.getSimpleName();
    private DrawerHost drawerHost;

    private RecyclerView indicesList;

    /**
     * Replaced each time loadIndices finds a non-empty list; the old one gets refresh called on it
     * first.
     */
    private IndexAdapter indexAdapter;


    /**
     * Returns the simple class name, which is the same value as logTag.
     */
    public String getTagName() {
        return HomeFragment.class.getSimpleName();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must implement LicenseProvider; otherwise this cast throws ClassCastException
        // before any view is built.
        hostTitleManager = (LicenseProvider) getActivity();
        View rootView = inflater.inflate(R.layout.fragment_home_screen, container, false);
        toolbar = rootView.findViewById(R.id.home_toolbar);
        // Must follow the toolbar lookup, since the listener setup finds its buttons inside the
        // toolbar.
        setupToolbarListeners();
        bottomBar = rootView.findViewById(R.id.home_bottombar);
        // Likewise needs bottomBar assigned first.
        setupBottomBarListeners();
        logoView = rootView.findViewById(R.id.img_title_logo);
        downloadedText = rootView.findViewById(R.id.txt_downloaded);
        downloadProgress = rootView.findViewById(R.id.progressBar_download);
        indicesLabel = rootView.findViewById(R.id.indiceslistlabel);

        // Hidden until loadIndices confirms access and shows it.
        indicesLabel.setVisibility(View.GONE);
        indicesList = rootView.findViewById(R.id.indices_list);

        popupContainer = rootView.findViewById(R.id.popup_container);
        // Inflated without a parent because these views are not added to the fragment's layout
        // directly; indexPopupView becomes the content of a PopupWindow.
        infoPopupView = inflater.inflate(R.layout.popup_info, null);
        ImageView titleImage = infoPopupView.findViewById(R.id.img_title);
        titleText = infoPopupView.findViewById(R.id.txt_title);
        authorText = infoPopupView.findViewById(R.id.txt_author);
        versionText = infoPopupView.findViewById(R.id.txt_appVersion);

        indexPopupView = inflater.inflate(R.layout.popup_index, null);
        indexEntryText = indexPopupView.findViewById(R.id.txt_index_entry);
        indexListView = indexPopupView.findViewById(R.id.list_index_entry);

        // Tapping the info content closes the history popup when it is flagged as showing.
        infoPopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (historyPopupShowing) {
                    dismissHistoryPopup();
                }
            }
        });
        // Tapping the popup content closes it, which also hides the dimming container and clears
        // the flag.
        indexPopupView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (indexPopupShowing) {
                    dismissIndexPopup();
                }
            }
        });
        CardView historyCard = rootView.findViewById(R.id.history_card);
        CardView bookmarksNotesCard = rootView.findViewById(R.id.favourites_notes_card);
        // History card: during a download it shows a toast; with access and saved history it
        // toggles a popup listing past topics; with access but no history it toasts; without
        // access it shows a dialog chosen by connectivity.
        historyCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Context context;
                String text;
                if (AppUtils.isDownloadInProgress()) {
                    context = getActivity();
                    text = getActivity().getResources().getString(R.string.msg_download_progress);
                } else {
                    if (AppUtils.hasAccess(hostContext)) {
                        // History is read fresh each time, so entries saved since the last tap
                        // appear.
                        historyItems = AppPrefs.getHistoryItems();
                        if (historyItems != null && historyItems.length > 0) {
                            // A new focusable PopupWindow is built on every tap; with outside
                            // touches enabled and a transparent background, a touch outside closes
                            // it.
                            indexPopup = new PopupWindow(indexPopupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT, true);
                            indexPopup.setOutsideTouchable(true);
                            indexPopup.setFocusable(true);
                            indexPopup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            // Keeps popupContainer and indexPopupShowing in step when the window
                            // closes by an outside touch or the back key.
                            indexPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                                @Override
                                public void onDismiss() {
                                    dismissIndexPopup();
                                }
                            });
                            indexEntryText.setText(getResources().getString(R.string.header_history_popup));
                            // Titles are copied in the same order as historyItems, so list
                            // position i opens historyItems[i].
                            String[] entryTitles = new String[historyItems.length];
                            for (int i = 0; i < historyItems.length; i++) {
                                entryTitles[i] = historyItems[i].getTitle();
                            }
                            ArrayAdapter<String> entryAdapter = new ArrayAdapter<>(getActivity(), R.layout.list_item,
                                    R.id.txt_item, entryTitles);
                            indexListView.setAdapter(entryAdapter);
                            indexListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                @Override
                                public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                                    // An entry with a target id is resolved through the title
                                    // manager; one without is opened from a file path under the
                                    // local content root.
                                    String targetId = historyItems[i].getTargetId();
                                    String anchor = historyItems[i].getAnchor();
                                    String url;
                                    String title;
                                    if (targetId != null) {
                                        Topic selectedTopic = findTopic(targetId);
                                        // findTopic returns null when the title manager is missing
                                        // or has no topic for this id; both cases show the
                                        // not-available toast.
                                        if (selectedTopic != null) {
                                            url = selectedTopic.getTopicUrl();
                                            title = historyItems[i].getTitle();
                                            trackUnlockedTopic(title, "Unlocked Topic");
                                            trackViewedFlag("viewedUnlockedTopics");
                                            Log.i(logTag, "anchor :: " + anchor);
                                            Log.i(logTag, "topicUrl :: " + url);
                                            Log.i(logTag, "topicTitle :: " + title);
                                            Log.i(logTag, "targetId :: " + targetId);
                                            // Both tracking calls run before navigation so the
                                            // view is counted even if the fragment is then hidden.
                                            openTopic(anchor, url, title, targetId);
                                        } else {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.message_topic_not_available),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    } else {
                                        try {
                                            url = buildTopicUrlBase() + historyItems[i].getRelativePath();
                                            title = historyItems[i].getTitle();
                                            String historyPath = url.replace("file://", "");
                                            // Check to see if we have a local copy of that file,
                                            // and only navigate to it if we do.
                                            int anchorPosition = historyPath.contains("#") ? historyPath.indexOf("#") : historyPath.length();
                                            String file = historyPath.substring(0, anchorPosition);
                                            if (FileUtils.fileExists(file)) {
                                                trackUnlockedTopic(title, "Unlocked Topic");
                                                trackViewedFlag("viewedUnlockedTopics");
                                                openTopic(anchor, url, title, targetId);
                                            } else {
                                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.message_topic_not_available),
                                                        Toast.LENGTH_LONG).show();
                                            }

                                        } catch (Exception e) {
                                            Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.message_topic_not_available),
                                                    Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    // Runs after every branch, so the popup closes whether or not
                                    // a topic opened.
                                    dismissIndexPopup();
                                }
                            });
                            // Acts as a toggle: shows the popup centred horizontally and shifted
                            // 40 pixels up, or closes it if already flagged as showing.
                            if (!indexPopupShowing) {
                                popupContainer.setVisibility(View.VISIBLE);
                                indexPopup.showAtLocation(indexPopupView, Gravity.CENTER_HORIZONTAL, 0, -40);
                                indexPopupShowing = true;
                            } else {
                                dismissIndexPopup();
                            }
                            // Returns so the shared toast at the end of the handler is skipped
                            // when the popup was handled.
                            return;
                        }

                        context = getActivity();
                        text = getActivity().getResources().getString(R.string.message_no_history);
                    } else {
                        // Without access, the dialog tells the user to connect when offline, and
                        // otherwise says no history content is available.
                        String title;
                        String message;
                        if (!InternetChecker.isConnected()) {
                            title = getResources().getString(R.string.dialog_title_no_internet);
                            message = getResources().getString(R.string.message_connect_internet);
                            DialogHelper.showDialog(getActivity(), title, message);
                        } else {
                            title = "";
                            message = "No Content History Available";
                            DialogHelper.showDialog(getActivity(), title, message);
                        }

                        return;
                    }
                }

                // Reached only from the download-in-progress and empty-history branches, which
                // both set context and text.
                Toast.makeText(context, text, Toast.LENGTH_LONG).show();
            }
        });

        // Unless a download is running, opens a fixed web page in WebViewActivity with its bottom
        // toolbar on and close button off; the return skips the download toast.
        bookmarksNotesCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text;
                if (AppUtils.isDownloadInProgress()) {
                    text = getActivity().getResources().getString(R.string.msg_download_progress);
                } else {
                    Intent bookmarkIntent = new Intent(getActivity().getApplicationContext(), WebViewActivity.class);
                    bookmarkIntent.putExtra("web_view_url", "https://news.example/?utm_source=LSAND&utm_medium=App&utm_campaign=Content");
                    // CLEAR_TOP brings an existing WebViewActivity forward, finishing those above
                    // it, instead of stacking another; NEW_TASK allows the start from an
                    // application-context intent.
                    bookmarkIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    bookmarkIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    bookmarkIntent.putExtra("is_bottom_toolbar_enable", true);
                    bookmarkIntent.putExtra("is_close_enable", false);
                    bookmarkIntent.putExtra("from_Medbeats_Card", true);
                    startActivity(bookmarkIntent);

                    return;
                }

                Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
            }
        });

        logoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs before the download check so the current title and purchase preferences are
                // refreshed even when the tap is then refused.
                refreshProductKey();
                if (AppUtils.isDownloadInProgress()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.msg_download_progress),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (AppUtils.hasAccess(hostContext)) {
                        // Opens the split screen without sample topics or search; when access is
                        // denied the tap does nothing.
                        openSplitscreen(false, false);
                    }
                }
            }
        });

        // Tapping the dimmed area around a popup closes the history popup and hides the container.
        popupContainer.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (historyPopupShowing) {
                            historyPopup.dismiss();
                            popupContainer.setVisibility(View.INVISIBLE);
                            historyPopupShowing = false;
                        }
                    }
                }
        );

        // Called last, after every view used by loadIndices has been found.
        loadIndices();

        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Both onAttach overloads store the same host, so whichever the framework calls leaves
        // hostContext and drawerHost consistent.
        hostContext = context;
        // drawerHost stays null unless the host implements DrawerHost; the galaxy and navigation
        // buttons call it, so they need such a host.
        if (context instanceof DrawerHost) {
            drawerHost = (DrawerHost) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        hostContext = activity;
        if (activity instanceof DrawerHost) {
            drawerHost = (DrawerHost) activity;
        }
    }

    /**
     * Galaxy button: during a download shows a long toast; otherwise records the event, opens the
     * drawer and shows a short toast. Cart button hands off to onPurchaseSelected.
     */
    private void setupToolbarListeners() {
        ImageButton galaxy_button = toolbar.findViewById(R.id.galaxy);
        ImageButton cart_button = toolbar.findViewById(R.id.img_cart);
        galaxy_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text;
                int length;
                if (AppUtils.isDownloadInProgress()) {
                    text = getResources().getString(R.string.msg_download_progress);
                    length = Toast.LENGTH_LONG;
                } else {
                    trackGalaxyOpen("Opened Galaxy Screen");
                    drawerHost.openDrawer(v);
                    text = getActivity().getResources().getString(R.string.msg_open_galaxy_apps);
                    length = Toast.LENGTH_SHORT;
                }

                // One toast call serves both branches, with text and duration chosen above.
                Toast.makeText(getActivity(), text, length).show();
            }
        });
        cart_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onPurchaseSelected();
            }
        });
    }

    /**
     * Sets the shared BaseActivity.currentTitle from the title manager; when the manager is null
     * the previous value is kept.
     */
    private void loadProductKey() {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        if (titleManager != null) {
            BaseActivity.currentTitle = titleManager.getTitle(getResources().getString(R.string.product_key_name));
        }
    }

    /**
     * Runs only when both the manager and a current title exist; otherwise the stored purchase
     * state is left as it was.
     */
    private void syncProductKey() {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        String customerId = AppPrefs.getCustomerId();
        if ((titleManager != null) && (BaseActivity.currentTitle != null)) {
            // The subscription state for this customer drives the receipt flag and, when true, the
            // purchased product id and edition saved below.
            Boolean subscribed = titleManager.hasTitle(customerId);
            AppPrefs.setReceiptAvailable(subscribed);
            if (subscribed) {
                // When subscribed, the page list must hold at least two entries: index 0 is saved
                // as the product id and index 1 as the edition.
                String[] userPages = titleManager.getPageList(customerId);
                AppPrefs.setPurchasedProductId(userPages[0]);
                AppPrefs.setPurchasedEdition(userPages[1]);
            } else {
                // Not subscribed clears both purchase values, so later product keys fall back to
                // the sample edition.
                AppPrefs.setPurchasedProductId(null);
                AppPrefs.setPurchasedEdition(null);
                AppPrefs.setReceiptAvailable(false);
            }
        }
    }

    /**
     * The load must come first because the sync needs currentTitle set; the sync is skipped during
     * a download so purchase state does not change mid-download.
     */
    private void refreshProductKey() {
        loadProductKey();
        if (!AppUtils.isDownloadInProgress()) syncProductKey();
    }

    /**
     * Called once the title manager connects; the host must be a HomeActivity for the cast, and
     * each following step reads data the manager now provides.
     */
    @Override
    public void onTitleManagerConnected() {
        ((HomeActivity) hostContext).hideSyncProgress();
        refreshCoverImage();
        sendUserTypeAnalytics();
        updateHeaderText();
        loadIndices();
    }

    /**
     * Chooses the cover: the purchased edition's cover when subscribed with an edition saved, else
     * the sample's cover when a title is known, else the home_logo drawable. Example: key name
     * "abc" and edition "2" load the cover for "abc.2".
     */
    @Override
    public void refreshCoverImage() {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        String customerId = AppPrefs.getCustomerId();
        String productKeyName = getResources().getString(R.string.product_key_name);
        // Decoded on every call so a fallback is ready if no cover can be loaded.
        Bitmap placeholder = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.home_logo);
        // Cleared first so a cover from an earlier call is never shown for a different product.
        logoBitmap = null;
        if (titleManager != null) {
            Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
            if (subscribed && (AppPrefs.getPurchasedEdition() != null)) {
                String productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
                logoBitmap = titleManager.loadCoverImage(customerId, productKey, subscribed);
            } else if (BaseActivity.currentTitle != null) {
                String productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
                logoBitmap = titleManager.loadCoverImage(customerId, productKey, subscribed);
            }

            if (logoBitmap != null) {
                placeholder = logoBitmap;
            }
        }

        if (logoBitmap != null) {
            logoView.setImageBitmap(logoBitmap);
        } else {
            logoView.setImageBitmap(placeholder);
        }
    }

    /**
     * Replaces the percentage text while the downloaded content is unpacked.
     */
    @Override
    public void onExtractionStarted() {
        downloadedText.setText(getActivity().getResources().getString(R.string.extraction_wait_msg));
    }

    /**
     * Refuses during a download; without a current title it asks the user to connect; otherwise it
     * records an "Opened Purchase Screen" event with Source "Home" and opens the purchase screen
     * with or without the carousel.
     */
    @Override
    public void onPurchaseSelected() {
        String text;
        int length;
        if (AppUtils.isDownloadInProgress()) {
            text = getActivity().getResources().getString(R.string.msg_download_progress);
            length = Toast.LENGTH_LONG;
            Toast.makeText(getActivity(), text, length).show();
        } else {
            if (BaseActivity.currentTitle == null) {
                DialogHelper.showDialog(getActivity(), getResources().getString(R.string.dialog_title_no_internet),
                        getResources().getString(R.string.message_connect_internet));
                return;
            } else {
                // isPurchased reports whether the catalog is loaded and the manager ready; only
                // then is the carousel shown.
                if (isPurchased()) {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("Source", "Home");
                    trackEvent("Opened Purchase Screen", EventParams.toJson(properties));
                    openPurchaseWithCarousel();
                    return;
                } else {
                    Map<String, String> properties = new HashMap<>();
                    properties.put("Source", "Home");
                    trackEvent("Opened Purchase Screen", EventParams.toJson(properties));
                    openPurchaseWithoutCarousel();

                    return;
                }
            }
        }
    }

    @Override
    public void onDownloadPaused() {
        Log.i(logTag, "downloadPaused");
        // The dialog is kept so that onDownloadResumed can close it when the download resumes.
        downloadDialog = DialogHelper.showDialog(getActivity(), "Download Paused", "Please check your internet connection");
    }

    @Override
    public void onDownloadResumed() {
        // Dismisses the dialog kept by onDownloadPaused only when it is still on screen, so a
        // dialog the user already closed is left alone.
        Log.i(logTag, "downloadPaused");
        if (downloadDialog != null && downloadDialog.isShowing()) downloadDialog.dismiss();
        Toast.makeText(getActivity(), getString(R.string.download_resumed),
                Toast.LENGTH_LONG)
                .show();
    }

    /**
     * Hides the progress views, then refreshes the header and index list so newly unpacked content
     * appears.
     */
    @Override
    public void onExtractionComplete() {
        downloadedText.setVisibility(View.INVISIBLE);
        downloadProgress.setVisibility(View.INVISIBLE);
        Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.download_success_msg), Toast.LENGTH_LONG).show();
        updateHeaderText();
        loadIndices();
    }

    @Override
    public void onDownloadProgress(int progress) {
        downloadedText.setVisibility(View.VISIBLE);
        // Example: progress 42 shows the download_progress_msg text followed by " 42%", and the
        // bar is set to 42.
        downloadedText.setText(getActivity().getResources().getString(R.string.download_progress_msg) + " " + progress + "%");
        downloadProgress.setVisibility(View.VISIBLE);
        downloadProgress.setProgress(progress);
    }

    /**
     * Resets the text to 0% and the bar to 0 before hiding them, so the next download starts from
     * zero, then warns that the download failed.
     */
    @Override
    public void onDownloadCancelled() {
        downloadedText.setVisibility(View.INVISIBLE);
        downloadedText.setText(getActivity().getResources().getString(R.string.download_progress_msg) + " 0%");
        downloadProgress.setVisibility(View.INVISIBLE);
        downloadProgress.setProgress(0);
        DialogHelper.showDialog(getActivity(), getResources().getString(R.string.download_warning_title), getResources().getString(R.string.download_failed_msg));
    }

    /**
     * Wires the search, drawer and favourites buttons; each one first refuses during a download.
     */
    private void setupBottomBarListeners() {
        FloatingActionButton searchButton = bottomBar.findViewById(R.id.search);

        ImageButton navigation_button = bottomBar.findViewById(R.id.navigation_forward);
        ImageButton close = bottomBar.findViewById(R.id.toolbar_btn_close);

        navigation_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isDownloadInProgress()) {
                    Toast.makeText(getActivity(),
                            getResources().getString(R.string.msg_download_progress),
                            Toast.LENGTH_LONG).show();
                } else {
                    drawerHost.openDrawer(v);
                }
            }
        });

        // With access, adds FavouritesNotesFragment over fragment_container and puts it on the
        // back stack so Back returns here.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isDownloadInProgress()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_download_progress),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (AppUtils.hasAccess(hostContext)) {
                        FragmentTransaction trans = getFragmentManager().beginTransaction();
                        trans.add(R.id.fragment_container, new FavouritesNotesFragment());
                        trans.addToBackStack(null);
                        trans.commit();
                    } else {
                        // Without access, the dialog text depends on connectivity, as in the
                        // history card handler.
                        String title;
                        String message;
                        if (!InternetChecker.isConnected()) {
                            title = getResources().getString(R.string.dialog_title_no_internet);
                            message = getResources().getString(R.string.message_connect_internet);
                            DialogHelper.showDialog(getActivity(), title, message);
                        } else {
                            title = "";
                            message = "No Content Available";
                            DialogHelper.showDialog(getActivity(), title, message);
                        }
                    }
                }
            }
        });

        // Search: reloads the indices, remembers the position of "Main Index.json" (matched
        // ignoring case) as the last selected index, then opens the split screen with search on.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (AppUtils.isDownloadInProgress()) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_download_progress),
                            Toast.LENGTH_LONG)
                            .show();
                } else {
                    if (AppUtils.hasAccess(hostContext)) {
                        TitleManagerApi titleManager = hostTitleManager.getProduct();
                        String customerId = AppPrefs.getCustomerId();
                        String productKeyName = getResources().getString(R.string.product_key_name);
                        try {
                            if (titleManager != null) {
                                Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
                                String productKey;
                                if (subscribed) {
                                    productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
                                } else {
                                    productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
                                }

                                // When the manager is null, hierarchicalLists keeps its earlier
                                // value and that list is searched instead.
                                hierarchicalLists = titleManager.listChildren(customerId, productKey, subscribed);
                            }
                            // Starts at -1 and is incremented before the test, so it equals the
                            // list index of the current item. Example: [toc.json, Main Index.json]
                            // saves 1; with no match the saved index is left unchanged.
                            int position = -1;
                            for (HierarchicalList list : hierarchicalLists) {
                                position++;
                                if (list.getFileName() != null && list.getFileName().equalsIgnoreCase("Main Index.json")) {
                                    AppPrefs.setLastSelectedIndex(position);
                                    break;
                                }
                            }
                            openSplitscreen(false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        String title;
                        String message;
                        if (!InternetChecker.isConnected()) {
                            title = getResources().getString(R.string.dialog_title_no_internet);
                            message = getResources().getString(R.string.message_connect_internet);
                            DialogHelper.showDialog(getActivity(), title, message);
                        } else {
                            title = "";
                            message = "No Content Available";
                            DialogHelper.showDialog(getActivity(), title, message);
                        }
                    }
                }
            }
        });
    }

    /**
     * Classifies the user as "purchased" when subscribed, "purchase_attempted" when a purchase was
     * attempted, else "free", sends it with the customer id, then adds any purchased product ids
     * to the user's purchasedProducts.
     */
    private void sendUserTypeAnalytics() {
        String userId = AppPrefs.getCustomerId();
        String userType;

        Boolean isSubscribed = AccountManager.getInstance(getActivity()).isSubscribed();
        if (isSubscribed) userType = "purchased";
        else if (AppPrefs.getPurchaseAttempted()) userType = "purchase_attempted";
        else userType = "free";

        Map<String, String> properties = new HashMap<>();
        properties.put("userType", userType);
        JSONObject jsonObject = EventParams.toJson(properties);
        AnalyticsTracker.getInstance(getActivity()).identify(hostContext, userId, jsonObject);

        JSONArray productsPurchased = buildPurchasedProductsArray();
        // An empty array means no purchases were found, so the property is not touched.
        if (productsPurchased.length() > 0) {
            AnalyticsTracker.unionPeopleProperty("purchasedProducts",
                    productsPurchased);
        }
    }

    /**
     * Request code 5 carries a chosen index display name; request code 2 is the purchase screen's
     * result, which may ask to view sample topics.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(logTag, "onActivityResult");
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 5) {
            if (data != null) {
                String selectedIndex = data.getStringExtra("selected_index");
                // Maps the display name to a position in hierarchicalLists. If no name matches,
                // the loop ends at the last position, which is then saved.
                int position = -1;
                for (HierarchicalList list : hierarchicalLists) {
                    position++;
                    if (selectedIndex.equals(list.getDisplayName())) {
                        break;
                    }
                }
                AppPrefs.setLastSelectedIndex(position);
                openSplitscreen(false, false);
            }
        }

        if (requestCode == 2) {
            if (data != null) {
                // Only a result asking for sample topics acts; it selects the "toc.json" index and
                // opens the split screen in sample mode.
                boolean viewSamples = data.getBooleanExtra("view_sample_topics", false);
                if (viewSamples) {
                    TitleManagerApi titleManager = hostTitleManager.getProduct();
                    Log.i(logTag, "onActivityResult titleManager :: " + titleManager);
                    String customerId = AppPrefs.getCustomerId();
                    String productKeyName = getResources().getString(R.string.product_key_name);
                    if (titleManager != null) {
                        Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
                        String productKey;
                        if (subscribed) {
                            productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
                        } else {
                            productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
                        }
                        // When the manager is null the earlier hierarchicalLists is searched; as
                        // with search, a missing match leaves the saved index unchanged.
                        hierarchicalLists = titleManager.listChildren(customerId, productKey, subscribed);
                    }
                    int position = -1;
                    for (HierarchicalList list : hierarchicalLists) {
                        position++;
                        if (list.getFileName() != null && list.getFileName().equalsIgnoreCase("toc.json")) {
                            AppPrefs.setLastSelectedIndex(position);
                            break;
                        }
                    }
                    openSplitscreen(true, false);
                }
            }
        }
    }

    /**
     * Looks up the topic for a page id under the current product key; returns null when the
     * manager is unavailable or has no such topic.
     */
    private Topic findTopic(String targetId) {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        Log.i(logTag, "getTopic titleManager :: " + titleManager);
        Topic topic = null;
        String customerId = AppPrefs.getCustomerId();
        String productKeyName = getResources().getString(R.string.product_key_name);
        if (titleManager != null) {
            Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
            String productKey;
            if (subscribed) {
                productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
            } else {
                productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
            }

            topic = titleManager.getTopicForPage(customerId, productKey, targetId, subscribed);
        }

        return topic;
    }

    /**
     * Lets the host ask whether the history popup is open.
     */
    public boolean isHistoryPopupShowing() {
        return historyPopupShowing;
    }

    /**
     * Hides this fragment and replaces the container's content with a TopicFragment tagged by its
     * class name; the back stack entry lets Back return to the home screen.
     */
    private void openTopic(String anchor, String url, String title,
                           String targetId) {
        FragmentTransaction trans = getFragmentManager().beginTransaction();
        TopicFragment tf = TopicFragment
                .newInstance(url, title, anchor, targetId, false,
                        false);
        trans.hide(this);
        trans.replace(R.id.fragment_container, tf,
                TopicFragment.class.getSimpleName());
        trans.addToBackStack(null);
        trans.commit();
    }


    /**
     * Fills the info popup: author line, app version line, and the title of the edition in use; it
     * also sets the download views' visibility when the manager is available.
     */
    private void updateHeaderText() {

        String stringAuthors = getActivity().getResources().getString(R.string.product_list_no_author);
        String stringProductName = getActivity().getResources().getString(R.string.product_key_name);

        // When the no-author string contains the product name, only the editor is shown; otherwise
        // the authors label is put in front of it.
        if (stringAuthors.contains(stringProductName)) {
            authorText.setText(getActivity().getResources().getString(R.string.editor));
        } else {
            authorText.setText(getActivity().getResources().getString(R.string.label_authors) + " " +
                    getActivity().getResources().getString(R.string.editor));
        }

        PackageInfo pInfo = null;
        try {
            pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            // The version resource is a format string filled with the package's versionName,
            // prefixed by the short app name; a missing package only prints the stack trace.
            versionText.setText(getResources().getString(R.string.shortName) + " " + String.format(getActivity().getResources().getString(R.string.version), version));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        Log.i(logTag, "loadData titleManager :: " + titleManager);
        if (titleManager != null) {
            if (BaseActivity.currentTitle != null) {
                boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
                String editionId;
                // Subscribers see their purchased edition; others see the title's current edition.
                if (subscribed) {
                    editionId = AppPrefs.getPurchasedEdition();
                } else {
                    editionId = BaseActivity.currentTitle.getCurrentEdition();
                }

                // Every edition is checked, so if more than one id matched, the last one's long
                // name would remain.
                for (Edition edition : BaseActivity.currentTitle.getEditions()) {
                    if (edition.getEditionId().equals(editionId)) {
                        String displayName = edition.getLongDisplayName();
                        titleText.setText(displayName);
                    }
                }
            }

            if (AppUtils.isDownloadInProgress()) {
                downloadedText.setVisibility(View.VISIBLE);
                downloadProgress.setVisibility(View.VISIBLE);
            } else {
                downloadedText.setVisibility(View.INVISIBLE);
                downloadProgress.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing until a popup has been created; otherwise it closes it, hides the dimming
     * container and clears the showing flag.
     */
    public void dismissIndexPopup() {
        if (indexPopup != null) {
            indexPopup.dismiss();
            popupContainer.setVisibility(View.INVISIBLE);
            indexPopupShowing = false;
        }
    }

    public void dismissHistoryPopup() {
        if (historyPopup != null) {
            historyPopup.dismiss();
            popupContainer.setVisibility(View.INVISIBLE);
            historyPopupShowing = false;
        }
    }

    /**
     * Despite its name, returns true only when the manager yields a catalog and reports ready; it
     * also stores that catalog in BaseActivity.currentCatalog as a side effect.
     */
    private boolean isPurchased() {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        boolean ready = false;
        if (titleManager != null) {
            BaseActivity.currentCatalog = titleManager.getCatalog();
            ready = titleManager.isReady();
        }

        return BaseActivity.currentCatalog != null && ready;
    }

    /**
     * Started from the host HomeActivity with request code 2, the code whose result
     * onActivityResult looks for.
     */
    private void openPurchaseWithCarousel() {
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("show_carousel", true);
        ((HomeActivity) hostContext).startActivityForResult(intent, 2);
    }

    private void openPurchaseWithoutCarousel() {
        Intent intent = new Intent(getActivity(), PurchaseActivity.class);
        intent.putExtra("show_carousel", false);
        ((HomeActivity) hostContext).startActivityForResult(intent, 2);
    }

    /**
     * Opens the split screen on one index: the saved position if it is in range, else the last
     * index named "toc.json", else the first. Example: saved 3 with two indices is out of range,
     * so the toc.json search decides.
     */
    private void openSplitscreen(boolean viewSampleTopics, boolean showSearch) {
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        String customerId = AppPrefs.getCustomerId();
        String productKeyName = getResources().getString(R.string.product_key_name);
        try {
            List<HierarchicalList> indices = null;
            if (titleManager != null) {
                Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
                String productKey;
                if (subscribed) {
                    productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
                } else {
                    productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
                }
                // When the manager is null, indices stays null and the get below throws, which the
                // catch turns into a printed stack trace with no screen opened.
                indices = titleManager.listChildren(customerId, productKey, subscribed);
            }

            // The first index is the default; an empty list throws here and is handled the same
            // way.
            HierarchicalList selectedIndex = indices.get(0);
            int previouslySelectedIndex = AppPrefs.getLastSelectedIndex();
            if ((previouslySelectedIndex != -1) && (previouslySelectedIndex < indices.size())) {
                selectedIndex = indices.get(previouslySelectedIndex);
            } else {
                // The loop has no break, so the last toc.json match wins.
                for (HierarchicalList index : indices) {
                    if (index.getFileName() != null && index.getFileName().equalsIgnoreCase("toc.json")) {
                        selectedIndex = index;
                    }
                }
            }
            Intent intent = new Intent(getActivity(), SplitscreenActivity.class);
            intent.putExtra("VIEW_SAMPLE_TOPICS", viewSampleTopics);
            intent.putExtra("SHOW_SEARCH", showSearch);
            // Passing the index as an extra needs HierarchicalList to be Serializable or
            // Parcelable.
            intent.putExtra("HIERARCHICAL_LIST", selectedIndex);
            getActivity().startActivityForResult(intent, 7);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String buildTopicUrlBase() {
        String productKeyName = getResources().getString(R.string.product_key_name);
        String linkUrlPrefix = null;
        if (BaseActivity.currentTitle != null) {
            Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
            String productKey;
            if (subscribed) {
                productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
            } else {
                productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
            }

            // The root directory depends on both the customer id and the subscription state.
            String rootUrl = AppStorage.getRootDirPath(getActivity().getApplicationContext(), AppPrefs.getCustomerId(), subscribed);

            linkUrlPrefix = "file://" + rootUrl + File.separator + productKey + File.separator + "content";
        }
        return linkUrlPrefix;
    }

    /**
     * Records the topic as a "Viewed Topic" event with the given type.
     */
    private void trackUnlockedTopic(String topicTitle, String topicType) {
        trackTopicViewed(topicTitle, topicType);
    }

    /**
     * Increments the named counter on the analytics user profile.
     */
    private void trackViewedFlag(String propertyName) {
        AnalyticsTracker.getInstance(getActivity());
        AnalyticsTracker.incrementPeopleProperty(propertyName);
    }

    private void trackGalaxyOpen(String eventName) {
        AnalyticsTracker.getInstance(getActivity()).trackEvent(eventName);
    }

    /**
     * Returns an empty array unless the manager and current title exist and the customer holds the
     * title; then it wraps the customer's target ids.
     */
    private JSONArray buildPurchasedProductsArray() {
        List<String> purchasedProductTargetIds = new ArrayList<>();
        JSONArray productsArray = new JSONArray();
        TitleManagerApi titleManager = hostTitleManager.getProduct();
        String customerId = AppPrefs.getCustomerId();
        if (titleManager != null && BaseActivity.currentTitle != null &&
                titleManager.hasTitle(customerId)) {
            purchasedProductTargetIds = titleManager.getTargetIds(customerId);
        }

        if (purchasedProductTargetIds.size() > 0) {
            productsArray = new JSONArray(purchasedProductTargetIds);
        }

        return productsArray;
    }

    /**
     * Sends the topic name and type as properties of a "Viewed Topic" event.
     */
    private void trackTopicViewed(String topicTitle, String topicType) {
        Map<String, String> properties = new HashMap<>();
        properties.put("Topic Name", topicTitle);
        properties.put("Topic Type", topicType);
        trackEvent("Viewed Topic", EventParams.toJson(properties));
    }

    private void trackEvent(String eventName, JSONObject properties) {
        AnalyticsTracker.getInstance(getActivity()).trackEventWithProperties(eventName, properties);
    }

    /**
     * With access, shows the label and reloads the indices for the current product key; then,
     * whenever a non-empty list is held, builds a new adapter for it, even one kept from an
     * earlier load.
     */
    public void loadIndices() {
        Log.i(logTag, "loadIndices");
        if (AppUtils.hasAccess(hostContext)) {
            indicesLabel.setVisibility(View.VISIBLE);
            TitleManagerApi titleManager = hostTitleManager.getProduct();
            Log.i(logTag, "loadIndices titleManager :: " + titleManager);
            String customerID = AppPrefs.getCustomerId();
            String productKeyName = getResources().getString(R.string.product_key_name);
            if (titleManager != null) {
                Boolean subscribed = AccountManager.getInstance(getActivity()).isSubscribed();
                if (subscribed) {
                    String productKey = productKeyName + "." + AppPrefs.getPurchasedEdition();
                    hierarchicalLists = titleManager.listChildren(customerID, productKey, subscribed);
                } else {
                    String productKey = productKeyName + "." + BaseActivity.currentTitle.getSample();
                    hierarchicalLists = titleManager.listChildren(customerID, productKey, subscribed);
                }
                // The previous adapter is refreshed before being replaced below.
                if ((indexAdapter != null) && (!hierarchicalLists.isEmpty())) indexAdapter.refresh();
            }
        }

        if (hierarchicalLists != null && !hierarchicalLists.isEmpty()) {
            // The cast needs listChildren to have returned an ArrayList; any other List type
            // throws ClassCastException here.
            indexAdapter = new IndexAdapter(getActivity().getApplicationContext(), (ArrayList<HierarchicalList>) hierarchicalLists,
                    new IndexAdapter.OnIndexClickListener() {
                        @Override
                        public void onIndexClick(HierarchicalList hierarchicalList) {
                            boolean downloadInProgress = AppUtils.isDownloadInProgress();
                            // Connectivity is sampled before the branches so the denial dialog can
                            // choose its text.
                            InternetChecker checker = new InternetChecker(getActivity().getApplicationContext());
                            boolean internetAvailable = checker.isConnected();

                            TitleManagerApi titleManager = hostTitleManager.getProduct();
                            Log.i(logTag, "titleManager in IndexSelectionAdapter inner class :: " + titleManager);
                            if (downloadInProgress) {
                                Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.msg_download_progress),
                                        Toast.LENGTH_LONG)
                                        .show();
                            } else {
                                if (AppUtils.hasAccess(getActivity().getApplicationContext())) {
                                    Log.i(logTag, "hierarchicalList :: " + hierarchicalList);
                                    Intent intent = new Intent(getActivity(), SplitscreenActivity.class);
                                    intent.putExtra("VIEW_SAMPLE_TOPICS", false);
                                    intent.putExtra("SHOW_SEARCH", false);
                                    intent.putExtra("HIERARCHICAL_LIST", hierarchicalList);
                                    // Started from the activity with request code 7, the same code
                                    // openSplitscreen uses.
                                    getActivity().startActivityForResult(intent, 7);
                                } else {
                                    // When access is denied, online users get the app name and a
                                    // content-not-available message, and offline users the
                                    // no-internet title and connect message.
                                    DialogHelper.showDialog(getActivity(), internetAvailable ?
                                                    getResources().getString(R.string.longName) :
                                                    getResources().getString(R.string.dialog_title_no_internet),
                                            internetAvailable ?
                                                    getResources().getString(R.string.content_not_available_msg) :
                                                    getResources().getString(R.string.message_connect_internet)
                                    );
                                }
                            }
                        }

                    }

            );

            indicesList.setAdapter(indexAdapter);
            // Marks in preferences that indices were shown, set only when the list was non-empty.
            AppPrefs.setIndicesAvailable(true);
        }
    }
}
