/*
 * Stand-in for com.inuker.bluetooth.library.search.response.SearchResponse of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves.
 */
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

public interface SearchResponse {
    void onSearchStarted();

    void onDeviceFounded(SearchResult device);

    void onSearchStopped();

    void onSearchCanceled();
}
