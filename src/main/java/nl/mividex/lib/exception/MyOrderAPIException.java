package nl.mividex.lib.exception;

/**
 * Checked exception for SDK calls that cannot be made, such as a missing session or URL scheme.
 * The code, when given, is kept in getMessage() as "CODE: message".
 */
public class MyOrderAPIException extends Exception {

    private final String errorMessage;

    public MyOrderAPIException(String errorMessage) {
        super(errorMessage);
        this.errorMessage = errorMessage;
    }

    public MyOrderAPIException(String errorCode, String errorMessage) {
        super(errorCode + ": " + errorMessage);
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
