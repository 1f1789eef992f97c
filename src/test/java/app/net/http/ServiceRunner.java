package app.net.http;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The app's start, outside surefire's patterns: the service under Robolectric, serving until standard input closes. */
@RunWith(RobolectricTestRunner.class)
public class ServiceRunner {

    @Test
    public void serve() throws Exception {
        ImageMatchService service = Robolectric.setupService(ImageMatchService.class);
        System.out.println("serving on http://127.0.0.1:" + ImageMatchService.PORT + "/");
        while (System.in.read() != -1) {
        }
        service.onDestroy();
    }
}
