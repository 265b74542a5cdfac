/*
 * A pair with a fixed key and a changeable value; the constructor takes the value before the key.
 */
package app.markdown;

public final class KeyValue {
    public final String key;
    public String value;

    public KeyValue(String value, String key){
        this.key = key;
        this.value = value;
    }
}
