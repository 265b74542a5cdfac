package app.export;

import java.util.HashSet;

public final class RendererRegistry {
    public static RendererRegistry instance;

    /**
     * The running exporters, held so they stay reachable while the export runs;
     * DocumentExporter.beginExport and WebViewHtmlRenderer.finish remove one when its export ends.
     */
    public final HashSet<DocumentExporter> renderers = new HashSet<>();
}
