package evbetix.android.apps.adb_mouse;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/**
 * Test classes whose tests share one device stand-in on a free loopback port.
 */
public abstract class WithDevice {
    static StandIn device;

    @BeforeClass
    public static void startDevice() throws Exception {
        device = new StandIn("DeviceStandIn", StandIn.freePort());
    }

    @AfterClass
    public static void stopDevice() {
        device.close();
    }
}
