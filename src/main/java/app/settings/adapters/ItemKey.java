/*
 * Groups a payload, a numeric id and a kind code into one immutable value; note that the
 * constructor takes them in the order payload, id, kind.
 */
package app.settings.adapters;

public final class ItemKey
{
    public final Object payload;
    public final int kind;
    public final long id;

    public ItemKey(Object payload, long id, int kind)
    {
        this.kind = kind;
        this.payload = payload;
        this.id = id;
    }
}
