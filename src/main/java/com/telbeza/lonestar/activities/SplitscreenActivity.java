/*
 * Hosts a topic list and a topic viewer, side by side when the R.bool.isTablet resource is true,
 * or as a START-edge drawer over the viewer area otherwise. onCreate adds a
 * HierarchicalListFragment built from the intent's "HIERARCHICAL_LIST" parcelable. It then binds a
 * TitleManagerConnection whose callbacks cache the manager and notify the current fragment, and on
 * phones it opens the drawer. Fragments call back through the overridden navigation methods to
 * swap the viewer and to show or hide the list, and through getProduct to reach the cached
 * manager. The static flags topicListVisible and drawerOpenedOnce carry the list's visibility
 * state between these calls.
 */
package com.telbeza.lonestar.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentTransaction;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.fragments.BaseFragment;
import com.telbeza.lonestar.fragments.HierarchicalListFragment;
import com.telbeza.lonestar.fragments.LicenseProvider;
import com.telbeza.lonestar.fragments.TopicFragment;
import com.telbeza.lonestar.remote.ConnectionListener;
import com.telbeza.lonestar.remote.TitleManagerApi;
import com.telbeza.lonestar.remote.TitleManagerConnection;
import com.telbeza.lonestar.util.NavigationListener;
import com.telbeza.lonestar.repository.models.HierarchicalList;

import java.util.Objects;

public class SplitscreenActivity extends BaseActivity implements LicenseProvider, NavigationListener {
  /**
   * Static, so one value is shared by every instance and outlives any one activity. onCreate sets
   * it true, and the show and hide methods flip it.
   */
  public static boolean topicListVisible;
  /**
   * Read only by hideIndexPanel in this class. On tablets the list pane stays visible until this
   * is true.
   */
  public static boolean drawerOpenedOnce;
  private String tag = SplitscreenActivity.class.getSimpleName();
  /**
   * The cached manager. onConnected or getProduct fills it, and onDisconnected clears it.
   */
  public TitleManagerApi connectionData = null;
  public TitleManagerConnection connector = null;
  private HierarchicalListFragment topicListFragment;
  private TopicFragment topicViewerFragment;
  private View topicListContainer;
  private TextView launchText;
  private Toolbar universalToolbar;
  private boolean isTablet;
  private View divideBar;
  private DrawerLayout  drawerLayout;

  /**
   * Adds rather than replaces, tagged with the fragment's own name, which getCurrentFragment later
   * looks up. The back stack entry is what onBackPressed counts.
   */
  private void showTopicList(boolean isSampleTopic, boolean showSearch, HierarchicalList hierarchicalList) {
    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();

    topicListFragment = HierarchicalListFragment.newInstance(hierarchicalList, isSampleTopic, showSearch, this);
    HierarchicalListFragment fragment = topicListFragment;
    String tag = fragment.getFragmentName();
    fragmentTransaction.add(R.id.topiclist_fragment, fragment, tag);
    String tag1 = HierarchicalListFragment.class.getSimpleName();
    fragmentTransaction.addToBackStack(tag1);
    fragmentTransaction.commit();
  }

  /**
   * Checks the drawer at both the start and end edges. hideIndexPanel uses it as the
   * condition for acting on the phone drawer.
   */
  public boolean isDrawerOpen() {
    return drawerLayout.isDrawerOpen(GravityCompat.START) || drawerLayout.isDrawerOpen(GravityCompat.END);
  }

  @Override
  public void openInitialTopic(String anchor, String url, String title, String targetId, boolean notes, boolean voiceNotes) {
    // launchText is looked up only on phones, so tablets skip it rather than touch a null view.
    if (!isTablet)
      launchText.setVisibility(View.GONE);

    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    // Removes any attached viewer and adds a fresh one in the same transaction. The new viewer has
    // no tag and no back stack entry.
    if (topicViewerFragment != null && topicViewerFragment.isAdded()) fragmentTransaction.remove(topicViewerFragment);
    topicViewerFragment = TopicFragment.newInstance(url, title, anchor, targetId, notes, voiceNotes, this);

    fragmentTransaction.add(R.id.topicviewer_fragment, topicViewerFragment);
    fragmentTransaction.commit();
  }

  @Override
  public void hideIndexPanel() {
    // Only the tablet branch needs the viewer; the phone drawer closes with or without one.
    if (topicViewerFragment != null || !isTablet) {
      if (isTablet) {
        if (topicListVisible && drawerOpenedOnce) {
          topicListContainer.setVisibility(View.GONE);
          topicListVisible = false;
          divideBar.setVisibility(View.GONE);
          topicViewerFragment.showNavigationIcon();
        }
      } else {
        if (isDrawerOpen()) {
          drawerLayout.closeDrawer(GravityCompat.START);
          topicListVisible = false;
        }
      }
    }
  }

  @Override
  public void openTopic(String anchor, String url, String title, String targetId, boolean notes, boolean voiceNotes) {
    // On phones the drawer is closed first so the chosen topic becomes visible.
    if (!isTablet) {
      launchText.setVisibility(View.GONE);
      hideIndexPanel();
    }

    final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
    if (topicViewerFragment != null && topicViewerFragment.isAdded()) {
      fragmentTransaction.remove(topicViewerFragment);
    }
    // The first topic is added under the fragment's tag name. Later topics replace it: the old
    // viewer was already queued for removal above, and replace swaps in the new one within the
    // same commit.
    if (topicViewerFragment == null) {
      topicViewerFragment = TopicFragment.newInstance(url, title, anchor, targetId, notes, voiceNotes, this);
      fragmentTransaction.add(R.id.topicviewer_fragment, topicViewerFragment, topicViewerFragment.getTagName());
    } else {
      topicViewerFragment = TopicFragment.newInstance(url, title, anchor, targetId, notes, voiceNotes, SplitscreenActivity.this);
      fragmentTransaction.replace(R.id.topicviewer_fragment, topicViewerFragment, topicViewerFragment.getTagName());
    }
    fragmentTransaction.commit();
  }

  /**
   * Uses the list fragment's name whenever a list exists, which onCreate always creates. The
   * viewer's tag is used only when there is no list. The result is null when no fragment carries
   * the chosen tag.
   */
  private BaseFragment getCurrentFragment() {
    String fbFileName = "";
    if (topicListFragment != null) {
      fbFileName = topicListFragment.getFragmentName();
    } else if (topicViewerFragment != null) {
      fbFileName = topicViewerFragment.getTagName();
    }
    return (BaseFragment) getSupportFragmentManager().findFragmentByTag(fbFileName);
  }

  /**
   * Sets the app name as title of the universal toolbar and styles it
   */
  private void setupToolbar() {
    universalToolbar.setTitle(getString(R.string.app_name));
    universalToolbar.setTitleTextColor(getResources().getColor(R.color.Gray50));
    universalToolbar.setElevation(0.5f);
  }

  @Override
  public TitleManagerApi getProduct() {
    // Uses the cached manager if there is one. Otherwise it pulls the manager from the connector
    // when the binding is up, and returns null when it is not.
    if (connectionData == null && connector.isConnected()) {
      connectionData = connector.getManager();
    }
    return connectionData;
  }

  @Override
  public void showIndexList() {

    // Tablet: shows the list pane and divider only if they are hidden, and tells the viewer to
    // hide its navigation icon. topicViewerFragment must already be set on this path.
    if (isTablet) {
      if (!topicListVisible) {
        topicListContainer.setVisibility(View.VISIBLE);
        topicListVisible = true;
        divideBar.setVisibility(View.VISIBLE);
        topicViewerFragment.hideNavigationIcon();
      }
    } else {
      // Phone: opens the START drawer on every call, even when it is already open.
      if (drawerLayout != null) {
        drawerLayout.openDrawer(GravityCompat.START);
        topicListVisible = true;
      }
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    // Request 5 returns a "selected_index" id, which the list fragment selects.
    if ((requestCode == 5) && (data != null)) {
      String uid = data.getStringExtra("selected_index");
      if (topicListFragment != null) {
        topicListFragment.selectIndex(uid);
      } else {
        Log.i(tag, "HierarchicalListFragment is null");
      }
    }

    // Request 2 is the purchase screen that the list starts through this activity; its
    // "view_sample_topics" answer belongs to the list.
    if ((requestCode == 2) && (topicListFragment != null)) {
      topicListFragment.onActivityResult(requestCode, resultCode, data);
    }

    // Request 7 copies the account-link and voucher extras into a new result with the same code 7,
    // then finishes, passing them to whoever started this activity. voucherCode is copied only
    // when isVoucherRedeemAttempted is true. With no data, nothing happens.
    if(requestCode == 7){
      if(data != null) {
        Intent intent = new Intent();
        intent.putExtra("account_link_action", data.getStringExtra("account_link_action"));
        intent.putExtra("isVoucherRedeemAttempted",data.getBooleanExtra("isVoucherRedeemAttempted",false));
        if (data.getBooleanExtra("isVoucherRedeemAttempted",false)) {
          intent.putExtra("voucherCode", data.getStringExtra("voucherCode"));
        }
        intent.putExtra("askForRedeemDialog", data.getBooleanExtra("askForRedeemDialog", false));
        setResult(7, intent);
        finish();
      }
    }
  }

  @Override
  public void onBackPressed() {
    // With one back stack entry or none, back finishes the activity. With more entries, a list
    // fragment pops one level only if a "Second Instance" list exists and the list is visible,
    // which is always the case on tablets. A viewer handles back itself while isNotExiting is
    // true. Either case otherwise falls through to finish.
    if ((getSupportFragmentManager().getBackStackEntryCount() > 1)) {
      BaseFragment fragment = getCurrentFragment();
      if (fragment instanceof HierarchicalListFragment) {
        // The nested list level is found by the literal tag "Second Instance", not through
        // topicListFragment.
        HierarchicalListFragment fragmentLevel1 = (HierarchicalListFragment) getSupportFragmentManager().findFragmentByTag(
            "Second Instance");
        if (fragmentLevel1 != null) {
          if (isTablet || topicListVisible) {
            getSupportFragmentManager().popBackStack();
            return;
          }
        }
      } else if (fragment instanceof TopicFragment) {
        if (((TopicFragment) fragment).isNotExiting()) {
          ((TopicFragment) fragment).onBackPressed();
          return;
        }
      } else {
        // Any other fragment on top of the back stack ignores the back press
        return;
      }
    }
    finish();
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_topic);

    // The layout mode is fixed from this resource for the life of the activity.
    isTablet = getResources().getBoolean(R.bool.isTablet);
    // Starts true. On phones the showIndexList call at the end of onCreate opens the drawer to
    // match.
    topicListVisible = true;

    divideBar = findViewById(R.id.dividebar);
    topicListContainer = findViewById(R.id.topiclist_fragment);

    String productName = this.getString(R.string.app_name);

    if (isTablet) {
      universalToolbar = findViewById(R.id.universal_toolbar);
      setupToolbar();
    } else {
      launchText = findViewById(R.id.topic_activity_launch_text);
      launchText.setText(productName);
    }

    Intent intent = this.getIntent();
    boolean isSampleTopic = intent.getBooleanExtra("VIEW_SAMPLE_TOPICS", false);
    boolean showSearch = intent.getBooleanExtra("SHOW_SEARCH", false);
    // requireNonNull throws if the intent has no extras at all. A missing list key yields null,
    // which goes into newInstance.
    HierarchicalList hierarchicalList = Objects.requireNonNull(intent.getExtras()).getParcelable("HIERARCHICAL_LIST");
    showTopicList(isSampleTopic, showSearch, hierarchicalList);

    // Connect to the title manager and notify the current fragment on connection changes
    connector = new TitleManagerConnection(getApplicationContext());
    // Connection changes are forwarded to whichever fragment getCurrentFragment finds. A disconnect
    // clears the cached manager.
    connector.connect(new ConnectionListener() {
      @Override
      public void onDisconnected() {
        Log.i(tag, "onDisconnected");
        BaseFragment dialog = getCurrentFragment();
        if (dialog != null) {
          dialog.onTitleManagerDisconnected();
        }
        // Cleared only after the fragment is notified, so getProduct still returns the old manager
        // during that call.
        connectionData = null;
      }

      @Override
      public void onConnected() {
        Log.i(tag, "onConnected");
        // Cached before the fragment is notified, so the fragment can reach the manager through
        // getProduct inside the callback.
        connectionData = connector.getManager();
        BaseFragment dialog = getCurrentFragment();
        if (dialog != null) {
          dialog.onTitleManagerConnected();
        }
      }
    });

    if (!isTablet) {
      drawerLayout = findViewById(R.id.topic_activity_drawer);
      drawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerOpened(View drawerView) {
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
        }

        @Override
        public void onDrawerStateChanged(int newState) {
        }

        @Override
        public void onDrawerClosed(View drawerView) {
          // Closing the drawer dismisses any soft keyboard left open from it.
          InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
          inputManager.hideSoftInputFromWindow(drawerView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
      });
      // Phones start with the list drawer open.
      showIndexList();
    }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // The binding, and the listener that holds this activity, end with it.
    connector.disconnect();
  }
}
