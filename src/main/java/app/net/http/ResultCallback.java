package app.net.http;

/** Answers one request. */
public interface ResultCallback {

    void onResult(String result);

    void onFinish();
}
