package fr.belmerix.gind.gov.core.client;

import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;

/**
 * Stand-in for the CoreGov service's client.
 */
public final class CoreGovClient {
    private CoreGovClient() {
    }

    public static CoreGov createClient(String url) {
        return query -> new GJaxbQueryResponse();
    }
}
