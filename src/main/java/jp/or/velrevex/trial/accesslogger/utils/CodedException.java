/*
 * Checked exception that carries an ErrorInfo pairing a numeric code with a message, with an
 * optional chained cause.
 */
package jp.or.velrevex.trial.accesslogger.utils;

public final class CodedException extends Exception {
    ErrorInfo error;

    public CodedException(int code, String message) {
        this(new ErrorInfo(code, message));
    }

    public CodedException(int code, String message, Exception ex) {
        this(new ErrorInfo(code, message), ex);
    }

    private CodedException(ErrorInfo error) {
        this(error, null);
    }

    private CodedException(ErrorInfo error, Exception ex) {
        // The ErrorInfo message becomes the exception message; a null cause leaves getCause()
        // returning null.
        super(error.message, ex);
        this.error = error;
    }
}
