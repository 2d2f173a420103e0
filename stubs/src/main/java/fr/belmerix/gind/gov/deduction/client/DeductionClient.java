package fr.belmerix.gind.gov.deduction.client;

import fr.belmerix.gind.gov.deduction.Deduction;

/**
 * Stand-in for the deduction service's client: a plain Deduction, whatever the address.
 */
public final class DeductionClient {
    private DeductionClient() {
    }

    public static Deduction createClient(String url) {
        return new Deduction() {
        };
    }
}
