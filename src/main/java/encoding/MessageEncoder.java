package encoding;

import java.util.Map;

import org.json.JSONObject;

/**
 * Turns a command map into its JSON text.
 */
public final class MessageEncoder {
    /** Keys keep the map's order; arrays such as int[] become JSON arrays. */
    public String encode(Map<String, ?> command) {
        return new JSONObject(command).toString();
    }
}
