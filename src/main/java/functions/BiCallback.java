package functions;

/**
 * A function of two arguments.
 */
public interface BiCallback<A, B, R> {
    R invoke(A first, B second);
}
