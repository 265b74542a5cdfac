package app.ai;

/** One message of an AI chat: its role ("user" or "assistant") and its text. */
public final class ChatMessage {
    public final String role;
    public String content;

    public ChatMessage(String role, String content) {
        this.role = role != null ? role : "";
        this.content = content != null ? content : "";
    }
}
