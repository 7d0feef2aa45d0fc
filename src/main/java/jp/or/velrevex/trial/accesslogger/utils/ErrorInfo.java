/*
 * Immutable pair of a code and a message. Success depends only on the code being 0, so any other
 * code counts as a failure, whatever its message.
 */
package jp.or.velrevex.trial.accesslogger.utils;

/**
 * The result of a billing call: the store's response code (0 is success) and a message.
 */
public final class ErrorInfo {
    final int code;
    final String message;

    public ErrorInfo(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public final boolean isSuccess() {
        return code == 0;
    }

    public final boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public final String toString() {
        // For example, code 3 with "Billing service unavailable" prints "Billing service
        // unavailable (response: 3)".
        return message + " (response: " + code + ")";
    }
}
