package com.elrato.messenger.spyGlass.spans;

import android.support.annotation.NonNull;

import com.elrato.messenger.spyGlass.tokenization.QueryToken;

import java.util.List;

/**
 * Receives the query typed for a mention.
 */
public interface QueryTokenReceiver {

    /**
     * Returns the names of the buckets the query's suggestions are delivered under.
     */
    List<String> onQueryReceived(@NonNull QueryToken queryToken);

}
