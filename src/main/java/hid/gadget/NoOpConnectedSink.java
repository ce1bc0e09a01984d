package hid.gadget;

import functions.BiCallback;
import lambdas.FunctionImpl;
import runtime.KotlinIntrinsics;
import util.types.Unit;

/**
 * Default connected callback. It does nothing and returns Unit, but a non-String first or non-Number
 * second argument still throws.
 */
public final class NoOpConnectedSink extends FunctionImpl implements BiCallback {
    public static final NoOpConnectedSink INSTANCE = new NoOpConnectedSink();

    public NoOpConnectedSink() {
        super(2);
    }

    @Override
    public Object invoke(Object first, Object second) {
        String text = (String) first;
        ((Number) second).intValue();
        KotlinIntrinsics.checkNotNullParameter(text, "$noName_0");
        return Unit.INSTANCE;
    }
}
