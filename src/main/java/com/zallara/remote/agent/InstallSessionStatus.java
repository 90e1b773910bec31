/*
 * One reported result of a PackageInstaller session: its id, the status code and the system's
 * message, as PackageInstallStatusReceiver hands it to KukuPackageInstallerBridge.recordStatus.
 */
package com.zallara.remote.agent;

/**
 * A PackageInstaller session's reported status.
 */
public final class InstallSessionStatus {

    private final int sessionId;
    private final int statusCode;
    private final String message;

    /**
     * Creates the status of session {@code sessionId}; {@code message} may be null.
     */
    public InstallSessionStatus(int sessionId, int statusCode, String message) {
        this.sessionId = sessionId;
        this.statusCode = statusCode;
        this.message = message;
    }

    /**
     * The session's id.
     */
    public int getSessionId() {
        return sessionId;
    }

    /**
     * A PackageInstaller STATUS_ code.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * The system's status message, or null when it sent none.
     */
    public String getMessage() {
        return message;
    }
}
