/*
 * Puts the activity's current search key back into the search view, removing the query listener
 * while it does so and attaching it again afterwards.
 */
package com.veltazo.comicscreen;

class RestoreQueryRunnable implements Runnable {
    final SearchViewExpandListener listener;

    RestoreQueryRunnable(SearchViewExpandListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        // With the listener removed, the submitting setQuery call does not run the activity's
        // query handling again.
        this.listener.searchView.setOnQueryTextListener(null);
        this.listener.searchView.setQuery(this.listener.activity.searchState.getKey(), true);
        this.listener.searchView.clearFocus();
        this.listener.searchView.setOnQueryTextListener(this.listener.queryListener);
    }
}
