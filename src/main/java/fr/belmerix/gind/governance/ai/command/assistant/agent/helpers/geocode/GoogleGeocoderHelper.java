/*
 * Resolves place names to coordinates, and coordinates to structured addresses, through an HTTP
 * JSON geocoding endpoint. It uses OkHttp for the call and Jackson to read the reply. Both public
 * lookups go through firstResult, which adds the query parameter, the current language and the API
 * key, and keeps only the first result when the reply's status is "OK". A transport error, a
 * non-2xx response or any other status yields null, so geocodeCity leaves its point empty and
 * reverseGeocode returns null. The language is mutable instance state read on every request, so
 * setLanguage changes every later lookup on the same instance.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import java.io.IOException;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Google Geocoding geocoder. Failures give an empty point or null rather than an exception.
 */
public class GoogleGeocoderHelper implements GeocoderHelper {
    /**
     * The endpoint is read once, at class load, from the GOOGLE_GEOCODING_URL environment
     * variable, else the public endpoint is used; changing the variable afterwards has no effect.
     */
    private static final String GOOGLE_GEOCODING_URL = Objects.requireNonNullElse(System.getenv("GOOGLE_GEOCODING_URL"), "https://maps.googleapis.com/maps/api/geocode/json");
    private final OkHttpClient client = new OkHttpClient();
    private final ObjectMapper mapper = new ObjectMapper();
    private final String apiKey;
    private String language;

    public GoogleGeocoderHelper(String apiKey, String language) {
        this.apiKey = apiKey;
        this.language = language;
    }

    @Override
    public String getLanguage() {
        return language;
    }

    @Override
    public void setLanguage(String language) {
        // Null or blank input is ignored and the previous language stays, e.g. setLanguage(" ")
        // after "fr" keeps "fr".
        if (language == null || language.isBlank()) return;
        this.language = language;
    }

    @Override
    public GJaxbPointType geocodeCity(String place) {
        GJaxbPointType point = new GJaxbPointType();
        // A null or blank place sends no request and returns a point with no coordinates set.
        if (place == null || place.isBlank()) return point;
        JsonNode first = firstResult("address", place);
        if (first != null) {
            JsonNode location = first.path("geometry").path("location");
            // path() yields a missing node rather than null, and asDouble() on a missing node
            // gives 0.0, so a result without geometry produces 0,0 instead of throwing.
            point.setLatitude(location.path("lat").asDouble());
            point.setLongitude(location.path("lng").asDouble());
        }
        return point;
    }

    @Override
    public Address reverseGeocode(double lat, double lon) {
        // The latlng value is the two doubles joined by a comma, e.g. 45.76 and 4.83 give
        // "45.76,4.83".
        JsonNode first = firstResult("latlng", lat + "," + lon);
        if (first == null) return null;
        Address a = new Address();
        a.displayName = first.path("formatted_address").asText(null);
        a.lat = String.valueOf(lat);
        a.lon = String.valueOf(lon);
        // A component may carry several types, and each recognised type receives the same
        // long_name; a later component of the same type overwrites an earlier one.
        for (JsonNode component : first.path("address_components")) {
            String name = component.path("long_name").asText(null);
            for (JsonNode type : component.path("types")) {
                switch (type.asText()) {
                    case "street_number" -> a.houseNumber = name;
                    case "route" -> a.road = name;
                    case "neighborhood" -> a.neighbourhood = name;
                    case "sublocality" -> a.suburb = name;
                    case "postal_code" -> a.postcode = name;
                    case "locality" -> a.city = name;
                    case "administrative_area_level_2" -> a.county = name;
                    case "administrative_area_level_1" -> a.state = name;
                    case "country" -> {
                        a.country = name;
                        // The country code comes from short_name, lower-cased, so "FR" becomes
                        // "fr"; a missing short_name gives an empty string.
                        a.countryCode = component.path("short_name").asText("").toLowerCase();
                    }
                    default -> {
                    }
                }
            }
        }
        return a;
    }

    /**
     * First result of a geocoding request, or null when the status is not OK or the call fails.
     */
    private JsonNode firstResult(String parameter, String value) {
        // addQueryParameter percent-encodes each value, so place names with spaces or accents are
        // sent exactly as given.
        HttpUrl url = HttpUrl.parse(GOOGLE_GEOCODING_URL).newBuilder()
                .addQueryParameter(parameter, value)
                .addQueryParameter("language", language)
                .addQueryParameter("key", apiKey)
                .build();
        Request req = new Request.Builder().url(url).header("Accept", "application/json").build();
        // try-with-resources closes the response and its body on every path, including the early
        // returns.
        try (Response res = client.newCall(req).execute()) {
            if (!res.isSuccessful() || res.body() == null) return null;
            JsonNode root = mapper.readTree(res.body().byteStream());
            JsonNode results = root.path("results");
            // Any status other than OK, and an empty results array, both give null, so callers
            // cannot tell "no match" from a refused request.
            return "OK".equals(root.path("status").asText()) && results.size() > 0 ? results.get(0) : null;
        } catch (IOException e) {
            return null;
        }
    }
}
