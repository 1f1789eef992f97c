package app.net.http;

import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.UnknownRequestBody;

import java.util.function.Consumer;

/** Hands on the body of one request as it arrives. */
public class RequestEmitter {

    private final AsyncHttpServerRequest request;

    public RequestEmitter(AsyncHttpServerRequest request) {
        this.request = request;
    }

    public void onRequest(Consumer<RequestConfig> listener) {
        listener.accept(new RequestConfig(request.getBody() instanceof UnknownRequestBody));
    }

    /** The chunks of a streamed body. */
    public void setDataListener(DataCallback listener) {
        ((UnknownRequestBody) request.getBody()).getEmitter().setDataCallback(listener);
    }
}
