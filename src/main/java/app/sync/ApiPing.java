/*
 * Runnable that sends one request to the notes API host: kind 0 passes null as the second argument
 * of execute, and every other kind passes "v2".
 */
package app.sync;

public final class ApiPing implements Runnable {
    public final int kind;
    public final HttpRequest request;

    public ApiPing(HttpRequest request, int kind) {
        this.kind = kind;
        this.request = request;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0:
                request.execute("api.notes.example", null);
                return;
            default:
                request.execute("api.notes.example", "v2");
                return;
        }
    }
}
