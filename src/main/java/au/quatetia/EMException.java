package au.quatetia;

/**
 * Error of a request step, with the code of the step that failed.
 */
public class EMException extends Exception {

    public final int _code;

    public EMException(int code, String message, Throwable cause) {
        super(message, cause);
        _code = code;
    }
}
