/*
 * Checks that runLoop throws IllegalArgumentException on a queued TextEvent of 256 characters and
 * on one holding a non-ASCII letter, using a fresh HidEventProcessor for each case.
 */
package hid.gadget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertThrows;

@RunWith(RobolectricTestRunner.class)
public class HidEventProcessorTest {
    @Test
    public void textThatCannotBeTypedEndsTheLoopBeforeAnythingIsSent() {
        // With no session attached, a send would fail with a NullPointerException instead.
        for (String text : new String[]{"x".repeat(256), "ok é"}) {
            HidEventProcessor processor = new HidEventProcessor();
            processor.submit(new HidEventProcessor.TextEvent(text));
            assertThrows(IllegalArgumentException.class, processor::runLoop);
        }
    }
}
