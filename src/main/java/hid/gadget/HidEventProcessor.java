/*
 * Turns queued input events (typed text, key presses, touch motion, navigation codes and
 * connection requests) into HID reports sent over one shared ShellSession. Any thread may call
 * submit; a single thread running runLoop takes events in arrival order and handles each one
 * completely before the next. A ConnectEvent opens the ADB shell stream, registers the keyboard,
 * mouse and consumer devices, and gives each report object the session that later reports are sent
 * through. Touch state kept between events lives in the MouseTracker fields. runLoop has no normal
 * exit and stops only when an exception is thrown.
 */
package hid.gadget;

import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import adb.AdbChannel;
import adb.AdbConnection;
import adb.AdbMessage;
import adb.ShellSession;

import com.google.common.base.Preconditions;

import commands.CommandFactory;

import functions.BiCallback;

import reports.ConsumerReport;
import reports.KeyboardReport;
import reports.MouseReport;

import collections.CollectionUtil;
import util.types.Unit;

import java.io.Closeable;
import java.io.IOException;
import java.security.KeyPair;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;

public final class HidEventProcessor implements Closeable {
    public final ArrayBlockingQueue<HidEventProcessor.HidEvent> eventQueue = new ArrayBlockingQueue<>(512);
    public final InputValidator keyboard = new InputValidator();
    public final MouseTracker mouse = new MouseTracker();
    public final NavigationReporter navigation = new NavigationReporter();
    public final ShellSession session = new ShellSession();
    public final AdbConnection adbClient = new AdbConnection();
    /**
     * Called with host and port just before each connection attempt. The field is volatile, so
     * another thread may replace the callback while runLoop is running.
     */
    public volatile BiCallback<? super String, ? super Integer, Unit> statusCallback;
    /**
     * Called only after the stream is open and all three devices are registered.
     */
    public volatile BiCallback<? super String, ? super Integer, Unit> connectedCallback;

    /**
     * Blocks in take while the queue is empty. Any exception from validation, the connection or an
     * interrupt ends the loop, and the caller has to start it again.
     */
    public final void runLoop() throws IOException, InterruptedException {
        while (true) {
            HidEvent event = eventQueue.take();

            if (event instanceof HidEventProcessor.TextEvent) {
                String text = ((HidEventProcessor.TextEvent) event).text;
                Log.d("KEY", "[text]");
                // Text over 255 characters or outside supportedTextPattern throws, which ends the loop.
                if (text.length() > 255) {
                    throw new IllegalArgumentException("Text too long");
                }
                if (!InputValidator.supportedTextPattern.matches(text)) {
                    throw new IllegalArgumentException("Text contains illegal characters");
                }

                // Characters are typed as HID keyboard usages; 225 is the shift modifier.
                KeyboardReport keys = this.keyboard.report;
                // Each character becomes one key press, with shift added for capitals and shifted
                // symbols. For example, 'c' gives 'c'-'a'+4 = 6, 'C' gives shift plus 6, and '7'
                // gives '7'-'1'+30 = 36, while '0' is handled separately as 39. Newline and tab
                // send the same usage as space, and a character that matches no branch sends
                // nothing.
                for (int index = 0; index < text.length(); index++) {
                    char ch = text.charAt(index);
                    if (ch == '0') {
                        keys.press(39);
                    } else if (ch >= '1' && ch <= '9') {
                        keys.press(ch - '1' + 30);
                    } else if (ch >= 'A' && ch <= 'Z') {
                        keys.pressWithModifier(225, ch - 'A' + 4);
                    } else if (ch >= 'a' && ch <= 'z') {
                        keys.press(ch - 'a' + 4);
                    } else if (ch == ',') {
                        keys.press(54);
                    } else if (ch == '<') {
                        keys.pressWithModifier(225, 54);
                    } else if (ch == '.') {
                        keys.press(55);
                    } else if (ch == '>') {
                        keys.pressWithModifier(225, 55);
                    } else if (ch == ' ' || ch == '\n' || ch == '\t') {
                        keys.press(44);
                    } else if (ch == '`') {
                        keys.press(53);
                    } else if (ch == '~') {
                        keys.pressWithModifier(225, 53);
                    } else if (ch == '-') {
                        keys.press(45);
                    } else if (ch == '_') {
                        keys.pressWithModifier(225, 45);
                    } else if (ch == '=') {
                        keys.press(46);
                    } else if (ch == '+') {
                        keys.pressWithModifier(225, 46);
                    } else if (ch == '[') {
                        keys.press(47);
                    } else if (ch == '{') {
                        keys.pressWithModifier(225, 47);
                    } else if (ch == ']') {
                        keys.press(48);
                    } else if (ch == '}') {
                        keys.pressWithModifier(225, 48);
                    } else if (ch == '\\') {
                        keys.press(49);
                    } else if (ch == '|') {
                        keys.pressWithModifier(225, 49);
                    } else if (ch == ';') {
                        keys.press(51);
                    } else if (ch == ':') {
                        keys.pressWithModifier(225, 51);
                    } else if (ch == '\'') {
                        keys.press(52);
                    } else if (ch == '"') {
                        keys.pressWithModifier(225, 52);
                    } else if (ch == '/') {
                        keys.press(56);
                    } else if (ch == '?') {
                        keys.pressWithModifier(225, 56);
                    } else if (ch == '!') {
                        keys.pressWithModifier(225, 30);
                    } else if (ch == '@') {
                        keys.pressWithModifier(225, 31);
                    } else if (ch == '#') {
                        keys.pressWithModifier(225, 32);
                    } else if (ch == '$') {
                        keys.pressWithModifier(225, 33);
                    } else if (ch == '%') {
                        keys.pressWithModifier(225, 34);
                    } else if (ch == '^') {
                        keys.pressWithModifier(225, 35);
                    } else if (ch == '&') {
                        keys.pressWithModifier(225, 36);
                    } else if (ch == '*') {
                        keys.pressWithModifier(225, 37);
                    } else if (ch == '(') {
                        keys.pressWithModifier(225, 38);
                    } else if (ch == ')') {
                        keys.pressWithModifier(225, 39);
                    }
                }
            } else if (event instanceof HidEventProcessor.KeyPressEvent) {
                KeyEvent keyEvent = ((HidEventProcessor.KeyPressEvent) event).event;
                int keyCode = keyEvent.getKeyCode();
                Log.d("KEY", keyCode + " " + keyEvent);
                // Shift held on the Android event becomes the HID shift modifier. The three codes
                // sent with plain press (62, 66, 67) ignore it.
                int modifier = keyEvent.isShiftPressed() ? 225 : 0;

                // Android key codes mapped to HID keyboard usages
                KeyboardReport keys = this.keyboard.report;
                // The ranges rely on the Android key codes being contiguous: keyCode 10 gives
                // 10-8+30 = 32, and keyCode 31 gives 31-29+4 = 6. A code that matches no branch
                // sends nothing but is still logged.
                if (keyCode == 7) {
                    keys.pressWithModifier(modifier, 39);
                } else if (keyCode >= 8 && keyCode <= 16) {
                    keys.pressWithModifier(modifier, keyCode - 8 + 30);
                } else if (keyCode == 19) {
                    keys.pressWithModifier(modifier, 82);
                } else if (keyCode == 20) {
                    keys.pressWithModifier(modifier, 81);
                } else if (keyCode == 21) {
                    keys.pressWithModifier(modifier, 80);
                } else if (keyCode == 22) {
                    keys.pressWithModifier(modifier, 79);
                } else if (keyCode >= 29 && keyCode <= 54) {
                    keys.pressWithModifier(modifier, keyCode - 29 + 4);
                } else if (keyCode == 55) {
                    keys.pressWithModifier(modifier, 54);
                } else if (keyCode == 56) {
                    keys.pressWithModifier(modifier, 55);
                } else if (keyCode == 62) {
                    keys.press(44);
                } else if (keyCode == 66) {
                    keys.press(40);
                } else if (keyCode == 67) {
                    keys.press(42);
                } else if (keyCode == 68) {
                    keys.pressWithModifier(modifier, 53);
                } else if (keyCode == 69) {
                    keys.pressWithModifier(modifier, 45);
                } else if (keyCode == 70) {
                    keys.pressWithModifier(modifier, 46);
                } else if (keyCode == 71) {
                    keys.pressWithModifier(modifier, 47);
                } else if (keyCode == 72) {
                    keys.pressWithModifier(modifier, 48);
                } else if (keyCode == 73) {
                    keys.pressWithModifier(modifier, 49);
                } else if (keyCode == 74) {
                    keys.pressWithModifier(modifier, 51);
                } else if (keyCode == 75) {
                    keys.pressWithModifier(modifier, 52);
                } else if (keyCode == 76) {
                    keys.pressWithModifier(modifier, 56);
                }
            } else if (event instanceof HidEventProcessor.PointerEvent) {
                MotionEvent motion = ((HidEventProcessor.PointerEvent) event).event;
                int sensitivity = ((HidEventProcessor.PointerEvent) event).sensitivity;
                MouseReport report = mouse.report;
                Log.d("MSE", motion.toString());
                // Sensitivity 50 keeps the raw scale; every 40 steps doubles or halves it.
                float scale = (float) Math.pow(2.0, (sensitivity - 50) / 40.0);
                float targetX = motion.getX() * scale;
                float targetY = motion.getY() * scale;
                // Only the first pointer's coordinates drive movement. When this id changes, the
                // position is taken as a new baseline.
                int pointerId = motion.getPointerId(0);
                long now = System.currentTimeMillis();
                switch (motion.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // The scaled position is the baseline for movement deltas. The unscaled
                    // position is kept for the tap test, so the 8-unit allowance does not depend
                    // on sensitivity.
                    mouse.lastX = targetX;
                    mouse.lastY = targetY;
                    mouse.downX = motion.getX();
                    mouse.downY = motion.getY();
                    mouse.tapCandidate = true;
                    break;
                case MotionEvent.ACTION_UP:
                    // A short touch without movement is sent as a left click.
                    if (mouse.tapCandidate && Math.abs(mouse.downX - (int) motion.getX()) < 8.0F && Math.abs(mouse.downY - (int) motion.getY()) < 8.0F) {
                        // A click is a pressed report followed by a released report, both with
                        // zero movement and the current right-button state.
                        report.leftPressed = true;
                        report.session.send(report.format.format(true, report.rightPressed, 0, 0, 0));
                        report.leftPressed = false;
                        report.session.send(report.format.format(false, report.rightPressed, 0, 0, 0));
                    }

                    mouse.tapCandidate = false;
                    report.trackReset();
                    // Residuals are zeroed so that leftover fractions from one touch do not shift
                    // the next one.
                    mouse.residualX = 0.0F;
                    mouse.residualY = 0.0F;
                    break;
                case MotionEvent.ACTION_MOVE:
                    // The first move after a pointer change only resets the baseline, so switching
                    // fingers causes no jump.
                    if (pointerId != mouse.pointerId) {
                        mouse.pointerId = pointerId;
                        mouse.lastX = targetX;
                        mouse.lastY = targetY;
                    } else if (now - mouse.lastReportTime > 10L) {
                        // The tap is cleared here only once both axes have moved at least 8 from
                        // the down position.
                        if (mouse.tapCandidate && Math.abs(mouse.downX - motion.getX()) >= 8.0F && Math.abs(mouse.downY - motion.getY()) >= 8.0F) {
                            mouse.tapCandidate = false;
                        }

                        // Whole steps are reported, the fractions are kept for the next report.
                        mouse.residualX = mouse.residualX + (targetX - mouse.lastX);
                        mouse.residualY = mouse.residualY + (targetY - mouse.lastY);
                        // Truncating toward zero keeps the sign of the remainder. A residual of
                        // 3.2 sends 3 and keeps 0.2; a residual of -2.7 sends -2 and keeps -0.7.
                        float stepX = mouse.residualX > 0.0F ? (float) Math.floor(mouse.residualX) : (float) Math.ceil(mouse.residualX);
                        mouse.residualX -= stepX;
                        float stepY = mouse.residualY > 0.0F ? (float) Math.floor(mouse.residualY) : (float) Math.ceil(mouse.residualY);
                        mouse.residualY -= stepY;
                        // Each axis is clamped to -127..127. The residual has already been reduced
                        // by the full step, so a step of 300 sends 127 and the other 173 is not
                        // carried forward.
                        int deltaX = stepX > 127.0F ? 127 : (stepX < -127.0F ? -127 : (int) stepX);
                        int deltaY = stepY > 127.0F ? 127 : (stepY < -127.0F ? -127 : (int) stepY);
                        report.session.send(report.format.format(report.leftPressed, report.rightPressed, deltaX, deltaY, 0));
                        // The baseline and the timestamp advance only when a report is actually
                        // sent.
                        mouse.lastX = targetX;
                        mouse.lastY = targetY;
                        mouse.lastReportTime = now;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // Cancel clears the tap and calls trackReset but, unlike up, leaves the
                    // residuals in place.
                    mouse.tapCandidate = false;
                    report.trackReset();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    // A second finger holds the right button.
                    mouse.lastX = targetX;
                    mouse.lastY = targetY;
                    report.rightPressed = true;
                    // The right press is sent at once with no movement. The tap is cleared so that
                    // lifting the first finger does not also send a left click.
                    report.session.send(report.format.format(report.leftPressed, true, 0, 0, 0));
                    mouse.tapCandidate = false;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    report.trackReset();
                    break;
                default:
                    // Any other masked action is only logged and changes no state.
                    Log.e("MSE ", "Unexpected: " + motion);
                    break;
                }
            } else if (event instanceof HidEventProcessor.NavigationEvent) {
                int code = ((HidEventProcessor.NavigationEvent) event).code;
                Log.d("NAV", String.valueOf(code));
                ConsumerReport reporter = this.navigation.reporter;
                // A code outside 0..255 throws IllegalArgumentException, which ends runLoop.
                Preconditions.checkArgument(code >= 0 && code < 256);
                // A report with the code, followed by an empty one.
                reporter.session.send(reporter.format.format(new int[]{code}) + reporter.format.format(new int[]{0}));
            } else if (event instanceof HidEventProcessor.ConnectEvent) {
                try {
                    // Closing first tears down any previous connection and empties the queue, so
                    // events submitted before this ConnectEvent and not yet taken are discarded. A
                    // failure while closing is logged and does not stop the connect.
                    this.close();
                } catch (Exception error) {
                    Log.e("ERR", CollectionUtil.stackTraceToString(error));
                }

                String host = ((HidEventProcessor.ConnectEvent) event).host;
                int port = ((HidEventProcessor.ConnectEvent) event).port;
                KeyPair keyPair = ((HidEventProcessor.ConnectEvent) event).keyPair;
                Log.d("DSP", "Connecting to " + host + ' ' + port);
                // Status is reported before connecting. connectedCallback runs only after all three
                // devices are registered, so a failed step skips it.
                this.statusCallback.invoke(host, port);
                this.adbClient.connect(host, port, 2000, 2000, 15000, keyPair);
                AdbChannel channel = this.session.channel;
                channel.connection = this.adbClient;
                // The local stream id is a new random int for each connection and is sent in the
                // OPEN message.
                int localId = channel.localId = new Random().nextInt();
                this.adbClient.write(AdbMessage.create("OPEN", localId, 0, "shell,v2,TERM=xterm-256color,raw:hid -\0".getBytes()));
                AdbMessage msg = this.adbClient.read();
                // Any reply other than OKAY throws IllegalStateException and ends the loop;
                // statusCallback has already run by this point.
                if (!msg.command().equals("OKAY")) {
                    throw new IllegalStateException();
                }

                // The remote id from the reply's first argument is stored on the channel next to
                // the local id.
                channel.remoteId = msg.header.arg0;

                KeyboardReport keyboardReport = this.keyboard.report;
                // Each report object receives the session before its register command is sent, so
                // reports produced later in runLoop go out on this connection. The register
                // commands use ids 0, 1 and 2 for the keyboard, mouse and consumer devices.
                keyboardReport.session = this.session;
                this.session.send(keyboardReport.encoder.value
                        .encode(CommandFactory.build("id", 0, "command", "register", "bus", "usb", "descriptor",
                        new int[]{5, 1, 9, 6, 161, 1, 5, 7, 25, 0, 41, 255, 21, 0, 37, 255, 149, 2, 117, 8, 129, 0, 192})));

                MouseReport mouseReport = this.mouse.report;
                mouseReport.session = this.session;
                this.session.send(mouseReport.format.encoder.encode(CommandFactory.build("id", 1, "command", "register", "bus", "usb", "descriptor",
                        new int[]{5, 1, 9, 2, 161, 1, 9, 1, 161, 0, 5, 9, 9, 1, 9, 2, 21, 0, 37, 1, 149, 8, 117, 1, 129,
                        2, 5, 1, 9, 48, 9, 49, 9, 56, 21, 129, 37, 127, 117, 8, 149, 3, 129, 6, 192, 192})));

                ConsumerReport consumerReport = this.navigation.reporter;
                consumerReport.session = this.session;
                this.session.send(consumerReport.format.encoder.encode(CommandFactory.build("id", 2, "command", "register", "bus", "usb", "descriptor",
                        new int[]{5, 12, 9, 1, 161, 1, 21, 0, 37, 1, 117, 1, 149, 5, 10, 162, 1, 10, 35, 2, 10, 36, 2,
                        9, 233, 9, 234, 129, 6, 149, 1, 117, 3, 129, 3, 192})));

                this.connectedCallback.invoke(host, port);
            } else if (event instanceof HidEventProcessor.ResetEvent) {
                this.session.send("");
            }
        }
    }

    /**
     * Empties pending events and closes the three report holders, then the channel, and last the
     * ADB connection. It also runs at the start of every ConnectEvent, including the first one,
     * before any connection exists.
     */
    public void close() throws IOException {
        Log.d("DSP", "Closing");
        this.eventQueue.clear();
        this.navigation.close();
        this.mouse.close();
        this.keyboard.report.close();
        this.session.channel.close();
        this.adbClient.close();
    }

    /**
     * Does not block. offer returns false when 512 events are already waiting, and that result is
     * ignored, so the event is dropped.
     */
    public final void submit(HidEventProcessor.HidEvent event) {
        this.eventQueue.offer(event);
    }

    /**
     * Both callbacks start as no-op sinks, so runLoop can invoke them before anyone assigns real
     * ones.
     */
    public HidEventProcessor() {
        this.statusCallback = NoOpStatusSink.INSTANCE;
        this.connectedCallback = NoOpConnectedSink.INSTANCE;
    }

    /**
     * Base type for queue items. runLoop dispatches on the concrete subclass and passes over any
     * type it does not test for.
     */
    public abstract static class HidEvent {
        public HidEvent() {
        }
    }

    public static final class TextEvent extends HidEvent {
        public final String text;

        public TextEvent(String text) {
            this.text = text;
        }
    }

    public static final class KeyPressEvent extends HidEvent {
        public final KeyEvent event;

        public KeyPressEvent(KeyEvent event) {
            this.event = event;
        }
    }

    public static final class PointerEvent extends HidEvent {
        public final MotionEvent event;
        public final int sensitivity;

        public PointerEvent(MotionEvent event, int sensitivity) {
            this.event = event;
            this.sensitivity = sensitivity;
        }
    }

    public static final class NavigationEvent extends HidEvent {
        public final int code;

        public NavigationEvent(int code) {
            this.code = code;
        }
    }

    /**
     * The key pair is passed unchanged to the ADB client's connect call.
     */
    public static final class ConnectEvent extends HidEvent {
        public final String host;
        public final int port;
        public final KeyPair keyPair;

        public ConnectEvent(String host, int port, KeyPair keyPair) {
            this.host = host;
            this.port = port;
            this.keyPair = keyPair;
        }
    }

    public static final class ResetEvent extends HidEvent {
        public ResetEvent() {
        }
    }
}
