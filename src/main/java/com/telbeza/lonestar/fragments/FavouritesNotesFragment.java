package com.telbeza.lonestar.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.account.AccountManager;
import com.telbeza.lonestar.activities.BaseActivity;
import com.telbeza.lonestar.adapters.ItemAdapter;
import com.telbeza.lonestar.analytics.AnalyticsTracker;
import com.telbeza.lonestar.analytics.EventParams;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.repository.models.Item;
import com.telbeza.lonestar.repository.models.Topic;
import com.telbeza.lonestar.util.AppPrefs;
import com.telbeza.lonestar.util.ItemListBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment that lists the favourite topics, the topics with notes and the topics with audio notes.
 * The list with favourite topics is shown first; the bottom navigation switches between the three lists.
 */
public class FavouritesNotesFragment extends BaseFragment {

    /**
     * Important strings for readability
     */
    public static final String FAVOURITES = "Favourites";
    /**
     * Tab keys matched by the switch in showTab. They must stay distinct, or two tabs would show
     * the same list.
     */
    public static final String NOTES = "Notes";
    public static final String AUDIONOTES= "AudioNotes";
    /**
     * Sent as the "Topic Type" analytics value for every topic opened from these three lists.
     */
    public static final String UNLOCKEDTOPIC = "Unlocked Topic";

    /**
     * First line of the message shown when the list is empty
     */
    private TextView startText;
    /**
     * Part of the message shown when the list is empty
     */
    private TextView middleText;
    /**
     * Part of the message shown when the list is empty
     */
    private TextView endText;
    /**
     * Last line of the message shown when the list is empty, telling the user how to add items
     */
    private TextView emptyText;
    /**
     * The list displying the favourite topics or notes
     */
    private RecyclerView notesList;
    /**
     * Navigation bar with 3 options to switch between types of data that show on the list
     */
    private BottomNavigationView bottomNavigation;
    /**
     * Toolbar for the window
     */
    private Toolbar toolbar;
    /**
     * Provides access to title specific data like topics
     */
    private LicenseProvider host;

    /**
     * Application context passed to the list adapters
     */
    private Context appContext;

    public FavouritesNotesFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_favourites_notes, container, false);

        // appContext and host must be set before showTab runs below. The adapters take appContext,
        // and the note lists and findTopic use host.
        appContext = getActivity().getApplicationContext();
        // The object returned by getActivity() must implement LicenseProvider, or this cast fails with
        // ClassCastException.
        host = (LicenseProvider) getActivity();

        this.toolbar = view.findViewById(R.id.universal_toolbar);
        setupToolbar();
        startText = view.findViewById(R.id.no_topics_to_display);
        emptyText = view.findViewById(R.id.no_topics_to_display_end);
        middleText = view.findViewById(R.id.no_topics_to_display_start);
        endText = view.findViewById(R.id.no_topics_to_display_middle);
        notesList = view.findViewById(R.id.favourites_notes_list);

        //Set the list to display the favourite  topics initially
        showTab(FAVOURITES);

        // The first tab is filled before the navigation listener is attached. The empty-message
        // views and the list must be looked up before that call.
        bottomNavigation = view.findViewById(R.id.bottom_navigation);
        setupNavigation();

        return view;
    }

    /**
     * Listens for taps on the bottom navigation bar.
     * Depending on the selection, it populates the list with different data.
     */
    private void setupNavigation() {
        // Returning true lets the bar mark the tapped item as selected. An unknown id returns
        // false and leaves the selection as it was.
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_favourites:
                        showTab(FAVOURITES);
                        return true;
                    case R.id.navigation_notes:
                        showTab(NOTES);
                        return true;
                    case R.id.navigation_audio_notes:
                        showTab(AUDIONOTES);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Sets the toolbar for the window
     */
    private void setupToolbar() {
        toolbar.setTitleTextColor(getResources().getColor(R.color.Gray50));

        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();

        // The action bar can be absent, and then the title setup is skipped.
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            String title = getResources().getString(R.string.favourites_notes_label);
            actionBar.setTitle(title);
        }
    }

    /**
     * Refreshes the selected tab so the user can see if new data was added or deleted
     */
    @Override
    public void onResume() {
        // An id outside the three tabs leaves the list untouched. The superclass call still runs.
        switch (bottomNavigation.getSelectedItemId()) {
            case R.id.navigation_favourites:
                showTab(FAVOURITES);
                break;
            case R.id.navigation_notes:
                showTab(NOTES);
                break;
            case R.id.navigation_audio_notes:
                showTab(AUDIONOTES);
                break;
        }
        super.onResume();
    }

    /**
     * Shows the list that belongs to the given tab
     * @param tabToShow The tab that was selected
     */
    private void showTab(String tabToShow) {
        //get all the necessary data
        final ArrayList<Item> history = ItemListBuilder.getHistoryItems(this.getActivity().getApplicationContext());
        // All three lists are read on every call, whichever tab is shown. Each call builds a new
        // adapter, so the list always reflects the stored data.
        final ArrayList<Item> notes = ItemListBuilder.getNoteItems(this.getActivity().getApplicationContext(), host);
        final ArrayList<Item> audioNotes = ItemListBuilder.getVoiceNoteItems(this.getActivity().getApplicationContext(), host);
        switch (tabToShow) {
            case FAVOURITES:
                //set data to show on the list
                ItemAdapter adapter = new ItemAdapter(appContext, history, new ItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Item item) {
                        String targetId= item.TargetId;
                        String anchor=item.Anchor;
                        Topic topic = findTopic(targetId);
                        // A tap on an item with no target id, or whose topic is not found, does
                        // nothing.
                        if (targetId != null && topic!=null) {
                            String url= topic.getTopicUrl();
                            String title=topic.getTopicTitle();
                            onUnlockedTopicClick(title,UNLOCKEDTOPIC); //for analytics
                            // Both flags are false for favourites. The notes tab passes true for
                            // showNotes, and the audio tab passes true for showRecording.
                            showTopicFragment(anchor,url,title,targetId,false,false);
                        }
                    }
                });
                notesList.setAdapter(adapter);

                if (history.size()>0) {
                    // If the empty message is already hidden there is nothing left to change, so
                    // the method returns early.
                    if (startText.getVisibility()==View.GONE) return;
                    //hide the empty text
                    setEmptyViewVisibility(View.GONE);
                } else {
                    //show empty text
                    setEmptyViewVisibility(View.VISIBLE);
                    // All tabs share the same empty-message views, so both texts are replaced for
                    // this tab whenever they are shown.
                    startText.setText(getString(R.string.no_topics_added_to_favourites_text));
                    emptyText.setText(getString(R.string.select_add_to_favourites_text));
                }
                break;
            case NOTES:
                ItemAdapter noteAdapter = new ItemAdapter(appContext, notes, new ItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Item item) {
                        String targetId= item.TargetId;
                        String anchor=item.Anchor;
                        Topic topic = findTopic(targetId);
                        if (targetId != null && topic!=null) {
                            String url= topic.getTopicUrl();
                            String title=topic.getTopicTitle();
                            onUnlockedTopicClick(title,UNLOCKEDTOPIC); //for analytics
                            // The showNotes flag is true here, so the topic opens with its text
                            // note.
                            showTopicFragment(anchor,url,title,targetId,true,false);
                        }
                    }
                });
                notesList.setAdapter(noteAdapter);

                if (notes.size()>0) {
                    if (startText.getVisibility()==View.GONE) return;
                    //hide the empty text
                    setEmptyViewVisibility(View.GONE);
                } else {
                    //show empty text
                    setEmptyViewVisibility(View.VISIBLE);
                    startText.setText("No Notes added to any Topic.");
                    emptyText.setText("Select \u201cAdd Text Note\u201d");
                }
                break;
            case AUDIONOTES:
                ItemAdapter audioNoteAdapter = new ItemAdapter(appContext, audioNotes, new ItemAdapter.OnItemClickListener() {
                    @Override
                    public void onItemClick(Item item) {
                        String targetId= item.TargetId;
                        String anchor=item.Anchor;
                        Topic topic = findTopic(targetId);
                        if (targetId != null && topic!=null) {
                            String url= topic.getTopicUrl();
                            String title=topic.getTopicTitle();
                            onUnlockedTopicClick(title,UNLOCKEDTOPIC); //for analytics
                            // The showRecording flag is true here, so the topic opens with its
                            // audio note.
                            showTopicFragment(anchor,url,title,targetId,false,true);
                        }

                    }
                });
                notesList.setAdapter(audioNoteAdapter);

                if (audioNotes.size()>0) {
                    //hide the empty text
                    if (startText.getVisibility()==View.GONE) return;
                    setEmptyViewVisibility(View.GONE);
                } else {
                    //show empty text
                    setEmptyViewVisibility(View.VISIBLE);
                    startText.setText("No Audio Notes added to any Topic.");
                    emptyText.setText("Select \u201cAdd Audio Note\u201d");
                }
                break;
        }
    }

    /**
     * Changes the visibility of some Views that display the empty content text
     * @param visibility The visibility option
     */
    private void setEmptyViewVisibility(int visibility) {
        // The four texts form one message and are always shown or hidden together.
        startText.setVisibility(visibility);
        middleText.setVisibility(visibility);
        endText.setVisibility(visibility);
        emptyText.setVisibility(visibility);
    }

    /**
     * Called when tapping on an item to open the topic page
     * @param targetId The topic's ID
     * @return Returns the topic that has the given ID, or null if there is no product
     */
    public Topic findTopic(String targetId) {
        final TitleManagerApi product = host.getProduct();
        String customerId = AppPrefs.getCustomerId();
        final String productKey = getResources().getString(R.string.product_key_name);
        Topic topic = null;
        // Without a product, no lookup is made and null is returned. Item clicks then do nothing.
        if (product != null) {
            // Login state alone decides between the purchased edition and the sample.
            Boolean hasPurchased = AccountManager.getInstance(getActivity()).isLoggedIn();
            // The key is productKey, a dot, then the edition or sample name. For example, "k" and
            // "e" give "k.e".
            String productKeyStr= (hasPurchased) ? productKey+"."+AppPrefs.getPurchasedEdition() : productKey+"."+BaseActivity.currentTitle.getSample();
            topic = product.getTopicForPage(customerId, productKeyStr, targetId,hasPurchased);
        }
        return topic;
    }

    /**
     * Handles toolbar options
     * @param item The menu item that was selected
     * @return true if the home button was handled here
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Home is the toolbar's up button. It is consumed here, and any other item goes to the
        // superclass.
        if (id == android.R.id.home) {
            getFragmentManager().popBackStack();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Add an item for analytics when the user taps a certain topic
     * @param name The name of the favourite topic
     * @param category Some category info for analytics purposes
     */
    private void onUnlockedTopicClick(String name,String category){
        // The event is sent first, then the user's "viewedUnlockedTopics" count is raised by one
        // on each tap.
        sendViewedTopicEvent(name,category);
        //Increase property Viewed Unlocked Topics for User once topic is clicked
        AnalyticsTracker.getInstance(this.getActivity()).incrementPeopleProperty("viewedUnlockedTopics");
    }

    /**
     * Sends the "Viewed Topic" analytics event
     * @param topicName The name of the favourite topic
     * @param topicType Some category info for analytics purposes
     */
    private void sendViewedTopicEvent(String topicName, String topicType) {
        // These keys are the event properties analytics receives. Renaming them changes the
        // reported data.
        Map<String, String> params = new HashMap<>();
        params.put("Topic Name", topicName);
        params.put("Topic Type",topicType);
        JSONObject prop = EventParams.toJson(params);
        AnalyticsTracker.getInstance(getActivity()).trackEventWithProperties("Viewed Topic", prop);
    }

    /**
     * Opens the topic in a TopicFragment and adds it to the back stack
     */
    private void showTopicFragment(String anchor,String url, String title,
                                   String targetId,boolean showNotes,boolean showRecording) {
        // Arguments are passed on in a different order than received. The second, third and first
        // parameters fill newInstance's first three slots.
        TopicFragment topicFragment = TopicFragment.newInstance(url, title, anchor, targetId,showNotes,showRecording);

        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_container, topicFragment, TopicFragment.class.getSimpleName());
        transaction.addToBackStack(null);
        transaction.commit();
    }
}
