package runtime;

/**
 * The checks and comparisons that the translated Kotlin code calls.
 */
public final class KotlinIntrinsics {
    /**
     * Null-safe equals: two nulls are equal, a null and a value are not.
     */
    public static boolean areEqual(Object first, Object second) {
        return first == null ? second == null : first.equals(second);
    }

    public static int compare(int first, int second) {
        return Integer.compare(first, second);
    }

    /**
     * Throws NullPointerException naming the parameter when the value is null.
     */
    public static void checkNotNullParameter(Object value, String name) {
        if (value == null) {
            throw new NullPointerException("Parameter specified as non-null is null: parameter " + name);
        }
    }
}
