package app.events;

/** Sync and storage notices for the main screens and the editor. */
public final class Event {
    /** Sheet content sync started or finished. */
    public boolean syncStarted;
    public boolean syncFinished;
    /** An attachment changed; key names it. */
    public boolean refresh;
    public String key;
    /** Attachment variants of the session arrived. */
    public boolean dirty;
    public boolean storageAlmostFull;
    public boolean storageFull;
    public boolean uploadLimited;
    public boolean imageTooBig;
}
