package callback;

/**
 * A radar reply: {@code cmd} the command id (e.g. "0106"), {@code code} 0 for success and negative
 * when no (valid) reply came, {@code dataLength} the payload length, {@code data} the payload.
 */
public interface ResponseCallback {
    void onResponse(String cmd, int code, int dataLength, byte[] data);
}
