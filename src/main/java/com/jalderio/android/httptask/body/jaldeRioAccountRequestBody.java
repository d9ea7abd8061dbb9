/*
 * Holds a session, the user id as a decimal string and a checksum of both from genGenericChecksum,
 * all set once when the constructor runs.
 */
package com.jalderio.android.httptask.body;

import com.jalderio.android.httptask.jaldeRioHttpUtils;

import proguard.annotation.KeepClassMembers;

@KeepClassMembers
public class jaldeRioAccountRequestBody {
    private final String session;
    private final String user_id;
    private final String checksum;

    public jaldeRioAccountRequestBody(String session, int user_id) {
        this.session = session;
        this.user_id = Integer.toString(user_id);
        this.checksum = jaldeRioHttpUtils.genGenericChecksum(session, user_id);
    }
}
