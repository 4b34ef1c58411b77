package ctrip.android.http;

/**
 * Stand-in for the host's HTTP failure: a call that got no response.
 */
public class CtripHttpFailure {
}
