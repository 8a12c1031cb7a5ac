package app.callerid;

/** Told when CallLogHelper has read the ended call's duration from the call log. */
public interface CallEndCallback {
    void onFinished();
}
