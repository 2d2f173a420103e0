/*
 * Performs forward and reverse geocoding against a Nominatim-style HTTP API, using OkHttp for
 * requests and Jackson to parse the JSON replies. Both lookups send the same User-Agent and
 * Accept-Language headers, taken from instance fields. The constructor or setLanguage can change
 * those fields. Forward lookup swallows failures and returns an empty point. Reverse lookup
 * validates the coordinates, retries up to three times and returns null when it cannot get an
 * answer.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class NominatimGeocoderHelper implements GeocoderHelper {
    /**
     * Read once when the class loads, from the NOMINATIM_URL environment variable. If that
     * variable is not set, a default public endpoint is used, and changing the environment later
     * has no effect.
     */
    private static final String NOMINATIM_URL = Objects.requireNonNullElse(System.getenv("NOMINATIM_URL"), "https://nominatim.openstreetmap.org");
    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Holds a complete Accept-Language header value, not a bare language code.
     */
    private String acceptLanguage = "fr-FR,fr;q=0.9";
    private String userAgent = "MapAgent/1.0";

    public NominatimGeocoderHelper() {
    }

    /**
     * A null or blank argument keeps the matching default, so passing nulls behaves like the
     * no-arg constructor.
     */
    public NominatimGeocoderHelper(String userAgent, String acceptLanguage) {
        if (userAgent != null && !userAgent.isBlank()) this.userAgent = userAgent;
        if (acceptLanguage != null && !acceptLanguage.isBlank()) this.acceptLanguage = acceptLanguage;
    }

    @Override
    public String getLanguage() {
        return acceptLanguage;
    }

    @Override
    public void setLanguage(String language) {
        if (language == null || language.isBlank()) return;
        // A bare two-letter code is expanded into a header: "en" becomes "en-EN,en;q=0.9". Values
        // that already contain "," or ";", or that are not two characters long (such as "en-GB"),
        // are stored unchanged.
        this.acceptLanguage = !language.contains(",") && !language.contains(";")
                ? (language.length() == 2 ? language + "-" + language.toUpperCase() + "," + language + ";q=0.9" : language)
                : language;
    }

    @Override
    public GJaxbPointType geocodeCity(String place) {
        // Callers always get a point object, never null. On any failure its coordinates are simply
        // left unset.
        GJaxbPointType point = new GJaxbPointType();
        if (place == null || place.isBlank()) return point;
        try {
            // The query is URL-encoded so that spaces and commas in the place name survive.
            // limit=1 means only the top match is considered.
            String q = URLEncoder.encode(place, StandardCharsets.UTF_8);
            Request req = new Request.Builder()
                    .url(NOMINATIM_URL + "/search?q=" + q + "&format=json&limit=1")
                    .header("User-Agent", userAgent)
                    .header("Accept", "application/json")
                    .header("Accept-Language", acceptLanguage)
                    .build();
            try (Response res = client.newCall(req).execute()) {
                if (!res.isSuccessful() || res.body() == null) return point;
                JsonNode arr = mapper.readTree(res.body().byteStream());
                if (arr.isArray() && arr.size() > 0) {
                    JsonNode obj = arr.get(0);
                    // The service returns lat and lon as JSON strings, so both must be present
                    // before safeAsDouble converts them.
                    if (obj.hasNonNull("lat") && obj.hasNonNull("lon")) {
                        point.setLatitude(safeAsDouble(obj.get("lat")));
                        point.setLongitude(safeAsDouble(obj.get("lon")));
                    }
                }
            }
        } catch (IOException e) {
            // ignore
        }
        return point;
    }

    /**
     * Reverse geocoding with explicit lang and full address extraction.
     */
    @Override
    public Address reverseGeocode(double lat, double lon) {
        // Out-of-range coordinates throw IllegalArgumentException before any request is sent, and
        // this method does not catch it.
        validateLatLon(lat, lon);

        // addressdetails=1 asks for the nested "address" object that the structured fields below
        // are read from.
        String url = NOMINATIM_URL + "/reverse?format=jsonv2"
                + "&lat=" + URLEncoder.encode(String.valueOf(lat), StandardCharsets.UTF_8)
                + "&lon=" + URLEncoder.encode(String.valueOf(lon), StandardCharsets.UTF_8)
                + "&addressdetails=1";

        Request req = new Request.Builder()
                .url(url)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .header("Accept-Language", acceptLanguage)
                .build();

        // Only HTTP 429 and I/O errors lead to another attempt. The waits after a 429 are 500,
        // 1000 and 1500 ms, and after an I/O error 200, 400 and 600 ms. A wait also follows the
        // third attempt before the loop ends.
        int attempts = 0;
        while (attempts < 3) {
            attempts++;
            try (Response res = client.newCall(req).execute()) {
                if (res.isSuccessful() && res.body() != null) {
                    JsonNode root = mapper.readTree(res.body().byteStream());
                    // An empty JSON body yields null instead of an Address with every field null.
                    if (root == null || root.isEmpty()) {
                        return null;
                    }

                    Address a = new Address();
                    a.displayName = textOrNull(root, "display_name");
                    a.lat = textOrNull(root, "lat");
                    a.lon = textOrNull(root, "lon");

                    // path() returns a missing node rather than null, so when "address" is absent
                    // textOrNull gives null for every structured field.
                    JsonNode addr = root.path("address");
                    a.houseNumber = textOrNull(addr, "house_number");
                    a.road = textOrNull(addr, "road");
                    a.neighbourhood = textOrNull(addr, "neighbourhood");
                    a.suburb = textOrNull(addr, "suburb");
                    a.postcode = textOrNull(addr, "postcode");
                    // The first non-blank value wins, in the order city, town, village, hamlet.
                    // For example, a reply that has only "village" fills city with the village
                    // name.
                    a.city = coalesce(
                            textOrNull(addr, "city"),
                            textOrNull(addr, "town"),
                            textOrNull(addr, "village"),
                            textOrNull(addr, "hamlet"));
                    a.county = textOrNull(addr, "county");
                    a.state = textOrNull(addr, "state");
                    a.country = textOrNull(addr, "country");
                    a.countryCode = textOrNull(addr, "country_code");

                    return a;
                }

                if (res.code() == 429) {
                    try {
                        Thread.sleep(500L * attempts);
                    } catch (InterruptedException ig) {
                        // Restores the interrupt flag and abandons the lookup instead of retrying.
                        Thread.currentThread().interrupt();
                        return null;
                    }
                    continue;
                }

                // Any other non-success status, such as 400 or 500, ends the lookup at once
                // without retrying.
                return null; // non-200 non-429 -> on renonce
            } catch (IOException e) {
                try {
                    Thread.sleep(200L * attempts);
                } catch (InterruptedException ig) {
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        // Reached only when all three attempts ended in 429 or an I/O error.
        return null;
    }

    // ----------------
    // Helpers
    // ----------------

    private static void validateLatLon(double lat, double lon) {
        // The NaN checks are needed because NaN fails every comparison and would otherwise pass
        // the range tests.
        if (Double.isNaN(lat) || lat < -90 || lat > 90) {
            throw new IllegalArgumentException("Latitude invalide: " + lat);
        }
        if (Double.isNaN(lon) || lon < -180 || lon > 180) {
            throw new IllegalArgumentException("Longitude invalide: " + lon);
        }
    }

    /**
     * Parses the node's text, so "45.76" gives 45.76. Text that cannot be parsed falls back to
     * asDouble(0.0), and a null node gives 0.0.
     */
    private static double safeAsDouble(JsonNode n) {
        if (n == null || n.isNull()) return 0.0;
        try {
            return Double.parseDouble(n.asText());
        } catch (NumberFormatException e) {
            return n.asDouble(0.0);
        }
    }

    /**
     * Returns null for a missing parent node, an absent field or a JSON null. Any other value,
     * numbers included, comes back as text.
     */
    private static String textOrNull(JsonNode node, String field) {
        if (node == null || node.isMissingNode()) return null;
        JsonNode n = node.get(field);
        return (n == null || n.isNull()) ? null : n.asText();
    }

    /**
     * Returns the first argument that is neither null nor blank, or null if there is none.
     */
    private static String coalesce(String... vals) {
        if (vals == null) return null;
        for (String v : vals) {
            if (v != null && !v.isBlank()) return v;
        }
        return null;
    }
}
