package com.jalderio.android.httptask.error;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;

/**
 * A failed HTTP task, told apart by its id.
 */
public class HttpTaskError extends Exception {
    public static final int ERROR_UNKNOWN = 0;
    public static final int ERROR_CANCELED = 1;
    public static final int ERROR_TIMEOUT = 2;
    public static final int ERROR_NO_CONNECTION = 3;
    /**
     * The server answered with a non-success status.
     */
    public static final int ERROR_SERVER = 4;

    private final int id;

    public HttpTaskError(int id) {
        // The id goes into the message, so a log line tells errors apart without getId.
        super("HTTP task error " + id);
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A call canceled by the app counts as canceled whatever the exception it ended with.
     */
    public static int getThrowableMappingId(Call<?> call, Throwable t) {
        if (call.isCanceled()) {
            return ERROR_CANCELED;
        }
        // A connect timeout also throws SocketTimeoutException, so it lands here too, not under no
        // connection.
        if (t instanceof SocketTimeoutException) {
            return ERROR_TIMEOUT;
        }
        if (t instanceof ConnectException || t instanceof UnknownHostException) {
            return ERROR_NO_CONNECTION;
        }
        // Any other failure, including other IOExceptions, maps to unknown.
        return ERROR_UNKNOWN;
    }

    /**
     * Converts the error body with the Retrofit's own converter; null when there is no body or it
     * does not convert.
     */
    public static <T> T parseError(Retrofit retrofit, Response<?> response, Class<T> type) {
        ResponseBody errorBody = response.errorBody();
        if (errorBody == null) {
            return null;
        }
        try {
            // With an empty annotation array the converter is chosen by the type alone.
            return retrofit.<T>responseBodyConverter(type, new Annotation[0]).convert(errorBody);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }
}
