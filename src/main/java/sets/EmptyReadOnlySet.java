/*
 * Exposes Collections.emptySet() as one shared, immutable Set of Object through a static field.
 */
package sets;

import java.util.Collections;
import java.util.Set;

public final class EmptyReadOnlySet {
    public static final Set<Object> instance = Collections.emptySet();
}
