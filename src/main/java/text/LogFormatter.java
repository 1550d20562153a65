package text;

/** A floating-log line: the prefix ([OU], [RE], [IN]) followed by the message. */
public class LogFormatter {
    public static String concat(StringBuilder builder, String prefix, String msg) {
        return builder.append(prefix).append(msg == null ? "" : msg).toString();
    }
}
