/*
 * Stand-in for com.inuker.bluetooth.library.connect.options.BleConnectOptions of the Bluetooth
 * library (com.inuker.bluetooth.library), which no registry serves: the builder members the app calls.
 */
package com.inuker.bluetooth.library.connect.options;

/**
 * The stand-in links at once, with nothing to retry or discover, so it keeps only
 * {@code connectTimeout}: how long a connect to an address where no radar is takes to fail.
 */
public class BleConnectOptions {
    public final int connectTimeout;

    BleConnectOptions(Builder b) {
        connectTimeout = b.connectTimeout;
    }

    public static class Builder {
        int connectTimeout = 30000;

        public Builder setConnectRetry(int retry) {
            return this;
        }

        public Builder setConnectTimeout(int ms) {
            connectTimeout = ms;
            return this;
        }

        public Builder setServiceDiscoverRetry(int retry) {
            return this;
        }

        public Builder setServiceDiscoverTimeout(int ms) {
            return this;
        }

        public BleConnectOptions build() {
            return new BleConnectOptions(this);
        }
    }
}
