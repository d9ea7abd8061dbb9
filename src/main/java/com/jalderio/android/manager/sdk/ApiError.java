package com.jalderio.android.manager.sdk;

import com.jalderio.android.httptask.error.HttpTaskError;

/**
 * The validation service's error body, such as {"error":"invalid_client","error_description":"..."}.
 */
public class ApiError extends HttpTaskError {
    public String error;
    public String error_description;

    public ApiError() {
        // The id is always ERROR_SERVER; the fields come from the JSON error body.
        super(ERROR_SERVER);
    }
}
