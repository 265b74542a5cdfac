/*
 * Posts one EventBus Event when run, choosing which flag to set from a shared CallbackResult.
 */
package app.sync;

import app.events.Event;
import org.greenrobot.eventbus.EventBus;

public final class FlagPostTask implements Runnable {

    /**
     * Any value other than 0 falls to the default branch.
     */
    public final int mode;
    /**
     * flag.value is read when run executes, not at construction, so a value set after this task is
     * built decides the event.
     */
    public final CallbackResult flag;

    public FlagPostTask(CallbackResult flag, int mode) {
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Both mode branches do the same thing: post a storageFull event if flag.value (quota
        // exceeded) is true, otherwise an imageTooBig event.
        switch (mode) {
            case 0:
                if (flag.value) {
                    // Each post builds a fresh Event with exactly one of storageFull or
                    // imageTooBig set.
                    Event event = new Event();
                    event.storageFull = true;
                    EventBus.getDefault().post(event);
                } else {
                    Event event = new Event();
                    event.imageTooBig = true;
                    EventBus.getDefault().post(event);
                }
                break;
            default:
                if (flag.value) {
                    Event event = new Event();
                    event.storageFull = true;
                    EventBus.getDefault().post(event);
                } else {
                    Event event = new Event();
                    event.imageTooBig = true;
                    EventBus.getDefault().post(event);
                }
                break;
        }
    }
}
