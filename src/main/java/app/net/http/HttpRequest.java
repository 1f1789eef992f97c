package app.net.http;

import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.http.Multimap;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;

/** One request to a route. */
public class HttpRequest {

    private final AsyncHttpServerRequest request;
    private final RequestEmitter emitter;

    public HttpRequest(AsyncHttpServerRequest request) {
        this.request = request;
        this.emitter = new RequestEmitter(request);
    }

    /** The query's parameters. */
    public Multimap getParams() {
        return request.getQuery();
    }

    public RequestEmitter getServer() {
        return emitter;
    }

    /** Called when the request ends, with the error if any: at once when its body was read ahead, as it has ended then. */
    public void setErrorListener(CompletedCallback listener) {
        if (request.getBody().readFullyOnRequest()) {
            listener.onCompleted(null);
        } else {
            request.setEndCallback(listener);
        }
    }
}
