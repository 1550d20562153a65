/*
 * Stand-in for com.inuker.bluetooth.library.utils.StringUtils of the Bluetooth library
 * (com.inuker.bluetooth.library), which no registry serves: only the member the app calls.
 */
package com.inuker.bluetooth.library.utils;

public class StringUtils {

    /** True for null, "" and text of only whitespace. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
