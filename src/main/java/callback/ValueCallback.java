package callback;

/** A result with values, e.g. an area's two x edges. */
public interface ValueCallback {
    void onValue(boolean success, Object... values);
}
