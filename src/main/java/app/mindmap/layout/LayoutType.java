package app.mindmap.layout;

/**
 * Maps the style the user picked (wm_MindMapView.layoutMode, 0 to 4) to the layout mode
 * OutlineLayout.buildRootNode builds: 1 logic chart to the right, 2 balanced mind map, 3 tidy
 * tree, 4 organisation chart with outlines, 5 top-down tree.
 */
public final class LayoutType {
    public static final int COUNT = 5;

    public static int fromMode(int mode) {
        if (mode < 0 || mode >= COUNT) {
            return 1;
        }
        return mode + 1;
    }
}
