package support;

/**
 * The touchpad's current sensitivity, shared by the main screen and its listeners.
 */
public final class MouseSensitivity {
    public int value;
}
