/*
 * Represents a failed outcome as a Result.Failure that wraps a Throwable; exceptionOrNull treats
 * any other object as a success. That method returns the wrapped exception for a Failure and null
 * for everything else, including null input.
 */
package util.types;

import java.io.Serializable;

public final class Result<T> implements Serializable {
    public static final Throwable exceptionOrNull(Object result) {
        return result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
    }

    public static final class Failure implements Serializable {
        public final Throwable exception;

        public Failure(Throwable exception) {
            this.exception = exception;
        }

        public boolean equals(Object other) {
            return other instanceof Result.Failure && runtime.KotlinIntrinsics.areEqual(exception, ((Result.Failure) other).exception);
        }

        public int hashCode() {
            return exception.hashCode();
        }

        public String toString() {
            return "Failure(" + exception + ')';
        }
    }
}
