package app.export;

import java.util.HashSet;

public final class RendererRegistry {
    public static RendererRegistry instance;

    /**
     * WebViewHtmlRenderer.finish removes a renderer from this set when its export ends.
     */
    public final HashSet<WebViewHtmlRenderer> renderers = new HashSet<>();
}
