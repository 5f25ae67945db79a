// Stands in for the com.inuker BLE library (not served by a registry here); it hands on to android.bluetooth.
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A search plan: a sequence of Bluetooth LE scan rounds, each with its own duration in ms. */
public class SearchRequest {
    private final List<Integer> leScanDurations;

    private SearchRequest(List<Integer> leScanDurations) {
        this.leScanDurations = Collections.unmodifiableList(new ArrayList<>(leScanDurations));
    }

    /** Durations (ms) of the LE scan rounds, in order. */
    public List<Integer> getLeScanDurations() {
        return leScanDurations;
    }

    public static class Builder {
        private final List<Integer> durations = new ArrayList<>();

        /** Adds {@code times} LE scan rounds of {@code duration} ms each. */
        public Builder searchBluetoothLeDevice(int duration, int times) {
            for (int i = 0; i < times; i++) {
                durations.add(Math.max(0, duration));
            }
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(durations);
        }
    }
}
