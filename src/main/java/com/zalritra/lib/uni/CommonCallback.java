/*
 * Two-argument callback reporting a success flag and a message text.
 */
package com.zalritra.lib.uni;

public interface CommonCallback {
    void back(boolean ok,String msg);
}
