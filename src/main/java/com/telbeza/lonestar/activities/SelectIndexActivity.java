/*
 * Lists the entries from the intent's "index_list" extra in a vertical RecyclerView through
 * IndexAdapter. When openSelectedIndex is called with a choice, it returns that string under
 * "selected_index" with result code 5 and finishes. The toolbar's up arrow acts the same as Back.
 */
package com.telbeza.lonestar.activities;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.telbeza.Lonestar.fmcc.R;
import com.telbeza.lonestar.adapters.IndexAdapter;

import java.util.ArrayList;

public class SelectIndexActivity extends BaseActivity{

	private Toolbar toolbar;
	
	private RecyclerView indexListView;

	private static final String logTag = SelectIndexActivity.class.getSimpleName();

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setContentView(R.layout.activity_select_index);
		
		Log.i(logTag,"SelectIndexActivity Launched");
		
		// The toolbar field must be set here before setupToolbar, which installs it as the action
		// bar.
		toolbar = (Toolbar) findViewById(R.id.universal_toolbar);
		toolbar.setTitle(getResources().getString(R.string.select_index));
		
		setupToolbar();
		setIndexSelectionDisplay();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case android.R.id.home:
	        	onBackPressed();
	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}

	private void setIndexSelectionDisplay(){
		Log.i(logTag,"setIndexSelectionDisplay");

		Intent intent = getIntent();
		// If the extra is missing, this is null and is passed to the adapter unchanged.
		final ArrayList indexList = intent.getParcelableArrayListExtra("index_list");
		indexListView = (RecyclerView) findViewById(R.id.indexList_recycler_view);
		// Tells RecyclerView that item changes do not change the list's own size, so it can skip
		// some layout passes.
		indexListView.setHasFixedSize(true);
		LinearLayoutManager llm = new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false);
		indexListView.setLayoutManager(llm);
		// This activity is passed twice, and openSelectedIndex is public so that code holding it
		// can report the chosen index.
		IndexAdapter adapter = new IndexAdapter(SelectIndexActivity.this, this, indexList);
		indexListView.setAdapter(adapter);
	}

	public void openSelectedIndex(final String selectedIndex) {
		Log.i(logTag,"openSelectedIndex");
		
		Intent intent = new Intent();
		intent.putExtra("selected_index", selectedIndex);
		
		// The caller tells this result apart by code 5 and reads the choice from "selected_index".
		setResult(5, intent);
		finish();
	}
	private void setupToolbar(){
		setSupportActionBar(toolbar);
		
		  // Get a support ActionBar corresponding to this toolbar
		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(true);
		// Shows the up arrow, whose tap arrives in onOptionsItemSelected as android.R.id.home.
		actionBar.setDisplayHomeAsUpEnabled(true);
		toolbar.setTitleTextColor(getResources().getColor(R.color.Gray50));
	}
}
