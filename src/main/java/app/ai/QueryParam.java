package app.ai;

/** A message to put in an AI tag's query: its role and its text. */
public final class QueryParam {
    public final String role;
    public final String content;

    public QueryParam(String role, String content) {
        this.role = role != null ? role : "";
        this.content = content != null ? content : "";
    }
}
