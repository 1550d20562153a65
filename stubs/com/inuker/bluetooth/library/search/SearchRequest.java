/*
 * Stand-in for com.inuker.bluetooth.library.search.SearchRequest of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: the builder members the app calls.
 */
package com.inuker.bluetooth.library.search;

import java.util.ArrayList;
import java.util.List;

/** A search plan: BLE and classic scans, each {@code duration} ms, {@code times} over. */
public class SearchRequest {
    public final List<int[]> tasks;

    SearchRequest(List<int[]> tasks) {
        this.tasks = tasks;
    }

    /** The whole plan's length in ms. */
    public long totalMillis() {
        long sum = 0;
        for (int[] t : tasks) {
            sum += (long) t[0] * Math.max(1, t[1]);
        }
        return sum;
    }

    public static class Builder {
        final List<int[]> tasks = new ArrayList<>();

        public Builder searchBluetoothLeDevice(int duration, int times) {
            tasks.add(new int[]{duration, times});
            return this;
        }

        public Builder searchBluetoothClassicDevice(int duration, int times) {
            tasks.add(new int[]{duration, times});
            return this;
        }

        public SearchRequest build() {
            return new SearchRequest(tasks);
        }
    }
}
