/*
 * Callback that receives a span's bold, italic, by_user and comment flags together with a color
 * string.
 */
package app.export;

public interface StyleListener {

    public void apply (boolean is_bold, boolean is_italic, boolean by_user, boolean is_comment, String string_color);
}
