/*
 * Keeps the list screen in step with the search action view. Expanding opens the field, restores
 * the active search key when the field is empty, and hides a menu item and the content container
 * and puts the title on one line cut at the start. Collapsing undoes those layout changes; if a
 * search was active, it also clears it and reloads the current path.
 */
package com.veltazo.comicscreen;

import android.text.TextUtils;
import android.view.MenuItem;
import android.widget.SearchView;

class SearchViewExpandListener implements MenuItem.OnActionExpandListener {
    final ListActivity activity;
    final SearchView searchView;
    final SearchView.OnQueryTextListener queryListener;
    final MenuItem menuItem;

    SearchViewExpandListener(ListActivity activity, SearchView searchView, SearchView.OnQueryTextListener queryListener, MenuItem menuItem) {
        this.activity = activity;
        this.searchView = searchView;
        this.queryListener = queryListener;
        this.menuItem = menuItem;
    }

    @Override
    public boolean onMenuItemActionExpand(MenuItem item) {
        // Opens the search field when expansion leaves it iconified.
        if (this.searchView.isIconified()) {
            this.searchView.setIconified(false);
        }
        String query = this.searchView.getQuery().toString();
        // Put the active search text back into an empty search field
        if (!(this.activity.searchState == null || !query.isEmpty())) {
            // Posting runs RestoreQueryRunnable later from the view's message queue, after this
            // callback returns.
            this.searchView.post(new RestoreQueryRunnable(this));
        }
        this.menuItem.setVisible(false);
        this.activity.contentContainer.setVisibility(8);
        this.activity.titleView.setSingleLine(true);
        this.activity.titleView.setEllipsize(TextUtils.TruncateAt.START);
        return true;
    }

    @Override
    public boolean onMenuItemActionCollapse(MenuItem item) {
        this.menuItem.setVisible(true);
        this.activity.contentContainer.setVisibility(0);
        this.activity.titleView.setSingleLine(false);
        this.activity.titleView.setEllipsize(null);
        // Only an active search causes the reset; searchState is set to null before openByType
        // reloads currentPath, and the query text is cleared last.
        if (this.activity.searchState != null) {
            this.activity.clearHistory();
            this.activity.resetSearchView();
            this.activity.searchState = null;
            ListActivity listActivity = this.activity;
            listActivity.openByType(listActivity.columnCount, listActivity.currentPath, true, false, false, null);
            this.searchView.setQuery("", false);
        }
        return true;
    }
}
