/*
 * Unchecked exception with an optional message or wrapped cause, so no throws clause is needed.
 */
package app.error;

public final class AppException extends RuntimeException {
    public AppException() {
    }

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }
}
