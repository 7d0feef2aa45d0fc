/*
 * Checked exception for application-level failures, created with or without a detail message.
 */
package jp.or.velrevex.trial.accesslogger.utils;

public final class AppException extends Exception {
    public AppException() {
        super();
    }

    public AppException(String detailMessage) {
        super(detailMessage);
    }
}
