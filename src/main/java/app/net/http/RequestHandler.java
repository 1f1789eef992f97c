/*
 * Receives one routed request together with the callback that sends its answer.
 */
package app.net.http;

public interface RequestHandler {

    void handleRequest(HttpRequest request, ResultCallback callback);
}
