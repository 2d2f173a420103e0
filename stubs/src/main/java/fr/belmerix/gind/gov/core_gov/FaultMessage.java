package fr.belmerix.gind.gov.core_gov;

/**
 * Stand-in for the CoreGov service's fault.
 */
public class FaultMessage extends Exception {
    public FaultMessage(String message, Throwable cause) {
        super(message, cause);
    }
}
