package fr.belmerix.gind.commons.utils.lang;

/**
 * Stand-in for the platform's commons library: wraps a checked exception unchecked.
 */
public class UncheckedException extends RuntimeException {
    public UncheckedException(Throwable cause) {
        super(cause);
    }
}
