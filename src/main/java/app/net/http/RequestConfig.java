package app.net.http;

public class RequestConfig {

    private final boolean streamed;

    public RequestConfig(boolean streamed) {
        this.streamed = streamed;
    }

    /** Whether the body is streamed to a data listener, not read ahead. */
    public boolean shouldEmit() {
        return streamed;
    }
}
