/*
 * Handles ACTION_SEARCH intents by keeping the query and placing a ContactSearchFragment in the
 * container. The options menu adds an expanded SearchView filled with that query. Permission
 * results for request codes 2001 and 2004 are forwarded to the fragment.
 */
package com.lorsarix.ui;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.view.Menu;
import android.view.MenuInflater;

import com.lorsarix.R;
import com.lorsarix.utilities.PermissionResultListener;

public class SearchActivity extends LimitRotationBaseActivity {

	String searchQuery;
	ContactSearchFragment searchFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_activity);

		Intent intent = getIntent();

		// Other actions leave the query and fragment null, so the search box starts empty and
		// permission results are dropped.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			searchQuery = intent.getStringExtra(SearchManager.QUERY);
			searchFragment = new ContactSearchFragment();
			getSupportFragmentManager().beginTransaction()
			        .replace(R.id.searchFragContainer, searchFragment, "searchfragment")
					.commit();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.options_menu, menu);

		android.support.v7.widget.SearchView searchView = (android.support.v7.widget.SearchView) MenuItemCompat
				.getActionView(menu.findItem(R.id.menuSearch));

		getSystemService(SEARCH_SERVICE);

		searchView.setQueryHint(getString(R.string.SEARCH_BAR_TEXT_HINT));
		searchView.setOnQueryTextListener(new SearchQueryListener(this));
	
		if (searchQuery != null && !searchQuery.equalsIgnoreCase("")) {
			// false fills the box without submitting the query again.
			searchView.setQuery(searchQuery, false);
		}

		searchView.setIconified(false);

		return true;
	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 2001:
            case 2004:
            {
                // Only the first grant result is forwarded, and only when a fragment exists that
                // implements PermissionResultListener.
                if (grantResults.length > 0 && searchFragment != null) {
                    if (searchFragment instanceof PermissionResultListener) searchFragment.onPermissionResult(requestCode, grantResults[0]);
                }
            }
        }
    }
}
