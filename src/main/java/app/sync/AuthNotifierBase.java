/*
 * Notifies a weakly held listener of auth start and end by posting a LoginViewTask to the "main"
 * executor, kind 0 for start and 1 for end.
 */
package app.sync;

import java.lang.ref.WeakReference;

public abstract class AuthNotifierBase
{
    /**
     * Held weakly, so once its referent is collected both notify methods return without posting
     * anything.
     */
    public WeakReference weakListener;

    public final void notifyAuthStart(boolean isWeChat)
    {
        Object listener = weakListener;
        if (listener == null || ((WeakReference)listener).get() == null) {
            return;
        }
        ExecutorUtil.execute("main", new LoginViewTask(this, isWeChat, 0));
    }

    /**
     * Same guard as notifyAuthStart. Only the kind handed to LoginViewTask differs.
     */
    public final void notifyAuthEnd(boolean isWeChat)
    {
        Object listener = weakListener;
        if (listener == null || ((WeakReference)listener).get() == null) {
            return;
        }
        ExecutorUtil.execute("main", new LoginViewTask(this, isWeChat, 1));
    }
}
