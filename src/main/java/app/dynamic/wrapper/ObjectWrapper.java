package app.dynamic.wrapper;

import binder.BinderStub;

/**
 * Binder-transferable wrapper around an arbitrary {@link Object}.
 */
public final class ObjectWrapper extends BinderStub {

    /** The wrapped object. */
    public final Object wrapped;

    /**
     * Constructs a wrapper around the given object.
     *
     * @param obj the object to wrap
     */
    public ObjectWrapper(Object obj) {
        // The descriptor names the binder interface, and both sides must use the same string.
        super("com.google.android.gms.dynamic.IObjectWrapper", 1);
        this.wrapped = obj;
    }
}
