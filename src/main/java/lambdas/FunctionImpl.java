package lambdas;

/**
 * Base of the function classes; holds the number of arguments that the function takes.
 */
public abstract class FunctionImpl {
    public final int arity;

    public FunctionImpl(int arity) {
        this.arity = arity;
    }
}
