package hid.gadget;

import reports.MouseReport;

import java.io.Closeable;
import java.io.IOException;

public final class MouseTracker implements Closeable {
    // scaled position of the last processed sample
    public float lastX;
    public float lastY;
    /**
     * Id of the tracked pointer; a different id on move rebases lastX/lastY without sending.
     */
    public int pointerId;
    // unscaled position where the touch started
    public float downX;
    public float downY;
    // fractional movement carried over to the next report
    public float residualX;
    public float residualY;
    public final MouseReport report = new MouseReport();
    /**
     * Set on touch down; cleared on movement, cancel, a second finger or release.
     */
    public boolean tapCandidate;
    /**
     * Starts at construction, so moves in the first 10 ms are held back.
     */
    public long lastReportTime = System.currentTimeMillis();

    public void close() throws IOException {
        this.report.close();
    }
}
