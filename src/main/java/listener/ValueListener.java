package listener;

/** Told the new value of a value row each time it changes. */
public interface ValueListener {
    void onValueChanged(String value);
}
