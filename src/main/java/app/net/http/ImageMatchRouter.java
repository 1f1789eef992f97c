package app.net.http;

import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

/**
 * The HTTP server of the app: each route name is a path below "/". {@link #listen(int)} and
 * {@link #stop()} are AsyncHttpServer's.
 */
public class ImageMatchRouter extends AsyncHttpServer {

    public void addGetRoute(String name, RequestHandler handler) {
        get("/" + name, route(handler));
    }

    public void addPostRoute(String name, RequestHandler handler) {
        post("/" + name, route(handler));
    }

    private static HttpServerRequestCallback route(RequestHandler handler) {
        return (request, response) -> handler.handleRequest(new HttpRequest(request), new ResultCallback() {
            @Override
            public void onResult(String result) {
                response.send("application/json", result);
            }

            @Override
            public void onFinish() {
                response.end();
            }
        });
    }
}
