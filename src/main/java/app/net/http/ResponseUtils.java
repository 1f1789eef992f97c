/*
 * Wraps a result string in a JSON object under the key "result"; wrap("") gives {"result":""}.
 */
package app.net.http;

import java.util.Collections;

import org.json.JSONObject;

public class ResponseUtils {

    /** The answer's envelope: {"result": result}. */
    public static String wrap(String result) {
        return new JSONObject(Collections.singletonMap("result", result)).toString();
    }
}
