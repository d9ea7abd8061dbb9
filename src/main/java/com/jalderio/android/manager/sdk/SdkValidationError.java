package com.jalderio.android.manager.sdk;

import com.jalderio.android.httptask.error.HttpTaskError;

/**
 * Code 1: the request failed, code 2: the certificate did not match, code 3: the server said no.
 * The cause, when there is one, is the HttpTaskError behind it.
 */
public class SdkValidationError extends Exception {
    private final int code;

    public SdkValidationError(int code) {
        // Empty message and no cause.
        this(code, "", null);
    }

    /**
     * The cause is typed as HttpTaskError, so callers can cast getCause() to it.
     */
    public SdkValidationError(int code, String message, HttpTaskError error) {
        super(message, error);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
