package io.privobex.android.sdk.base.credential;

/**
 * Why the app service did not validate the app.
 */
public class CredentialFailException extends Exception {

    /**
     * Package-private, so outside this package only the subclasses below can be created.
     */
    CredentialFailException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The app service refused the application id, the signature or the key (a 4xx answer).
     */
    public static class WrongInformationException extends CredentialFailException {
        public WrongInformationException() {
            super("The application id, signature or key was refused", null);
        }
    }

    /**
     * The app service answered with an error status that is not a refusal, for example 503.
     * getCode gives that status.
     */
    public static class ServerException extends CredentialFailException {
        private final int code;

        public ServerException(int code) {
            super("The app service answered " + code, null);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    /**
     * No answer came from the app service.
     */
    public static class NetworkException extends CredentialFailException {
        public NetworkException(Throwable cause) {
            super("The app service could not be reached", cause);
        }
    }
}
