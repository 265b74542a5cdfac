/*
 * Base class for embedded blocks. Subclasses supply a type name, a suffix and measure logic, and
 * toMarkup joins them as ![type:source suffix]; for example, AiCardEmbed with source x and prompt
 * p gives ![aic:x?p].
 */
package app.markdown;

import android.util.Size;

public abstract class Embed {

    public final String source;
    public Size size;
    public Size maxSize;
    /**
     * Shared by all embeds. Each subclass measure shown takes Math.min with this value, so while
     * it holds its initial -1 the computed width is negative.
     */
    public static int screenWidth = -1;

    public final String toMarkup () {
        return "![" + getTypeName() + ":" + getSource() + getSuffix() +
                "]";
    }
    public abstract String getTypeName();
    public abstract String getSuffix();

    public Embed(String content){
        this.source = content;
        this.size = null;
        this.maxSize = null;
    }

    public String getSource(){
        return this.source;
    }

    public abstract void measure();
}
