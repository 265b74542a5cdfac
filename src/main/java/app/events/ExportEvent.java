package app.events;

/**
 * Account state change, posted on the bus after UserAccount or the server changed the signed-in
 * account. Senders set one flag; subscribers refresh what depends on it.
 */
public final class ExportEvent {
    /** The session ended: the token was refused or is missing. */
    public boolean loggedOut;
    /** The account was deleted on the server; local data is wiped. */
    public boolean deleted;
    /** Subscription or trial state changed. */
    public boolean subscriptionChanged;
    /** The folder lock password was set or changed. */
    public boolean lockPasswordSet;
    /** Name, email or sign-in data of the account changed. */
    public boolean accountChanged;
    /** Server-side account settings (the bind-email prompt) changed. */
    public boolean settingsChanged;
    /** The account must be bound to a phone or email before going on. */
    public boolean bindRequired;
    /** The shared and received items of the account were reloaded. */
    public boolean redraw;
}
