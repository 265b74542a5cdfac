/*
 * Immutable remote record whose id, name and content are never null: a null argument is stored as
 * an empty string.
 */
package app.sync;

public final class RemoteItem {
    public final String id;
    public final String name;
    public final String content;
    public final boolean flag;

    public RemoteItem(String id, String name, String content, boolean flag) {
        this.id = id != null ? id : "";
        this.name = name != null ? name : "";
        this.content = content != null ? content : "";
        this.flag = flag;
    }
}
