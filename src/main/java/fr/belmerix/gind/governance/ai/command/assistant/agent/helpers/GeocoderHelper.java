/*
 * Geocodes a free-text place name into a latitude/longitude point by querying a Nominatim search
 * endpoint over HTTP and reading the first hit. One lazily created instance reuses a single HTTP
 * client and JSON mapper.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class GeocoderHelper {
    /**
     * The NOMINATIM_URL environment variable, read once at class load, overrides the public
     * OpenStreetMap server; it needs no trailing slash because /search is appended directly.
     */
    private static final String NOMINATIM_URL = Objects.requireNonNullElse(System.getenv("NOMINATIM_URL"), "https://nominatim.openstreetmap.org");
    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String userAgent;
    public static GeocoderHelper INSTANCE = null;

    private GeocoderHelper() {
        this.userAgent = "MapAgent/1.0";
    }

    public static GeocoderHelper getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new GeocoderHelper();
        }
        return INSTANCE;
    }

    // Géocode une ville -> coordonnées WGS84
    public GJaxbPointType geocodeCity(String query) {
        GJaxbPointType point = new GJaxbPointType();
        try {
            String q = URLEncoder.encode(query, StandardCharsets.UTF_8);
            Request req = new Request.Builder()
                    .url(NOMINATIM_URL + "/search?q=" + q + "&format=json&limit=1")
                    .header("User-Agent", userAgent)
                    .build();
            try (Response res = client.newCall(req).execute()) {
                // A non-success status, a missing body, an empty result array or an IOException
                // all return the fresh point without coordinates, so callers cannot tell a failed
                // lookup from a miss.
                if (!res.isSuccessful() || res.body() == null) return point;
                JsonNode arr = mapper.readTree(res.body().byteStream());
                if (arr.isArray() && arr.size() > 0) {
                    JsonNode obj = arr.get(0);
                    // asDouble also parses textual numbers, so a value sent as the string "48.85"
                    // yields 48.85.
                    point.setLatitude(obj.get("lat").asDouble());
                    point.setLongitude(obj.get("lon").asDouble());
                    return point;
                }
            }
        } catch (IOException ignored) {
        }
        return point;
    }

    private GJaxbCommand unknown() {
        return new GJaxbCommand();
    }
}
