package ctrip.android.http;

/**
 * Stand-in for the host's HTTP failure: the exception that ended the call.
 */
public class CtripHttpFailure {
    private final Exception exception;

    public CtripHttpFailure(Exception exception) {
        this.exception = exception;
    }

    public Exception getException() {
        return exception;
    }
}
