/*
 * Starts ImageMatchService through Robolectric so the router listens on PORT, sends three requests
 * to the root path over HTTP, and checks each answer. It also checks that a posted PNG body lands
 * byte for byte in a file of the service's cache folder; the service is stopped after each test,
 * freeing the port.
 */
package app.net.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A colour request to the service as the app starts it. */
@RunWith(RobolectricTestRunner.class)
public class ImageMatchServiceTest {

    private ImageMatchService service;

    @Before
    public void start() {
        // setupService runs onCreate, which loads OpenCV, registers the routes and starts
        // listening.
        service = Robolectric.setupService(ImageMatchService.class);
    }

    @After
    public void stop() {
        // onDestroy stops the server, so the next test can listen on the same port.
        service.onDestroy();
    }

    @Test
    public void requestsAreAnsweredAndAStreamedBodyReachesTheRequestFile() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff00ff00);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);

        // Each of the three requests, binary POST, GET and JSON POST, is expected to be answered
        // with an empty result in the envelope.
        assertEquals(ResponseUtils.wrap(""), request("POST", png.toByteArray(), "application/octet-stream"));
        assertEquals(ResponseUtils.wrap(""), request("GET", null, null));
        assertEquals(ResponseUtils.wrap(""), request("POST", "{}".getBytes(), "application/json"));

        File posted = null;
        // Empty files are skipped, and the last non-empty file listed is taken as the posted body.
        for (File file : service.getCacheDir().listFiles()) {
            if (file.length() > 0) {
                posted = file;
            }
        }
        assertArrayEquals(png.toByteArray(), Files.readAllBytes(posted.toPath()));
    }

    private static String request(String method, byte[] body, String contentType) throws Exception {
        // Every request goes to the root path on the local machine at the service's port.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + ImageMatchService.PORT + "/").openConnection();
        connection.setRequestMethod(method);
        // A ten-second read timeout makes a hung answer fail the test rather than block it.
        connection.setReadTimeout(10000);
        if (body != null) {
            // setDoOutput lets a body be sent; the GET request has none.
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", contentType);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
        }
        // getInputStream waits for the answer and throws on an error status, so a failed request
        // fails the test.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
