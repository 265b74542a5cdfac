package app.sync;

/**
 * Mutable boolean that a callee fills in for its caller: a match was found, the walk must stop,
 * the save succeeded, the quota is exceeded.
 */
public final class CallbackResult {
    public boolean value;
}
