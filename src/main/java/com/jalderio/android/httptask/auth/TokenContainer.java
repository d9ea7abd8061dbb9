/*
 * Source of the current token, which HttpDefaultAuth reads again for each request.
 */
package com.jalderio.android.httptask.auth;

public interface TokenContainer {
    String getToken();
}
