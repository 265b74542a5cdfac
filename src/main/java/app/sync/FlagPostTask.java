package app.sync;

import app.common.CallbackResult;
import app.events.Event;

public final class FlagPostTask implements Runnable {

    public final int mode;
    public final CallbackResult flag;

    public FlagPostTask(CallbackResult flag, int mode) {
        this.mode = mode;
        this.flag = flag;
    }

    @Override
    public final void run() {
        // Both mode branches do the same thing: post a pending event if flag.value is true,
        // otherwise an idle event.
        switch (mode) {
            case 0:
                if (flag.value) {
                    Event event = new Event();
                    event.pending = true;
                    m5.d.b().f(event);
                } else {
                    Event event = new Event();
                    event.idle = true;
                    m5.d.b().f(event);
                }
                break;
            default:
                if (flag.value) {
                    Event event = new Event();
                    event.pending = true;
                    m5.d.b().f(event);
                } else {
                    Event event = new Event();
                    event.idle = true;
                    m5.d.b().f(event);
                }
                break;
        }
    }
}
