/*
 * Android service that loads OpenCV, builds the router, lets ColorFindHandler add its routes and
 * listens on PORT; when the service is destroyed, the server stops.
 */
package app.net.http;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The app's start: serves the colour routes on {@link #PORT}. */
public class ImageMatchService extends Service {

    public static final int PORT = 8089;

    private ImageMatchRouter router;

    @Override
    public void onCreate() {
        super.onCreate();
        // OpenCV's native code is loaded before any route can run image code.
        nu.pattern.OpenCV.loadLocally();
        router = new ImageMatchRouter();
        ColorFindHandler.registerHandler(router, this);
        router.listen(PORT);
    }

    @Override
    public void onDestroy() {
        router.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound; its work is reached through the HTTP
        // port.
        return null;
    }
}
