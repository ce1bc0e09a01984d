package app.settings;

/**
 * One stored config: the values that ConfigSyncListener copies into the settings widgets.
 */
public final class Config {
  public final int mouseSensitivity;
  public final boolean horizontalOrientation;
  public final String ip;
  public final String port;

  public Config(int mouseSensitivity, boolean horizontalOrientation, String ip, String port) {
    this.mouseSensitivity = mouseSensitivity;
    this.horizontalOrientation = horizontalOrientation;
    this.ip = ip;
    this.port = port;
  }

  /**
   * A set bit of the mask keeps the config's field, a clear bit takes the argument: bit 1 the
   * sensitivity, 2 the orientation, 4 the ip and 8 the port.
   */
  public static Config copy(Config config, int mouseSensitivity, boolean horizontalOrientation, String ip, String port, int mask) {
    return new Config(
        (mask & 1) != 0 ? config.mouseSensitivity : mouseSensitivity,
        (mask & 2) != 0 ? config.horizontalOrientation : horizontalOrientation,
        (mask & 4) != 0 ? config.ip : ip,
        (mask & 8) != 0 ? config.port : port);
  }
}
