/*
 * Changeable holder pairing a label and an offset with optional start and end nodes.
 */
package app.markdown;

public final class StyleRange {

    public String label = null;

    public int offset = 0;
    public StyledNode start = null;
    public StyledNode end = null;

    public StyleRange() {

    }
}
