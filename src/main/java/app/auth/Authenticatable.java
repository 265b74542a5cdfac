package app.auth;

/**
 * Something that starts a sign-in when asked.
 */
public interface Authenticatable {
    void authenticate();
}
