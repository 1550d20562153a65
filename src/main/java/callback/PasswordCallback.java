package callback;

/** The result of a password check: {@code isRight} when it was accepted. */
public interface PasswordCallback {
    void onResult(boolean isRight);
}
