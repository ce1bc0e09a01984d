package commands;

import java.util.LinkedHashMap;

/**
 * Builds the maps that become hid commands.
 */
public final class CommandFactory {
    private CommandFactory() {
    }

    /** Pairs up keys and values in order: build("id", 0, "command", "report") is {id=0, command=report}. */
    public static LinkedHashMap<String, Object> build(Object... keysAndValues) {
        LinkedHashMap<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }
}
