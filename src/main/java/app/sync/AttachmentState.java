package app.sync;

/** Whether an attachment's stored file changed, so editors showing it must redraw it. */
public final class AttachmentState {
    public boolean modified;
}
