package text;

/** A StringBuilder that starts with the given text. */
public class StringBuilderFactory {
    public static StringBuilder create(String start) {
        return new StringBuilder(start == null ? "" : start);
    }
}
