/*
 * Stores and serves recent search queries through the platform's recent-suggestions provider,
 * recording only the query text under its own authority.
 */
package com.galveto.yellow.model.provider;

import android.content.SearchRecentSuggestionsProvider;

public class SearchContentProvider extends SearchRecentSuggestionsProvider {

    private final static String AUTHORITY = "com.galveto.yellow.RecentSearchProvider";
    private final static int MODE = DATABASE_MODE_QUERIES;

    public SearchContentProvider() {
        setupSuggestions(AUTHORITY, MODE);
    }
}
