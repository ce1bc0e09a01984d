/*
 * Immutable holder for two values whose equality and hash come from both components, with null
 * allowed in either. toString prints both in parentheses, so a pair of 1 and null prints "(1,
 * null)".
 */
package util.types;

import java.io.Serializable;

public final class Pair<A, B> implements Serializable {
    public final A first;
    public final B second;

    public Pair(final A first, final B second) {
        this.first = first;
        this.second = second;
    }

    public final String toString() {
        return "(" + this.first + ", " + this.second + ')';
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof Pair)) {
            return false;
        }

        final Pair other = (Pair) obj;

        if (!runtime.KotlinIntrinsics.areEqual(this.first, other.first)) {
            return false;
        } else if (!runtime.KotlinIntrinsics.areEqual(this.second, other.second)) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        // The hash is h(first)*31 + h(second), with null counting as 0, so a pair of two nulls
        // hashes to 0.
        return (this.first == null ? 0 : this.first.hashCode()) * 31 + (this.second == null ? 0 : this.second.hashCode());
    }
}
