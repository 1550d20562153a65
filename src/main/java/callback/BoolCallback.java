package callback;

/** A yes/no result. */
public interface BoolCallback {
    void onResult(boolean result);
}
