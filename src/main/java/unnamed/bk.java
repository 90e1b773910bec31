/*
 * The callback that the caller of KukuPackageInstallerBridge.installFiles hands in; it gets the
 * install's outcome once.
 */
package unnamed;

/**
 * Receives the result of an install: whether it succeeded and the message that tells of it.
 */
public interface bk {

    /**
     * Called once with the install's outcome.
     */
    void c(boolean success, String message);
}
