package app.sync;

import java.util.ArrayList;
import java.util.HashMap;

/** The answer to "user/file": whether it came, and the account's files ({url, size, created_at}). */
public final class BindingResult {
    public boolean success;
    public ArrayList<HashMap<String, String>> items;
}
