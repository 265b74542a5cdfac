package app.events;

import java.util.ArrayList;

/** AI reply or AI block change for the editor block named by key. */
public final class AiEvent {
    public String key;
    /** A reply arrived: text and categories hold it. */
    public boolean success;
    public String text;
    public ArrayList categories;
    public boolean finished;
    /** The AI block was removed. */
    public boolean removed;
}
