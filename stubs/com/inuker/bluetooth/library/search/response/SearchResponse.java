// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.search.response;

import com.inuker.bluetooth.library.search.SearchResult;

/** Receives the progress of a search, always on the main thread. */
public interface SearchResponse {
    void onSearchStarted();

    /** Called once per device and scan round. */
    void onDeviceFounded(SearchResult device);

    /** All rounds of the request ran to their end. */
    void onSearchStopped();

    /** The search was stopped early (stopSearch, a newer search, or the scanner failing). */
    void onSearchCanceled();
}
