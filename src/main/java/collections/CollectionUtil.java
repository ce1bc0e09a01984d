package collections;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collections;
import java.util.Set;

public final class CollectionUtil {
    public static String stackTraceToString(Throwable thrown) {
        StringWriter writer = new StringWriter();
        thrown.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * A read-only set of the one element.
     */
    public static <T> Set<T> setOf(T element) {
        return Collections.singleton(element);
    }

    /**
     * The capacity of a hash map that holds the expected number of entries without a rehash.
     */
    public static int mapCapacity(int expectedSize) {
        if (expectedSize < 3) {
            return expectedSize + 1;
        }
        return expectedSize < (1 << 30) ? (int) (expectedSize / 0.75F + 1.0F) : Integer.MAX_VALUE;
    }
}
