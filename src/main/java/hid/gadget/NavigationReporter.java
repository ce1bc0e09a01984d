/*
 * Owns the consumer report used for navigation codes and closes it when this holder is closed.
 */
package hid.gadget;

import reports.ConsumerReport;

import java.io.Closeable;
import java.io.IOException;

public final class NavigationReporter implements Closeable {
    public final ConsumerReport reporter = new ConsumerReport();

    public void close() throws IOException {
        this.reporter.close();
    }
}
