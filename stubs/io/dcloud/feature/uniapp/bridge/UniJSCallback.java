package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app runtime's callback into JavaScript (the host is not served).
 */
public interface UniJSCallback {
    void invoke(Object data);
}
