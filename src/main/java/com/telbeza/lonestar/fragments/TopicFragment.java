package com.telbeza.lonestar.fragments;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.View.OnTouchListener;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebView.FindListener;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.PopupMenu;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import androidx.fragment.app.FragmentTransaction;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.activities.HomeActivity;
import com.telbeza.lonestar.activities.PurchaseActivity;
import com.telbeza.lonestar.activities.SplitscreenActivity;
import com.telbeza.lonestar.analytics.AnalyticsTracker;
import com.telbeza.lonestar.analytics.EventParams;
import com.telbeza.lonestar.component.CustomToast;
import com.telbeza.lonestar.component.FontLoader;
import com.telbeza.lonestar.dialogs.RatingDialog;
import com.telbeza.lonestar.models.HistoryItem;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.util.AppStorage;
import com.telbeza.lonestar.remote.util.FileUtils;
import com.telbeza.lonestar.repository.models.Edition;
import com.telbeza.lonestar.repository.models.Topic;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.AppUtils;
import com.telbeza.lonestar.util.DateUtils;
import com.telbeza.lonestar.util.DialogHelper;
import com.telbeza.lonestar.util.NavigationListener;
import com.telbeza.lonestar.util.SkyscapeLinks;
import com.telbeza.lonestar.util.ViewBackgrounds;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The host activity is cast to AppCompatActivity in onCreate and initWebView, and to
 * LicenseProvider in onCreateView, so it must be both or those casts throw ClassCastException.
 */
public class TopicFragment extends BaseFragment { 
    public class JavaScriptBridge {
        JavaScriptBridge(Context context) {
        }
         
        @JavascriptInterface
        public void getText(String data) {
             
        }
    }
     
    /**
     * Client set on topicView in initWebView. Both shouldOverrideUrlLoading overloads pass to
     * handleUrlLoading: newer WebView versions call the request-based one and older ones the
     * string one. onPageFinished runs the per-page bookkeeping after each load.
     */
    private class TopicWebViewClient extends WebViewClient { 
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // printOnLoad is set by the delayed task in handleNotesSubmission right before
            // Notes/newFile.html is loaded; it runs once here and is cleared, so later loads of
            // the same file do not print again.
            if (printOnLoad != null && url.endsWith("/Notes/newFile.html")) {
                printOnLoad.run();
                printOnLoad = null;
            }
            // currentUrl must be set before recordHistory below, because buildHistoryItem derives
            // the catalog path from it.
            currentUrl = url;
            // The toolbar title follows the loaded page's title and replaces the argument title
            // set in initWebView; with no page title the previous one stays.
            if (view.getTitle() != null) {
                toolbar.setTitle(view.getTitle());
            }
            // pendingHistoryRecord is raised by handleUrlLoading and handleInternalLink when a
            // link to an existing local page is followed, so the Viewed Topic event fires for
            // those navigations and not for reloads. A URL containing "nodata" in any letter case
            // skips the event but still clears the flag.
            if (pendingHistoryRecord && view.getTitle() != null) {
                if (!url.toLowerCase().contains("nodata")) {
                    onTopicOpened(view.getTitle());
                    resetUnlockedTopics();
                }
                pendingHistoryRecord = false;
            }
            // Any exception from the history, highlight or dialog steps is caught and logged,
            // which skips the remaining steps for this load while the page itself stays shown.
            try {
                recordHistory();
                recordPageTitle();
                // topicName goes back to displayName, the title from the arguments, so notes files
                // and dialog titles stay keyed to the opening topic even after navigating to
                // another page.
                topicName = displayName;
                restoreNotesHighlights();
                // notesOpenedOnLoad makes the notes dialog open at most once per fragment
                // instance, on the first finished load; when both argument flags are set the text
                // notes dialog wins.
                if (openNotesOnLoad && !notesOpenedOnLoad) {
                    showTextNotes(true);
                    notesOpenedOnLoad = true;
                } else if (openVoiceNotesOnLoad && !notesOpenedOnLoad) {
                    showVoiceNotes(true);
                    notesOpenedOnLoad = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
         
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            System.out.print(url);
        }
         
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl().toString());
        }
         
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            return handleUrlLoading(view, url);
        }
    }
     
    private String logTag = TopicFragment.class.getSimpleName(); 
    /**
     * Static, so one listener is shared by every TopicFragment instance; only the public
     * newInstance overload replaces it.
     */
    private static NavigationListener navigationListener; 
    /**
     * Appended as is to topicUrl at load time; buildHistoryItem later cuts everything from '#' on.
     */
    private String anchor;
    private ActionBar actionBar;
    private Context appContext;
    private Activity activity;
    private WebView topicView; 
    /**
     * Percent-encoded in initWebView, with spaces as %20. handleUrlLoading compares URLs against
     * it, and loadNotesPage and handleNotesSubmission cut it into directory paths.
     */
    private String topicUrl;
    /**
     * Catalog target id from the arguments; handleNotesSubmission looks its topic up to find the
     * library page that is merged and printed.
     */
    private String targetId;
    /**
     * The host activity, cast in onCreateView; its getProduct result backs findTopicById and
     * findTopicByUrl.
     */
    private LicenseProvider topicHost;
    private PopupWindow popupWindow;
    private RelativeLayout popupContainer;
    private WebView popupWebView;
    /**
     * True while popupWindow is shown. showPopup uses it to toggle, and dismissPopup and the 15 s
     * timer clear it.
     */
    private boolean popupShowing;
    private View popupView;
    /**
     * Set by onBackPressed in interactive mode and cleared by handleNotesSubmission, which pops
     * the back stack once the notes are saved.
     */
    private boolean exitRequested = false;
    private boolean pendingHistoryRecord = false;
    /**
     * Loaded from AppPrefs in setupSearchView; addSearchHistory adds to it and writes it back.
     */
    private Set<String> searchHistory;
    private View searchView;
    private AutoCompleteTextView searchQuery;
    /**
     * Title from the arguments. It is the favourite key in onCreateOptionsMenu, the subTopicName
     * of this topic's entry in latest_common.json and the text of the fling toast.
     */
    private String displayName;
    /**
     * URL of the last finished load, set in onPageFinished.
     */
    private String currentUrl;
    private boolean isTablet;
    private WebSettings webSettings;
    private ConstraintLayout elasticMenu;
    private CardView elasticMenuCard;
    private Toolbar toolbar;
    /**
     * Guards the one-time opening of a notes dialog requested by the Notes or AudioNotes argument.
     */
    private boolean notesOpenedOnLoad = false;
    private boolean openVoiceNotesOnLoad;
    private boolean openNotesOnLoad;
    /**
     * Name used for notes files and dialog titles; reset to displayName on every finished load.
     */
    private String topicName;
    /**
     * From the InteractiveForm resource; switches on form filling, source capture, saving and
     * printing of notes.
     */
    private boolean interactiveForm = false;
    /**
     * Set when a savenotes link is tapped, so the source capture that follows shows a toast
     * instead of printing; handleUrlLoading clears it after handleNotesSubmission returns.
     */
    private boolean notesSaved;
    /**
     * One-shot action run by onPageFinished when Notes/newFile.html finishes loading.
     */
    private Runnable printOnLoad;
    /**
     * Shared by the five buttons of the elastic menu; the menu closes after any tap, including ids
     * not matched here.
     */
    private OnClickListener menuClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.notesMenuIcon) {
                showTextNotes(true);
            } else if (id == R.id.voiceNotesMenuIcon) {
                showVoiceNotesEditor(true);
            } else if (id == R.id.fontPlusMenuIcon) {
                changeFontSize(true);
            } else if (id == R.id.fontMinusMenuIcon) {
                changeFontSize(false);
            } else if (id == R.id.searchMenuIcon) {
                showSearchView();
            }
            hideElasticMenu();
        }
    };
     
    /**
     * Undoes showSearchView and sets the soft input mode back to ADJUST_RESIZE, after the search
     * action in onOptionsItemSelected had set ADJUST_NOTHING.
     */
    private void showTopicView() {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        hideKeyboard();
        topicView.setVisibility(View.VISIBLE);
        searchView.setVisibility(View.GONE);
        elasticMenu.setVisibility(View.VISIBLE);
    }
     
    @Override
    public void onPause() {
        super.onPause();
    }
     
    @Override
    public void onResume() {
        super.onResume();
        // The toolbar slides back to its resting position with a decelerating animation.
        // Highlights are then reapplied for whichever note files exist now.
        toolbar.animate().translationY(0.0f).setInterpolator(new DecelerateInterpolator(2.0f)).start();
        restoreNotesHighlights();
    }
     
    /**
     * initWebView runs first: setupSearchView sets a FindListener on topicView, and the toolbar
     * and arguments must be in place. The LicenseProvider cast uses activity, which onAttach has
     * already set.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_topic, container, false);
        initWebView(inflater, view);
        setupSearchView(view);
        topicHost = (LicenseProvider) activity;
        topicView.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only ACTION_DOWN is handled, so one press does not act again on key up.
                if (event.getAction() != KeyEvent.ACTION_DOWN) {
                    return false;
                }
                WebView webView = (WebView) v;
                // KEYCODE_BACK with WebView history goes back and consumes the key. Otherwise
                // false passes the key on.
                if (keyCode != KeyEvent.KEYCODE_BACK || !webView.canGoBack()) {
                    return false;
                }
                webView.goBack();
                return true;
            }
        });
        setupElasticMenu(view);
        return view;
    }
     
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 9 carries a notes_action extra. After action_deleted the page reloads,
        // which drops highlights that script had painted, and onPageFinished repaints only the
        // notes that still exist.
        if (requestCode == 9 && data != null) {
            String notesAction = data.getStringExtra("notes_action");
            if (notesAction != null && notesAction.equals("action_deleted")) {
                topicView.reload();
            }
        }
    }
     
    /**
     * The framework calls onAttach(Context) below. Its super call invokes this deprecated overload
     * when the host is an activity, so activity and appContext both hold the host before onCreate
     * runs.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
     
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        appContext = context;
    }
     
    /**
     * Rebuilt on each menu invalidation. The star shows filled when displayName is a favourite and
     * outlined otherwise, then is tinted Gray50.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isAdded()) {
            menu.clear();
            inflater.inflate(R.menu.topic_toolbar_menu, menu);
            MenuItem favourites = menu.findItem(R.id.action_favourites);
            menu.findItem(R.id.topic_action_search);
            favourites.setChecked(AppUtils.isFavourite(displayName));
            if (favourites.isChecked()) {
                favourites.setIcon(getResources().getDrawable(R.drawable.ic_round_star_24px));
            } else {
                favourites.setIcon(getResources().getDrawable(R.drawable.ic_round_star_border_24px));
            }
            AppUtils.tintMenuItem(appContext, favourites, R.color.Gray50);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }
     
    /**
     * Home opens the index list, and favourites shows the popup anchored at the toolbar item's
     * view. Search opens the search panel with the keyboard set to neither resize nor pan, and
     * other ids go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            navigationListener.showIndexList();
            return true;
        } else if (id == R.id.action_favourites) {
            showFavouritesMenu(activity.findViewById(R.id.action_favourites), item);
            return true;
        } else if (id != R.id.topic_action_search) {
            return super.onOptionsItemSelected(item);
        } else {
            showSearchView();
            // The keyboard neither resizes nor pans the window while searching.
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
            return true;
        }
    }
     
    /**
     * isTablet and interactiveForm come from resources, so they can differ by device
     * configuration. checkRatingPrompt counts one topic view for each fragment created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTablet = getResources().getBoolean(R.bool.isTablet);
        interactiveForm = getResources().getBoolean(R.bool.InteractiveForm);
        setHasOptionsMenu(true);
        ((AppCompatActivity) appContext).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setCustomFont(activity);
        checkRatingPrompt();
    }
     
    /**
     * Replaces any fragment tagged "dialog" with a NotesPopupDialog titled topicName; adding the
     * transaction to the back stack lets Back close the dialog.
     */
    public void showTextNotes(boolean force) {
        Bundle bundle = new Bundle();
        bundle.putString("notes_title", topicName);
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        NotesPopupDialog fragment = new NotesPopupDialog();
        fragment.setArguments(bundle);
        fragment.show(fm, "dialog");
    }
     
    public void showVoiceNotesEditor(boolean force) {
        showVoiceNotes(force);
    }
     
    /**
     * Steps are 2 points, stored in AppPrefs and applied before the reload. A decrease happens
     * only from 10 or more, so 10 becomes 8 and 8 stays 8; an increase has no upper limit.
     */
    public void changeFontSize(boolean increase) {
        int fontSize = AppPrefs.getFontSize();
        if (increase) {
            fontSize += 2;
        } else if (fontSize >= 10) {
            fontSize -= 2;
        }
        AppPrefs.setFontSize(fontSize);
        webSettings.setDefaultFontSize(fontSize);
        topicView.reload();
    }
     
    public String getTagName() {
        return TopicFragment.class.getSimpleName();
    }
     
    public void hideNavigationIcon() {
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayHomeAsUpEnabled(false);
    }
     
    public boolean isNotExiting() {
        return !exitRequested;
    }
     
    /**
     * Hides the page and the elastic menu and empties the query, so the field starts blank each
     * time.
     */
    public void showSearchView() {
        topicView.setVisibility(View.GONE);
        searchView.setVisibility(View.VISIBLE);
        searchQuery.setText("");
        elasticMenu.setVisibility(View.GONE);
    }
     
    /**
     * Checks run in order. An open search panel closes first, then WebView history goes back. In
     * interactive mode the page source is requested, so handleNotesSubmission saves the notes and
     * pops the back stack. Only otherwise does the activity finish.
     */
    public void onBackPressed() {
        if (searchView.getVisibility() == View.VISIBLE) {
            showTopicView();
            activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        } else if (topicView.canGoBack()) {
            topicView.goBack();
        } else if (interactiveForm) {
            exitRequested = true;
            requestPageSource();
        } else {
            activity.finish();
        }
    }
     
    /**
     * Shows the side-panel icon in the home slot; the toolbar's own click listener opens the index
     * list through the static navigationListener and closes the elastic menu.
     */
    public void showNavigationIcon() {
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeAsUpIndicator(R.drawable.ic_show_sidepanel);
        actionBar.setHomeActionContentDescription(R.string.show_index_list_description);
        toolbar.setNavigationOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                navigationListener.showIndexList();
                hideElasticMenu();
            }
        });
    }
     
    /**
     * Stores the arguments that initWebView reads back. Unlike the public overload it leaves the
     * static navigationListener as the last public call set it.
     */
    static TopicFragment newInstance(String topicUrl, String topicTitle, String anchor, String targetId, boolean notesCategory, boolean voiceNotesCategory) {
        TopicFragment frag = new TopicFragment();
        Bundle args = new Bundle();
        args.putString("topic_url", topicUrl);
        args.putString("topic_displayName", topicTitle);
        args.putString("anchor", anchor);
        args.putString("target_id", targetId);
        args.putBoolean("Notes", notesCategory);
        args.putBoolean("AudioNotes", voiceNotesCategory);
        frag.setArguments(args);
        return frag;
    }
     
    /**
     * Also stores navigationListener in the static field, which every instance then uses for the
     * home and navigation-icon actions.
     */
    public static TopicFragment newInstance(String topicUrl, String topicTitle, String anchor, String targetId, boolean notesCategory, boolean voiceNotesCategory, NavigationListener navigationListener) {
        TopicFragment frag = new TopicFragment();
        TopicFragment.navigationListener = navigationListener;
        Bundle args = new Bundle();
        args.putString("topic_url", topicUrl);
        args.putString("topic_displayName", topicTitle);
        args.putString("anchor", anchor);
        args.putString("target_id", targetId);
        args.putBoolean("Notes", notesCategory);
        args.putBoolean("AudioNotes", voiceNotesCategory);
        frag.setArguments(args);
        return frag;
    }
     
    /**
     * Wires the views and both WebViews, reads the arguments, configures settings and starts the
     * first load. webSettings is assigned here before applyFontSize and changeFontSize use it.
     */
    @SuppressLint({"SetJavaScriptEnabled"})
    @TargetApi(23)
    private void initWebView(LayoutInflater inflater, View view) {
        TopicWebViewClient viewClient = new TopicWebViewClient();
        RelativeLayout homeView = view.findViewById(R.id.homeview);
        topicView = view.findViewById(R.id.topicView);
        toolbar = view.findViewById(R.id.topic_toolbar);
        popupContainer = view.findViewById(R.id.index_entry_popup_container);
        // Inflated without a parent, because it becomes the content of each PopupWindow that
        // showPopup builds.
        popupView = inflater.inflate(R.layout.popup_webview, null);
        popupWebView = popupView.findViewById(R.id.webview_popup);
        popupWebView.getSettings().setAllowFileAccess(true);
        // A tap on the popup content closes it while it is shown.
        popupView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (popupShowing) {
                    dismissPopup();
                }
            }
        });
        ((AppCompatActivity) activity).setSupportActionBar(toolbar);
        actionBar = ((AppCompatActivity) activity).getSupportActionBar();
        // configureToolbar runs only after the toolbar is the support action bar, since it needs
        // actionBar.
        configureToolbar();
        Bundle args = getArguments();
        if (args != null) {
            topicUrl = args.getString("topic_url");
            anchor = args.getString("anchor");
            targetId = args.getString("target_id");
            displayName = args.getString("topic_displayName");
            openNotesOnLoad = args.getBoolean("Notes");
            openVoiceNotesOnLoad = args.getBoolean("AudioNotes");
            toolbar.setTitle(displayName);
            topicName = displayName;
        } else {
            Log.e(logTag, "Arguments are null");
        }
        topicView.setWebViewClient(viewClient); 
        topicView.setWebChromeClient(new WebChromeClient());
        topicView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        topicView.addJavascriptInterface(new JavaScriptBridge(appContext), "JSInterface");
        // A fling shows a toast with the topic name and an icon for the notes present. The
        // overrides return the superclass result, false, so the WebView still receives the
        // gesture.
        final GestureDetector gestureDetector = new GestureDetector(appContext, new SimpleOnGestureListener() {
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                CustomToast.makeCustomToast(appContext, displayName, getMenuIcon(), 0).show();
                return super.onFling(e1, e2, velocityX, velocityY);
            }
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return super.onScroll(e1, e2, distanceX, distanceY);
            }
        });
        topicView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                return gestureDetector.onTouchEvent(event);
            }
        });
        webSettings = topicView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        // Topics are local files; file access is off by default from target SDK 30 on.
        webSettings.setAllowFileAccess(true);
        // Needs webSettings from above; on first use it also seeds the stored size.
        applyFontSize();
        // Spaces are percent-encoded before loadUrl; buildHistoryItem and the notes page's file
        // paths turn "%20" back into spaces.
        if (topicUrl.contains(" ")) {
            topicUrl = topicUrl.replace(" ", "%20");
        }
        if (anchor != null) {
            topicView.loadUrl(topicUrl + anchor);
        } else {
            topicView.loadUrl(topicUrl);
        }
        // In interactive mode loadNotesPage may start a second load of the filled copy, which
        // replaces the load just started.
        if (interactiveForm) {
            loadNotesPage(topicView,topicUrl);
        }
    }
     
    private void showFavouritesMenu(View anchor, MenuItem item) {
        PopupMenu popupMenu = new PopupMenu(activity, anchor);
        popupMenu.inflate(R.menu.favourites_notes_menu);
        updateMenuTitles(popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(createMenuListener(item));
        popupMenu.show();
    }
     
    /**
     * Loads the topic with saved form values filled in. When latest_common.json and the page file
     * both exist, the page's textareas are filled from the entry whose subTopicName matches
     * displayName. The page is then written to an output folder and loaded. With no store the
     * plain topic loads; with a store but no page file nothing is loaded here.
     */
    private void loadNotesPage(WebView webView, String path){

        String commonPath1 = activity.getFilesDir() + "/Notes/latest_common.json";
        try { 
            if (FileUtils.fileExists(commonPath1)) {
                if (FileUtils.fileExists(path.replaceAll("file://","").replace("%20", " "))) {
                    Log.i("TF","html file is exist");
                    String html = FileUtils.readFile(activity, path.replaceAll("file://","").replace("%20", " "));
                    try {
                        Document document = Jsoup.parse(html);
                        ArrayList<Element> noteCaptions = document.select("textarea");
                        String jsonDataString = FileUtils.readFile(activity, commonPath1);
                        JSONObject jsonDataObject = new JSONObject(jsonDataString);
                        JSONArray subTopicsArray = jsonDataObject.getJSONArray("subTopics");
                        // With no matching entry, the page is copied to the output folder
                        // unchanged.
                        if (hasSubTopic(subTopicsArray)) {
                            int index = findSubTopicIndex(subTopicsArray);
                            for (Element noteCaption : noteCaptions) {
                                // Each textarea gets both a value attribute and body text from the
                                // entry, keyed by noteCaption.id(). A missing key throws
                                // JSONException, and then the copy is not written.
                                noteCaption.attr("value", subTopicsArray.getJSONObject(index).getString(noteCaption.id()));
                                noteCaption.text(subTopicsArray.getJSONObject(index).getString(noteCaption.id()));
                            }
                        }


                        String mediaBaseUrl = topicUrl;
                        int lastHTMLDirectoryIndex = mediaBaseUrl.lastIndexOf('/');
                        System.out.println(mediaBaseUrl.substring(0, lastHTMLDirectoryIndex) );

                        System.out.println( "------------------"+ mediaBaseUrl.substring(0, lastHTMLDirectoryIndex ));
                        String curMediaUrl = mediaBaseUrl.substring(0, lastHTMLDirectoryIndex);
                        curMediaUrl = curMediaUrl.substring(0, curMediaUrl.lastIndexOf('/'));
                        String outPut = curMediaUrl + "/output/";
                        // Removing "file:/" leaves a path starting with "//", which java.io.File
                        // reduces to one slash; %20 goes back to spaces.
                        String outputPath = outPut.replace("file:/","").replace("%20", " ");

                        System.out.println("-----outPut-------------"+ outPut );
                        File dir = new File(outputPath);
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }
                        File gpxfile = new File(dir, "tempHTML.html");
                        try {
                            // createNewFile leaves an existing file in place and FileOutputStream
                            // truncates it, so each call overwrites tempHTML.html.
                            gpxfile.createNewFile();
                            FileOutputStream fos = new FileOutputStream(gpxfile);
                            OutputStreamWriter myOutWriter =
                                    new OutputStreamWriter(fos);
                            myOutWriter.append(document.outerHtml());
                            myOutWriter.close();
                            fos.flush();
                            fos.close();
                            String newURL = outPut+"tempHTML.html";
                            Log.i("TF>>>URL>>>>>>",">>newURL>>>>>>>"+newURL);
                            // The loaded URL contains "output", which buildHistoryItem detects, so
                            // history uses topicUrl instead of this copy.
                            topicView.loadUrl(newURL);
                        } catch (IOException e) {
                            Log.e("Exception", "File write failed: " + e.toString());
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                } else {
                    Log.i("TF","html file is not exist");

                }
        } else {
            // Without the store the plain topic loads, with its anchor if one was given.
            if (anchor != null) {
                topicView.loadUrl(topicUrl + anchor);
            } else {
                    topicView.loadUrl(topicUrl);
            }
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
    }

    private synchronized void requestPageSource() {
        topicView.loadUrl("javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);");
        topicView.clearCache(true);
    }

    private void handleNotesSubmission(WebView webView, String url){
        try {
            if(!url.contains("source")) {
                webView.loadUrl("javascript:this.document.location.href = 'source://' + encodeURI(document.documentElement.outerHTML);");
            } else {
                // encodeURI leaves "+" as it is, so it stays a plus sign here.
                url = URLDecoder.decode(url.replace("+", "%2B"), "UTF-8").substring(9);
                Document document = Jsoup.parse(url);
                ArrayList<Element> noteCaptions = document.select("textarea");
                HashMap<String, String> testMap = new HashMap<String, String>();
                HashMap<String,HashMap<String,String>> mainMap = new HashMap<String, HashMap<String, String>>();
                for (Element noteCaption : noteCaptions) {
                    // Each textarea's value is stored under noteCaption.id(). loadNotesPage reads
                    // the same keys back, and they are matched against div.id() below.
                    testMap.put(noteCaption.id(), noteCaption.attr("value"));
                }
                mainMap.put(displayName, testMap);
                // saveNotesJson runs before any of the three outcomes below, so every path stores
                // the notes first.
                saveNotesJson(testMap);
                // This is the back-press flow: onBackPressed set exitRequested and requested the
                // source. Once the notes are saved the flag is cleared and getFragmentManager().popBackStack() runs instead of
                // a toast or print.
                if (exitRequested) {
                    exitRequested = false;
                    if (getFragmentManager() != null) {
                        getFragmentManager().popBackStack();
                        return;
                    }
                    return;
                }
                // notesSaved is set when a savenotes link started this capture; otherwise the
                // capture goes on to merge and print.
                if (notesSaved) {
                    Toast.makeText(activity,"Note saved!",Toast.LENGTH_SHORT).show();
                } else {
                        // The library path is topicUrl with three trailing path segments removed
                        // and one more character dropped. The hidden id of the topic for targetId
                        // is then appended. substring(7) drops "file://" to form the absolute
                        // file path read below.
                        String libPath = topicUrl.substring(0,topicUrl.lastIndexOf('/'));
                        String tempPath = libPath.substring(0,libPath.lastIndexOf('/'));
                        String path13 = tempPath.substring(0,tempPath.lastIndexOf('/'));
                        String path2 = path13.substring(0,path13.length()-1);
                        // An exception here or in the reads below is caught at the end of the
                        // method, and then no merged page is written or printed.
                        String path = path2 + findTopicById(targetId).getTopicHiddenId();
                        String libFilePath = path.substring(7).replace("%20", " ");
                        String html = FileUtils.readFile(activity, libFilePath);
                        document = Jsoup.parse(html);

                        ArrayList<Element> tables = document.select("table");

                    for (Element table : tables) {

                        // Only divs inside tables that match "div[id~=note[0-9]+]" are considered.
                        // Each one whose div.id() is a saved key gets that text; the rest keep
                        // their content.
                        ArrayList<Element> divs = table.select("div[id~=note[0-9]+]");
                        for (Element div : divs) {
                            if (testMap.containsKey(div.id())) {
                                div.html(testMap.get(div.id()));
                            }
                        }
                    }
                    // Writes Notes/newFile.html, which the delayed task below loads for printing.
                    saveNotesDocument(document);
                    // Reloads the topic itself with the values just saved filled in.
                    loadNotesPage(webView, topicUrl);
                    // After 2000 ms the merged page in Notes/newFile.html is loaded into the same
                    // WebView. Once loaded it is sent to the print service as "<app name>_Print". No
                    // print starts when there is no PrintManager.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String newFile = activity.getFilesDir() + "/Notes/newFile.html";
                            // History is cleared and the page is zoomed out to its overview width
                            // before the print page loads.
                            webView.clearHistory();
                            webView.setInitialScale(1);
                            webView.getSettings().setUseWideViewPort(true);
                            webView.getSettings().setLoadWithOverviewMode(true);
                            // The print starts in onPageFinished, once this page has loaded.
                            printOnLoad = new Runnable() {
                                @Override
                                public void run() {
                                    PrintManager printManager =
                                            (PrintManager) activity.getSystemService(Context.PRINT_SERVICE);
                                    String jobName = getString(R.string.app_name) + "_Print";
                                    // The adapter is taken from the WebView after newFile.html has
                                    // loaded, so the print shows that page.
                                    PrintDocumentAdapter printAdapter = webView.createPrintDocumentAdapter(jobName);
                                    if (printManager != null) {
                                        printManager.print(jobName, printAdapter,
                                                new PrintAttributes.Builder().build());
                                    }
                                }
                            };
                            webView.loadUrl("file://" + newFile);
                        }
                    }, 2 * 1000);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same dialog handling as showTextNotes, but with an AudioNotesDialog.
     */
    private void showVoiceNotes(boolean isEdit) {
        Bundle bundle = new Bundle();
        bundle.putString("notes_title", topicName);
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        AudioNotesDialog fragment = new AudioNotesDialog();
        fragment.setArguments(bundle);
        fragment.show(fm, "dialog");
    }
     
    /**
     * A stored size of 0 means none was saved yet, so the WebView's default is adopted and saved.
     * With a default of 16, the next plus tap gives 18.
     */
    private void applyFontSize() {
        int fontSize = AppPrefs.getFontSize();
        if (fontSize == 0) {
            fontSize = webSettings.getDefaultFontSize();
            AppPrefs.setFontSize(fontSize);
        }
        webSettings.setDefaultFontSize(fontSize);
    }

    /**
     * The navigation icon shows only on phones outside HomeActivity. It is hidden in HomeActivity
     * and on tablets while SplitscreenActivity.topicListVisible is true. On a tablet with the list
     * hidden the bar is left as it is, and nothing is set when there is no support action bar.
     */
    private void configureToolbar() {
        if (actionBar != null) {
            toolbar.setTitleTextColor(getResources().getColor(R.color.Gray50));
            toolbar.setDrawingCacheBackgroundColor(getResources().getColor(R.color.Gray50));
            if (!(activity instanceof HomeActivity) && (!isTablet || !SplitscreenActivity.topicListVisible)) {
                if (!isTablet) {
                    showNavigationIcon();
                }
            } else {
                hideNavigationIcon();
            }
        }
    }

    /**
     * Counts each fragment creation and prompts at 5, 15, 50 and each multiple of 100. The prompt
     * shows only when DateUtils reports that the interval since the stored prompt date has passed
     * and the user has not rated. A count of 200 is set back to 100, the next view makes it 101,
     * and the next prompt is due at 200 again.
     */
    private void checkRatingPrompt() {
        AppPrefs.incrementTopicViewCount();
        if (AppPrefs.getTopicViewCount() == 5 || AppPrefs.getTopicViewCount() == 15
                || AppPrefs.getTopicViewCount() == 50 || AppPrefs.getTopicViewCount() % 100 == 0) {
            if (AppPrefs.getTopicViewCount() > 100) {
                AppPrefs.setTopicViewCount(100);
            }
            if (DateUtils.hasIntervalElapsed(AppPrefs.getRatingPromptDate(), new Date())
                    && !AppPrefs.hasRated()) {
                DialogFragment ratingDialog = new RatingDialog();
                if (getFragmentManager() != null) {
                    ratingDialog.show(getFragmentManager(), "dialog");
                }
            }
        }
    }


    /**
     * Builds the store object from the account fields and one entry holding subTopicName set to
     * displayName plus each textarea id and value. An existing file keeps its subTopics array,
     * with this topic's entry replaced at the index findSubTopicIndex finds or appended. Otherwise
     * the array holds only the new entry, and the whole file is then rewritten.
     */
    private void saveNotesJson(HashMap<String, String> topicDataMap){
        JSONObject finalJsonObject = new JSONObject();
        JSONArray subTopics = new JSONArray();
        JSONArray subTopicNode = new JSONArray();
        JSONObject subTopicName1 = new JSONObject();
        try {
            finalJsonObject.put("customer_id", AppPrefs.getCustomerId());
            finalJsonObject.put("lonestar_product_key", getResources().getString(R.string.product_key_name));
            finalJsonObject.put("sml_product_key","");
            finalJsonObject.put("platform","LS");
            finalJsonObject.put("backup_from","and");
            JSONObject actualJsonObject = new JSONObject();
            JSONObject subNodeJSONObject = new JSONObject();
            actualJsonObject.put("subTopicName", displayName);
            for(Map.Entry m:topicDataMap.entrySet()){
                System.out.println("Key = "+m.getKey() + ", Value = " + m.getValue());
                actualJsonObject.put((String) m.getKey(), m.getValue());
            }
            subTopics.put(actualJsonObject);
            String commonPath = activity.getFilesDir() + "/Notes/latest_common.json";
            File file = new File(commonPath);
            if (file.exists()) {
                String jsonDataString = FileUtils.readFile(activity, commonPath);
                JSONObject jsonDataObject = new JSONObject(jsonDataString);
                JSONArray subTopicsArray = jsonDataObject.getJSONArray("subTopics");
                        if (findSubTopicIndex(subTopicsArray) != -1) {
                            subTopicsArray.put(findSubTopicIndex(subTopicsArray), actualJsonObject);
                        } else {
                            subTopicsArray.put(actualJsonObject);
                        }
                finalJsonObject.put("subTopics", subTopicsArray);
            } else {
                finalJsonObject.put("subTopics", subTopics);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A store that cannot be read is kept as it is, not rewritten without its notes.
            return;
        }
        // Write JSON file to Internal Storage
        File notesFolder = new File(activity.getFilesDir() + "/Notes");
        if (!notesFolder.exists()) {
            notesFolder.mkdirs();
        }
        File gpxfile = new File(notesFolder, "latest_common.json");
        try {

            // FileOutputStream truncates the existing file, so the JSON replaces the old content
            // instead of being appended.
            gpxfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(gpxfile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fos);
            myOutWriter.append(finalJsonObject.toString());
            myOutWriter.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }
    }

    /**
     * Writes the merged library page to Notes/newFile.html, deleting any earlier copy first;
     * synchronized on the fragment like requestPageSource.
     */
    private synchronized void saveNotesDocument(Document document){
        String newFilePath = activity.getFilesDir() + "/Notes/newFile.html";
        if (FileUtils.fileExists(newFilePath)) {
            File notesFile = new File(newFilePath);
            notesFile.delete();
        }
        File notesFolder = new File(activity.getFilesDir() + "/Notes/");
        if (!notesFolder.exists()) {
            notesFolder.mkdirs();
        }
        File gpxfile = new File(notesFolder, "newFile.html");
        try {
            gpxfile.createNewFile();
            FileOutputStream fos = new FileOutputStream(gpxfile);
            OutputStreamWriter myOutWriter =
                    new OutputStreamWriter(fos);
            myOutWriter.append(document.outerHtml());
            myOutWriter.close();
            fos.flush();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Matches subTopicName against displayName, ignoring case. Entries that are not objects or
     * lack the key are logged and skipped. It returns true exactly when findSubTopicIndex finds an
     * index.
     */
    private boolean hasSubTopic(JSONArray subTopicsArray){
        for (int i=0; i<subTopicsArray.length(); i++) {
            try {
                if (subTopicsArray.getJSONObject(i).getString("subTopicName").equalsIgnoreCase(displayName)) {
                    return true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the first matching index or -1. saveNotesJson replaces at this index and
     * loadNotesPage reads from it, so with duplicate names only the first entry is used.
     */
    private int findSubTopicIndex(JSONArray subTopicsArray){
        for (int i=0; i<subTopicsArray.length(); i++) {
            try {
                if (subTopicsArray.getJSONObject(i).getString("subTopicName").equalsIgnoreCase(displayName)) {
                    return i;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return -1;
    }

    private void setCustomFont(Context context){
        if (context != null) {
            FontLoader.loadTypeface(context, "AvenirNextLTPro-MediumCn.otf");
        }
    }

    /**
     * Runs during onCreateView and sets the soft input mode to ADJUST_PAN, after onCreate had set
     * ADJUST_RESIZE; showTopicView sets ADJUST_RESIZE again when the panel closes.
     */
    private void setupSearchView(View parentView) {
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        searchView = parentView.findViewById(R.id.searchView);
        Bitmap background = BitmapFactory.decodeResource(activity.getResources(), R.drawable.search_topic_bg);
        searchView.setBackground(ViewBackgrounds.createBackground(activity, background));
        Button btnSearch = (Button) searchView.findViewById(R.id.btn_search);
        Button btnClear = (Button) searchView.findViewById(R.id.btn_clear_search);
        Button btnCancel = (Button) searchView.findViewById(R.id.btn_cancel_search);
        searchHistory = AppPrefs.getSearchHistory();
        searchQuery = (AutoCompleteTextView) searchView.findViewById(R.id.txt_search_query);
        ImageView img_Plus = (ImageView) searchView.findViewById(R.id.img_plus);
        refreshSearchSuggestions();

        // Opens the suggestion list without typing, showing all saved searches.
        img_Plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchQuery.showDropDown();

            }
        });
        // A non-blank query closes the panel, is saved to history and is searched in the page; a
        // blank one only shows a dialog.
        btnSearch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String searchText = searchQuery.getText().toString().trim();
                if (searchText.length() > 0) {
                    showTopicView();
                    addSearchHistory(searchText);
                    findInPage(searchText);
                    return;
                }
                DialogHelper.showDialog(activity, TopicFragment.this.getResources().getString(R.string.app_name), TopicFragment.this.getResources().getString(R.string.empty_Search_text));
            }
        });
        // Results arrive asynchronously after findAllAsync. Once counting is done a toast shows
        // the count or a not-found message. No toast shows while the query field is empty, as
        // after Clear.
        topicView.setFindListener(new FindListener() {
            @Override
            public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
                String searchQueryText = searchQuery.getText().toString().trim();
                if (!searchQueryText.equals("")) {
                    if (isDoneCounting && numberOfMatches >= 1) {
                        Toast.makeText(activity, "\"" + numberOfMatches + "\" occurrences", Toast.LENGTH_LONG).show();
                    } else if (isDoneCounting) {
                        Toast.makeText(activity, "\"" + searchQueryText + "\" not found", Toast.LENGTH_LONG).show();
                    }
                }
            }
        });
        btnCancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopicView();
            }
        });
        // Searching for an empty string removes the current match highlights.
        btnClear.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showTopicView();
                showToast(activity.getResources().getString(R.string.msg_clear_search));
                findInPage("");
            }
        });
    }

    /**
     * Exact duplicates and empty text are ignored. The adapter is rebuilt before saving, and
     * suggestion order follows the set's iteration.
     */
    private void addSearchHistory(String searchText) {
        if (!searchHistory.contains(searchText) && !searchText.equals("")) {
            searchHistory.add(searchText);
            refreshSearchSuggestions();
            AppPrefs.setSearchHistory(searchHistory);
        }
    }

    /**
     * The launcher toggles the card: when visible it hides it, and otherwise it reveals it.
     */
    private void setupElasticMenu(View parentView) {
        elasticMenu = (ConstraintLayout) parentView.findViewById(R.id.elastic_menu);
        ImageButton elasticMenuLauncher = (ImageButton) this.elasticMenu.findViewById(R.id.elasticMenuLauncher);
        elasticMenuCard = (CardView) elasticMenu.findViewById(R.id.elasticMenuCardContainer);
        ImageButton notesMenuIcon = (ImageButton) elasticMenu.findViewById(R.id.notesMenuIcon);
        ImageButton voiceMenuIcon = (ImageButton) elasticMenu.findViewById(R.id.voiceNotesMenuIcon);
        ImageButton fontPlusIcon = (ImageButton) elasticMenu.findViewById(R.id.fontPlusMenuIcon);
        ImageButton fontMinusIcon = (ImageButton) elasticMenu.findViewById(R.id.fontMinusMenuIcon);
        ImageButton searchMenuIcon = (ImageButton) elasticMenu.findViewById(R.id.searchMenuIcon);
        notesMenuIcon.setOnClickListener(menuClickListener);
        voiceMenuIcon.setOnClickListener(menuClickListener);
        fontPlusIcon.setOnClickListener(menuClickListener);
        fontMinusIcon.setOnClickListener(menuClickListener);
        searchMenuIcon.setOnClickListener(menuClickListener);
        elasticMenuLauncher.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (elasticMenuCard.getVisibility() == View.VISIBLE) {
                    hideElasticMenu();
                } else {
                    revealElasticMenu();
                }
            }
        });
    }
     
    /**
     * The adapter gets an array copy of the set, so each change to searchHistory needs this call
     * before it shows up.
     */
    private void refreshSearchSuggestions() {
        searchQuery.setAdapter(new ArrayAdapter(activity, android.R.layout.simple_list_item_1,
                (String[]) this.searchHistory.toArray(new String[0])));
    }

    /**
     * findAllAsync reports to the FindListener set in setupSearchView. setFindIsUp is reached by
     * reflection; if the lookup or call fails, the search still runs and the exception is only
     * logged.
     */
    private void findInPage(String query) {
        topicView.findAllAsync(query);
        try {
            WebView.class.getMethod("setFindIsUp", new Class[]{Boolean.TYPE}).invoke(topicView, new Object[]{Boolean.valueOf(true)});
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
     
    /**
     * Looks the topic up under the key <product_key_name>.<edition>. The edition is the purchased
     * one when AccountManager reports a subscription and the current title's sample otherwise;
     * that flag, held in sampleTopic, is passed on too. Returns null when the host has no product.
     */
    private Topic findTopicById(String targetId) {
        TitleManagerApi titleApi = topicHost.getProduct();
        String customerId = AppPrefs.getCustomerId();
        String product = getResources().getString(R.string.product_key_name);
        Topic topic = null;
        if (titleApi != null) {  
            boolean sampleTopic = AccountManager.getInstance(activity).isSubscribed();
            StringBuilder sb = new StringBuilder();
            sb.append(product);
            sb.append(".");
            sb.append(sampleTopic ? AppPrefs.getPurchasedEdition() : BaseActivity.currentTitle.getSample());
            topic = titleApi.getTopicForPage(customerId, sb.toString(), targetId, sampleTopic);
        }
        return topic;
    }

    /**
     * The bookmark text follows the page title's favourite state. The note items read Edit or Add
     * depending on whether <topicName>.m4a and <topicName>.txt exist in the product's notes
     * folder.
     */
    private void updateMenuTitles(Menu menu) {
        if (AppUtils.isFavourite(topicView.getTitle())) {
            menu.findItem(R.id.action_bookmark).setTitle("Remove From Favorites");
        } else {
            menu.findItem(R.id.action_bookmark).setTitle("Add To Favorites");
        }
        String noteUUID = getResources().getString(R.string.productUUID);
        String audioFilePath = AppStorage.getNotesDirPath(appContext,noteUUID) + File.separator + topicName + ".m4a";
        String notesFilePath = AppStorage.getNotesDirPath(appContext,noteUUID) + File.separator + topicName + ".txt";
        if (FileUtils.fileExists(audioFilePath)) {
            menu.findItem(R.id.action_audio_notes).setTitle("Edit Audio Note");
        }else{
            menu.findItem(R.id.action_audio_notes).setTitle("Add Audio Note");
        }
        if (FileUtils.fileExists(notesFilePath)) {
            menu.findItem(R.id.action_notes).setTitle("Edit Text Note");
        }else{
            menu.findItem(R.id.action_notes).setTitle("Add Text Note");
        }
    }

    /**
     * Flips the toolbar item's checked state and star icon, then stores or removes the favourite
     * to match the new state.
     */
    private void toggleFavourite(MenuItem item) {
        boolean isHistoryFav;
        if (item.isChecked()) {
            item.setIcon(getResources().getDrawable(R.drawable.ic_round_star_border_24px));
            isHistoryFav = false;
        } else {
            item.setIcon(getResources().getDrawable(R.drawable.ic_round_star_24px));
            isHistoryFav = true;
        }
        item.setChecked(isHistoryFav);
        AppUtils.tintMenuItem(appContext, item, R.color.Gray50);
        updateFavourite(item.isChecked());
    }
     
    /**
     * item is the toolbar favourites item, captured so the bookmark choice can flip its star;
     * unmatched ids return false.
     */
    private PopupMenu.OnMenuItemClickListener createMenuListener(final MenuItem item) {
        return new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                switch (menuItem.getItemId()) {
                    case R.id.action_audio_notes:
                        showVoiceNotesEditor(true);
                        return true;
                    case R.id.action_bookmark:
                        toggleFavourite(item);
                        return true;
                    case R.id.action_notes:
                        showTextNotes(true);
                        return true;
                    default:
                        return false;
                }
            }
        };
    }
     
    /**
     * Same key and subscription logic as findTopicById, but the lookup is by catalog path.
     */
    private Topic findTopicByUrl(String currentDisplayedUrl) {
        TitleManagerApi titleApi = topicHost.getProduct();
        String customerId = AppPrefs.getCustomerId();
        String productKey = getResources().getString(R.string.product_key_name);
        Topic topic = null;
        if (titleApi != null) {
            boolean sampleTopic = AccountManager.getInstance(activity).isSubscribed();
            StringBuilder sb = new StringBuilder();
            sb.append(productKey);
            sb.append(".");
            sb.append(sampleTopic ? AppPrefs.getPurchasedEdition() : BaseActivity.currentTitle.getSample());
            topic = titleApi.getTopicByUrl(customerId, sb.toString(), currentDisplayedUrl, sampleTopic);
        }
        return topic;
    }
     
    private HistoryItem buildHistoryItem() {
        HistoryItem result = null;
        try {
            String topicId=null ,urlPath = "";

            // A URL of the output copy from loadNotesPage is not a catalog page, so topicUrl is
            // used instead.
            if (currentUrl.contains("output")) {
                int childPathStartIndex = topicUrl.indexOf("content");
                 topicId = topicUrl.substring(childPathStartIndex);
                urlPath = topicId.substring(topicId.indexOf("/"));
            } else {
                int childPathStartIndex = currentUrl.indexOf("content");
                 topicId = currentUrl.substring(childPathStartIndex);
                urlPath = topicId.substring(topicId.indexOf("/"));
            }
            if (urlPath.contains("#")) {
                urlPath = urlPath.substring(0, urlPath.indexOf("#"));
            }
            // The catalog path has plain spaces, so %20 from the URL is turned back.
            if (urlPath.contains("%20")) {
                urlPath = urlPath.replace("%20", " ");
            }
            if (currentUrl.contains("output") && urlPath.contains(".")){
                urlPath = urlPath.replace("/.","");
            }
            // A URL without "content" makes substring(-1) throw, which is caught. That case and a
            // catalog miss both return null, and callers then record nothing.
            Topic topic = findTopicByUrl(urlPath);
            if (topic != null) {
                result = new HistoryItem();
                result.setTargetId(topic.getTargetId());
                result.setTopicTitle(topic.getTopicTitle());
                result.setTopicUrl(topic.getTopicUrl());
                result.setTopicHiddenId(topic.getTopicHiddenId());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Picks the media URL of the edition whose id matches the purchased edition when subscribed,
     * or the title's current edition otherwise; with several matches the last one wins. If none
     * gives a non-empty URL, the title's own media URL is used. The result is "" when there is no
     * current title.
     */
    private String getMediaUrl() {
        String mediaRootFolder = "";
        try {
            if (BaseActivity.currentTitle != null && BaseActivity.currentTitle.getEditions() != null) {
                Iterator it = BaseActivity.currentTitle.getEditions().iterator();
                while (it.hasNext()) {
                    Edition edition = (Edition) it.next();
                    String editionName = AccountManager.getInstance(activity).isSubscribed() ? AppPrefs.getPurchasedEdition() : BaseActivity.currentTitle.getCurrentEdition();
                    if (editionName != null && editionName.equals(edition.getEditionId())) {
                        mediaRootFolder = edition.getMediaURL();
                    }
                }
                if (mediaRootFolder == null || mediaRootFolder.equals("")) {
                    mediaRootFolder = BaseActivity.currentTitle.getMediaURL();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mediaRootFolder;
    }

    private void trackEvent(String eventName, JSONObject attributes) {
        AnalyticsTracker.getInstance(activity).trackEventWithProperties(eventName, attributes);
    }
     
    /**
     * Focusable and outside-touchable lets a tap outside dismiss the popup,
     * which also hides the container. If a popup is already showing, the call closes it instead of
     * opening another.
     */
    private void showPopup(String url) {
        // A new window is built on each call around the shared popupView, and the URL loads before
        // the toggle check below.
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setOutsideTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        popupWebView.loadUrl(url);
        // Any dismissal, including a tap outside, goes through dismissPopup, so the container and
        // popupShowing follow it.
        popupWindow.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                dismissPopup();
            }
        });
        if (!popupShowing) {
            popupContainer.setVisibility(View.VISIBLE);
            // -40 moves the popup 40 pixels up. It closes itself after 15000 ms.
            popupWindow.showAtLocation(popupView, Gravity.CENTER_HORIZONTAL, 0, -40);
            popupShowing = true;
            final PopupWindow shownPopup = popupWindow;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A later popup is left to its own timer.
                    if (shownPopup != popupWindow) return;
                    popupWindow.dismiss();
                    popupContainer.setVisibility(View.INVISIBLE);
                    popupShowing = false;
                }
            }, 15000);
            return;
        }
        dismissPopup();
    }
     
    /**
     * Does nothing until showPopup has created a window.
     */
    private void dismissPopup() {
        if (popupWindow != null) {
            popupWindow.dismiss();
            popupContainer.setVisibility(View.INVISIBLE);
            popupShowing = false;
        }
    }
     
    /**
     * Empty text shows no toast.
     */
    private void showToast(String searchText) {
        if (!searchText.equals("")) {
            Toast.makeText(activity, searchText, Toast.LENGTH_SHORT).show();
        }
    }
     
    /**
     * Maps getNotesState to an icon: 1 for text, 2 for voice, 3 for both side by side, 0 for none.
     */
    private Drawable getMenuIcon() {
        switch (getNotesState()) {
            case 0:
                return null;
            case 1:
                return getResources().getDrawable(R.drawable.menu_notes_solid);
            case 2:
                return getResources().getDrawable(R.drawable.menu_voice_notes_solid);
            case 3:
                return buildCombinedIcon();
            default:
                return null;
        }
    }
     
    /**
     * Draws the text-notes bitmap and then the voice one to its right on a canvas as wide as both
     * and as tall as the text icon; two 48×48 icons give 96×48.
     */
    private Drawable buildCombinedIcon() {
        Bitmap textNotes = BitmapFactory.decodeResource(getResources(), R.drawable.menu_notes_solid);
        Bitmap voiceNotes = BitmapFactory.decodeResource(getResources(), R.drawable.menu_voice_notes_solid);
        Bitmap comboBitmap = Bitmap.createBitmap(textNotes.getWidth() + voiceNotes.getWidth(), textNotes.getHeight(), textNotes.getConfig());
        Canvas comboImage = new Canvas(comboBitmap);
        comboImage.drawBitmap(textNotes, 0.0f, 0.0f, null);
        comboImage.drawBitmap(voiceNotes, (float) textNotes.getWidth(), 0.0f, null);
        return new BitmapDrawable(getResources(), comboBitmap);
    }
     
    /**
     * Hides the keyboard of whichever view has focus; with no focused view nothing is done.
     */
    private void hideKeyboard() {
        View view = activity.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
     
    /**
     * Opened for voice_notes: links painted by highlightNotes; the AudioNotesDialog gets the
     * section_notes category and the id after the prefix.
     */
    private void showSectionNotes(String id) {
        Bundle bundle = new Bundle();
        bundle.putString("notes_title", topicName);
        bundle.putString("notes_category", "section_notes");
        bundle.putString("section_text", id);
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        AudioNotesDialog fragment = new AudioNotesDialog();
        fragment.setArguments(bundle);
        fragment.show(fm, "dialog");
    }

    /**
     * Like showTextNotes, but the dialog cannot be cancelled by Back or an outside tap.
     */
    private void showTextNotesDialog() {
        Bundle bundle = new Bundle();
        bundle.putString("notes_title", topicName);
        FragmentTransaction fm = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            fm.remove(prev);
        }
        fm.addToBackStack(null);
        NotesPopupDialog fragment = new NotesPopupDialog();
        fragment.setArguments(bundle);
        fragment.setCancelable(false);
        fragment.show(fm, "dialog");
    }
     
    /**
     * Expands from the card's center, with a radius growing from 0 to half its larger side; a
     * 200×80 card grows about (100, 40) to radius 100.
     */
    private void revealElasticMenu() {
        int cx = elasticMenuCard.getMeasuredWidth() / 2;
        int cy = elasticMenuCard.getMeasuredHeight() / 2;
        Animator anim = ViewAnimationUtils.createCircularReveal(elasticMenuCard, cx, cy, 0.0f,
                (float) (Math.max(elasticMenuCard.getWidth(), elasticMenuCard.getHeight()) / 2));
        elasticMenuCard.setVisibility(View.VISIBLE);
        anim.start();
    }
     
    /**
     * Shrinks about the same center, from half the width down to 0, before the card is hidden.
     */
    private void hideElasticMenu() {
        int cx = elasticMenuCard.getMeasuredWidth() / 2;
        int cy = elasticMenuCard.getMeasuredHeight() / 2;
        Animator anim = ViewAnimationUtils.createCircularReveal(elasticMenuCard, cx, cy,
                (float) (elasticMenuCard.getWidth() / 2), 0.0f);
        anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                // INVISIBLE keeps the card's layout space, so the next reveal can use its
                // measured size.
                elasticMenuCard.setVisibility(View.INVISIBLE);
            }
        });
        anim.start();
    }
     
    private void onTopicOpened(String topicTitle) {
        trackViewedTopic(topicTitle);
    }
     
    private void trackViewedTopic(String topic) {
        Map<String, String> map = new HashMap();
        map.put("Topic Name", topic);
        map.put("Topic Type", "Unlocked Topic");
        trackEvent("Viewed Topic", EventParams.toJson(map));
    }
     
    private void resetUnlockedTopics() {
        AnalyticsTracker.getInstance(activity);
        AnalyticsTracker.updateProperty("viewedUnlockedTopics");
    }
     
    /**
     * Builds the item from the current page; with no catalog match nothing is stored, though the
     * toolbar star has already changed.
     */
    private void updateFavourite(boolean favourite) {
        HistoryItem item = buildHistoryItem();
        if (item != null) {
            if (favourite) {
                AppUtils.addFavourite(item);
            } else {
                AppUtils.removeFavourite(item);
            }
        }
    }
     
    /**
     * Adds the current page to history only when it maps to a catalog topic.
     */
    private void recordHistory() {
        HistoryItem item = buildHistoryItem();
        if (item != null) {
            AppUtils.addToHistory(item);
        }
    }
     
    private void recordPageTitle() {
        AppUtils.isFavourite(topicView.getTitle());
    }
     
    /**
     * Creates the product's notes folder if missing, then checks <topicName>.txt and
     * <topicName>.m4a there: 3 for both, 2 for audio only, 1 for text only, 0 for neither.
     */
    private int getNotesState() {
        String noteUUID = getResources().getString(R.string.productUUID);
        String dirPath = AppStorage.getNotesDirPath(appContext, noteUUID);
        File noteDir = new File(dirPath);
        if (!noteDir.exists()) {
            AppStorage.createNotesDir(appContext, noteUUID);
        }
        String topicHTMLPath = topicName;
        String notesFilePath = dirPath + File.separator + topicHTMLPath + ".txt";
        File notesFile = new File(notesFilePath);
        String audiodirPath = AppStorage.getNotesDirPath(appContext, noteUUID);
        File notesdir = new File(audiodirPath);
        if (!notesdir.exists()) {
            AppStorage.createNotesDir(appContext, noteUUID);
        }
        topicHTMLPath = topicName;
        String audioFilePath = audiodirPath + File.separator + topicHTMLPath + ".m4a";
        File audioFile = new File(audioFilePath);
        if (audioFile.exists() && notesFile.exists()) {
            return 3;
        }
        if (audioFile.exists()) {
            return 2;
        }
        if (notesFile.exists()) {
            return 1;
        }
        return 0;
    }
     
    /**
     * Note files for this topic live in a subfolder named topicName. Each .txt or .m4a name
     * without its extension is the page text to highlight. Its link target is notes:<id> or
     * voice_notes:<id>, which handleUrlLoading routes to the matching dialog.
     */
    private void restoreNotesHighlights() {
        String noteUUID = getResources().getString(R.string.productUUID);
        String dirPath = AppStorage.getNotesDirPath(appContext, noteUUID);
        try {
            File noteDir = new File(dirPath + File.separator + topicName);
            if (noteDir.exists()) {
                File[] files = noteDir.listFiles();
                if (files != null && files.length != 0) {
                    for (File file : files) {
                        String fileName      = "";
                        String elementId     = "";
                        String elementColour = "#";
                        String originalFileName = file.getName();
                        if (originalFileName.contains(".txt")) {
                            // this is a text note
                             
                            elementId = originalFileName.replace(".txt", "");
                            // The colour keeps only its RGB bits before hex conversion, so an
                            // opaque 0xFFFF9800 becomes #ff9800.
                            elementColour = elementColour +
                                    Integer.toHexString(ContextCompat.getColor(activity, R.color.highlight_notes) & 0xFFFFFF);
                            fileName = "notes:" + elementId;
                        } else if (originalFileName.contains(".m4a")) {
                            // this is a voice note
                            elementId = originalFileName.replace(".m4a", "");
                            elementColour = elementColour +
                                    Integer.toHexString(ContextCompat.getColor(activity, R.color.highlight_voice_notes) & 0xFFFFFF);
                            fileName = "voice_notes:" + elementId;
                        }
                        highlightNotes(elementId, elementColour, fileName);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
     
    /**
     * Each match of the text is highlighted and wrapped in a link to url. designMode lets
     * execCommand edit the page, and collapsing the selection to its end makes the next find start
     * after the last match. Engines without window.find use a text range instead.
     */
    private void highlightNotes(String elementId, String colour, String url) {
        // escape quotes so note names cannot break out of the script strings
        String safeId = elementId.replace("\\", "\\\\").replace("'", "\\'");
        String safeUrl = url.replace("\\", "\\\\").replace("'", "\\'");
        String js = "var text='" + safeId + "';" +
                "if (window.find) {" +
                    "document.designMode ='on';" +
                    "var sel = window.getSelection();" +
                    "sel.collapse(document.body, 0);" +
                    "while (window.find(text)) {" +
                        " document.execCommand('HiliteColor', false, '" + colour + "');" +
                        " document.execCommand('createLink', true, '" + safeUrl + "');" +
                        "sel.collapseToEnd();" +
                    "}" +
                    "document.designMode = 'off';" +
                "} else if (document.body.createTextRange) {" +
                    " var textRange = document.body.createTextRange();" +
                    " while (textRange.findText(text)) {" +
                        "textRange.execCommand('BackColor', false, '" + colour + "');" +
                        "  textRange.execCommand('createLink', true, '" + safeUrl + "');" +
                        "textRange.collapse(false);" +
                    "}" +
                "}";
        // In evaluateJavascript the leading "javascript:" is parsed as a statement label, so the
        // script runs as is.
        topicView.evaluateJavascript("javascript:" + js, null);
    }
     
    /**
     * Returns true when the WebView must not load the URL itself; false comes back only for an
     * existing local page, which the WebView then loads. The topic's own URL reloads first. In
     * interactive mode, generatetopdf and source URLs go to handleNotesSubmission and savenotes
     * starts a capture. Other URLs are routed by type below.
     */
    private boolean handleUrlLoading(WebView view, String url) {
        if (url.equals(topicUrl)) {
            view.reload();
        } else if (!((url.contains("generatetopdf") || url.startsWith("source")) && interactiveForm)) {
            if (url.contains("savenotes") && interactiveForm) {
                notesSaved = true;
                requestPageSource();
            } else {
                final String trimmedUrl = url.trim();
                if (trimmedUrl.startsWith("http:") || trimmedUrl.startsWith("https:") || trimmedUrl.contains("www")) {
                    final String externalUrl = trimmedUrl.contains("www") ? "http://" + trimmedUrl.substring(trimmedUrl.indexOf("www")) : trimmedUrl;
                    // stopLoading runs on the UI thread, so the WebView does not also try to load
                    // the link.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                        	topicView.stopLoading();
                            SkyscapeLinks.openLink(activity, externalUrl);
                        }
                    });
                } else if (trimmedUrl.startsWith("artinart:")) {
                    // mediaUrl stays "" when there is no current title.
                    String mediaUrl = "";
                    if (BaseActivity.currentTitle != null) {
                        mediaUrl = getMediaUrl();
                    }
                    // Everything after the first 18 characters is appended to the media root from
                    // getMediaUrl to form the relative media path.
                    final String mediaRelUrl = mediaUrl + trimmedUrl.substring(18);
                    final String mediaAbsFilePath = AppUtils.getMediaFilePath(mediaRelUrl);
                    activity.runOnUiThread(new Runnable() {
                       public void run() {
                           topicView.stopLoading();
                           AppUtils.openMedia(mediaRelUrl, activity, mediaAbsFilePath);
                        }
                    });
                } else if (trimmedUrl.startsWith("popup:")) {
                    // A popup: link with an anchor and no page name shows that anchor of the
                    // current topic; 6 is the length of "popup:". Links inside this popup go
                    // nowhere.
                    if (trimmedUrl.contains("#") && !(trimmedUrl.contains("htm") || trimmedUrl.contains("html"))) {
                        showPopup(topicUrl + trimmedUrl.substring(6));
                        popupWebView.setWebViewClient(new WebViewClient() {
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                return true;
                            }
                             
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                return true;
                            }
                        });
                        return true;
                    } else if (trimmedUrl.contains("htm") || trimmedUrl.contains("html")) {
                        // The anchor is cut, so only the file itself is checked and loaded.
                        String popupUrl = trimmedUrl.substring(6);
                        if (popupUrl.contains("#")) {
                            popupUrl = popupUrl.substring(0, popupUrl.indexOf("#"));
                        }
                        popupUrl = popupUrl.replace("..", topicUrl.substring(0, topicUrl.indexOf("HTML") + 4));
                        // A page that exists shows in the popup, and links inside it go to
                        // handleInternalLink; a missing page is treated as locked content.
                        if (FileUtils.fileExists(popupUrl.replace("file://", ""))) {
                            showPopup(popupUrl);
                            popupWebView.setWebViewClient(new WebViewClient() {
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                                    return handleInternalLink(request.getUrl().toString());
                                }
                                 
                                @Override
                                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                                    return handleInternalLink(url);
                                }
                            });
                            return true;
                        }
                        openPurchaseIfLocked();
                    }
                } else if (trimmedUrl.contains("html") || trimmedUrl.contains("htm")) {
                    // load the new page in this webview

                    String pathToCheck = trimmedUrl.replace("file://", "");
                    if (pathToCheck.contains("#")) {
                        pathToCheck = pathToCheck.substring(0, pathToCheck.indexOf("#"));
                    }
                    // Returning false lets the WebView load the page, and pendingHistoryRecord
                    // makes onPageFinished send the analytics event; a missing file leads to the
                    // purchase flow.
                    if (FileUtils.fileExists(pathToCheck)) {
                        pendingHistoryRecord = true;
                        return false;
                    }
                    openPurchaseIfLocked();
                } else if (trimmedUrl.contains("voice_notes:")) {
                    String id = trimmedUrl.substring(trimmedUrl.indexOf("voice_notes:") + 12);
                    showSectionNotes(id);
                } else if (trimmedUrl.contains("notes:")) {
                    showTextNotesDialog();
                }
                // Every other URL, handled or not, is kept out of the WebView.
                return true;
            }
        } else {
            handleNotesSubmission(view, url);
            // notesSaved is cleared after use, so the next capture prints unless savenotes sets it
            // again.
            if (notesSaved){
                notesSaved = false;
            }
        }
        return true;
    }

    /**
     * Serves popups that show another page. An html link closes the popup and loads in the main
     * topicView, marked for history, and a missing file opens the purchase flow. It always returns
     * true, so the popup itself never navigates.
     */
    private boolean handleInternalLink(String url) {
        if (url != null && url.contains("html") || url.contains("htm")) {
            String pathToCheck = url.replace("file://", "");
            boolean exists = FileUtils.fileExists(pathToCheck.contains("#") ? pathToCheck.substring(0, pathToCheck.indexOf("#")) : pathToCheck);
            dismissPopup();
            if (exists) {
                topicView.loadUrl(url);
                pendingHistoryRecord = true;
            } else {
                openPurchaseIfLocked();
            }
        }
        return true;
    }
     
    /**
     * While a download is in progress, only a toast is shown. Otherwise the
     * event is tracked and the purchase screen opens with request code 2.
     */
    private void openPurchaseIfLocked() {
        if (!AppUtils.isDownloadInProgress()) {
            trackPurchaseOpened();
            openPurchaseScreen();
            return;
        }
        Toast.makeText(activity, activity.getResources().getString(R.string.msg_download_progress), Toast.LENGTH_LONG).show();
    }
     
    private void trackPurchaseOpened() {
        Map<String, String> map = new HashMap();
        map.put("Source", "Locked Topic");
        trackEvent("Opened Purchase Screen", EventParams.toJson(map));
    }
     
    /**
     * Started from the activity, so the result for request code 2 goes to the activity's
     * onActivityResult, not to this fragment's; show_carousel is passed as false.
     */
    private void openPurchaseScreen() {
        Intent purchasePageIntent = new Intent(activity, PurchaseActivity.class);
        purchasePageIntent.putExtra("show_carousel", false);
        activity.startActivityForResult(purchasePageIntent, 2);
    }
}
