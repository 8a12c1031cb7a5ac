/*
 * A single shared instance that passes manual-search outcomes to ManualSearchHelper: success posts
 * the status SUCCESS, and an error posts its text as the status.
 */
package com.calldorado.manual_search;

import android.content.Context;

/** The outcome of a manual search, handed on to the manual-search log. */
public class ManualSearchManager {

    private static ManualSearchManager instance;

    private final Context context;

    private ManualSearchManager(Context context) {
        // Later getInstance calls ignore their context, so only the first caller's application
        // context is kept.
        this.context = context.getApplicationContext();
    }

    public static synchronized ManualSearchManager getInstance(Context context) {
        if (instance == null) instance = new ManualSearchManager(context);
        return instance;
    }

    public void onSearchSuccess() {
        ManualSearchHelper.getInstance(context).postStatus("SUCCESS");
    }

    public void onSearchError(String error) {
        ManualSearchHelper.getInstance(context).postStatus(error);
    }
}
