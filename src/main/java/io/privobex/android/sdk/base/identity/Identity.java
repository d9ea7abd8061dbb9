package io.privobex.android.sdk.base.identity;

import com.jalderio.android.httptask.auth.TokenContainer;

/**
 * The signed-in member, handed in by the app: its token goes with member requests, and it is asked
 * for a new one when the member endpoint refuses the old.
 */
public interface Identity extends TokenContainer {

    /**
     * Returns the new token; null or the same token gives up the request.
     */
    String renewToken();
}
