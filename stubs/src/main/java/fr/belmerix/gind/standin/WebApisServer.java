package fr.belmerix.gind.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

/**
 * Stand-in for the web APIs that the tools call: Nominatim search and reverse, Google geocoding,
 * Open-Meteo geocoding and forecast, and GNews search, each at the path of its setting
 * (NOMINATIM_URL, GOOGLE_GEOCODING_URL, OPEN_METEO_GEOCODING_URL, OPEN_METEO_URL, GNEWS_URL) and
 * in its own JSON shape. It answers from small data files (standin/places.json,
 * standin/articles.json): places are searched by name, case and accents folded, the reverse
 * geocoding gives the nearest place, articles are searched by the query's words, and forecasts are
 * made up plainly from the coordinates and the date. The key that it accepts is "stand-in-key".
 */
public final class WebApisServer {
    private static final String KEY = "stand-in-key";
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final int[] WEATHER_CODES = {0, 1, 2, 3, 45, 61, 63, 65, 71, 80, 95};
    private static final List<JsonNode> PLACES = read("standin/places.json");
    private static final List<JsonNode> ARTICLES = read("standin/articles.json");

    private WebApisServer() {
    }

    static void register(HttpServer server) {
        context(server, "NOMINATIM_URL", "/search", WebApisServer::nominatimSearch);
        context(server, "NOMINATIM_URL", "/reverse", WebApisServer::nominatimReverse);
        context(server, "GOOGLE_GEOCODING_URL", "", WebApisServer::googleGeocode);
        context(server, "OPEN_METEO_GEOCODING_URL", "", WebApisServer::openMeteoGeocoding);
        context(server, "OPEN_METEO_URL", "", WebApisServer::openMeteoForecast);
        context(server, "GNEWS_URL", "", WebApisServer::gnewsSearch);
    }

    /** An answer: its HTTP status and its JSON. */
    private record Answer(int status, JsonNode body) {
    }

    private static void context(HttpServer server, String setting, String suffix, Function<Map<String, String>, Answer> api) {
        server.createContext(URI.create(System.getenv(setting)).getPath() + suffix, exchange -> {
            try (exchange) {
                Answer answer = api.apply(query(exchange));
                byte[] body = JSON.writeValueAsBytes(answer.body());
                exchange.getResponseHeaders().add("Content-Type", "application/json");
                exchange.sendResponseHeaders(answer.status(), body.length);
                exchange.getResponseBody().write(body);
            }
        });
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> parameters = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            parameters.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return parameters;
    }

    private static List<JsonNode> read(String resource) {
        try (InputStream in = WebApisServer.class.getClassLoader().getResourceAsStream(resource)) {
            return StreamSupport.stream(JSON.readTree(in).spliterator(), false).toList();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
    }

    private static Set<String> words(String text) {
        return Arrays.stream(fold(text).split("[^\\p{L}\\p{N}]+")).filter(w -> !w.isEmpty()).collect(Collectors.toSet());
    }

    /** Places whose name's words all stand in the query. */
    private static List<JsonNode> findPlaces(String query) {
        Set<String> queryWords = words(query == null ? "" : query);
        return PLACES.stream().filter(p -> queryWords.containsAll(words(p.path("name").asText()))).toList();
    }

    private static JsonNode nearestPlace(double lat, double lon) {
        return PLACES.stream().min(Comparator.comparingDouble(p -> {
            double dLat = p.path("lat").asDouble() - lat;
            double dLon = (p.path("lon").asDouble() - lon) * Math.cos(Math.toRadians(lat));
            return dLat * dLat + dLon * dLon;
        })).orElseThrow();
    }

    private static Answer error(int status, String field, String message) {
        return new Answer(status, JSON.createObjectNode().put(field, message));
    }

    /**
     * Results carry only lat, lon and display_name; Nominatim also returns fields such as
     * place_id, osm_type and boundingbox.
     */
    private static Answer nominatimSearch(Map<String, String> q) {
        if (q.getOrDefault("q", "").isBlank()) {
            return error(400, "error", "Nothing to search for.");
        }
        ArrayNode results = JSON.createArrayNode();
        findPlaces(q.get("q")).stream().limit(Long.parseLong(q.getOrDefault("limit", "10"))).forEach(p -> results.addObject()
                .put("lat", p.path("lat").asText()).put("lon", p.path("lon").asText()).put("display_name", displayName(p)));
        return new Answer(200, results);
    }

    private static Answer nominatimReverse(Map<String, String> q) {
        // A missing or non-numeric lat or lon makes parseDouble throw, so no JSON error is sent,
        // and the nearest place is returned however far away it lies; Nominatim answers both cases
        // with an error object.
        JsonNode p = nearestPlace(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lon")));
        ObjectNode result = JSON.createObjectNode().put("lat", p.path("lat").asText()).put("lon", p.path("lon").asText())
                .put("display_name", displayName(p));
        result.set("address", p.path("address"));
        return new Answer(200, result);
    }

    private static String displayName(JsonNode place) {
        return place.path("name").asText() + ", " + place.path("admin1").asText() + ", " + place.path("country").asText();
    }

    private static Answer googleGeocode(Map<String, String> q) {
        ObjectNode answer = JSON.createObjectNode();
        ArrayNode results = answer.putArray("results");
        if (!KEY.equals(q.get("key"))) {
            return new Answer(200, answer.put("status", "REQUEST_DENIED").put("error_message", "The provided API key is invalid."));
        }
        List<JsonNode> places;
        if (q.containsKey("latlng")) {
            String[] latLng = q.get("latlng").split(",");
            places = List.of(nearestPlace(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1])));
        } else {
            // With neither address nor latlng the query is empty, so only a place whose name has
            // no words could match, whereas Google answers such a request with INVALID_REQUEST.
            places = findPlaces(q.get("address"));
        }
        for (JsonNode p : places) {
            ObjectNode result = results.addObject().put("formatted_address", displayName(p));
            result.putObject("geometry").putObject("location").put("lat", p.path("lat").asDouble()).put("lng", p.path("lon").asDouble());
            ArrayNode components = result.putArray("address_components");
            Map<String, String> types = Map.of("house_number", "street_number", "road", "route", "suburb", "sublocality",
                    "postcode", "postal_code", "city", "locality", "county", "administrative_area_level_2",
                    "state", "administrative_area_level_1", "country", "country");
            p.path("address").fields().forEachRemaining(part -> {
                if (types.containsKey(part.getKey())) {
                    ObjectNode component = components.addObject().put("long_name", part.getValue().asText())
                            .put("short_name", part.getKey().equals("country") ? p.path("address").path("country_code").asText().toUpperCase() : part.getValue().asText());
                    component.putArray("types").add(types.get(part.getKey()));
                }
            });
        }
        return new Answer(200, answer.put("status", places.isEmpty() ? "ZERO_RESULTS" : "OK"));
    }

    private static Answer openMeteoGeocoding(Map<String, String> q) {
        if (q.getOrDefault("name", "").isBlank()) {
            return new Answer(400, JSON.createObjectNode().put("error", true).put("reason", "Parameter 'name' is missing."));
        }
        ObjectNode answer = JSON.createObjectNode();
        List<JsonNode> places = findPlaces(q.get("name"));
        if (!places.isEmpty()) {
            ArrayNode results = answer.putArray("results");
            places.stream().limit(Long.parseLong(q.getOrDefault("count", "10"))).forEach(p -> results.addObject()
                    .put("name", p.path("name").asText()).put("admin1", p.path("admin1").asText())
                    .put("country", p.path("country").asText()).put("latitude", p.path("lat").asDouble())
                    .put("longitude", p.path("lon").asDouble()).put("timezone", p.path("timezone").asText()));
        }
        return new Answer(200, answer);
    }

    /** Daily values made up from the coordinates and the date, the same for the same place and day. */
    private static Answer openMeteoForecast(Map<String, String> q) {
        double lat = Double.parseDouble(q.get("latitude"));
        double lon = Double.parseDouble(q.get("longitude"));
        // The timezone parameter is ignored and dates follow the nearest place's zone, while
        // Open-Meteo uses the requested zone and defaults to GMT.
        String timezone = nearestPlace(lat, lon).path("timezone").asText("GMT");
        LocalDate today = LocalDate.now(ZoneId.of(timezone));
        ObjectNode answer = JSON.createObjectNode().put("latitude", lat).put("longitude", lon).put("timezone", timezone);
        ObjectNode daily = answer.putObject("daily");
        // All nine daily series and a current block are sent whatever the daily and current
        // parameters ask for, with no units, elevation or other metadata; Open-Meteo returns only
        // the variables requested.
        String[] fields = {"time", "temperature_2m_max", "temperature_2m_min", "precipitation_sum", "rain_sum", "weather_code",
                "wind_speed_10m_max", "wind_gusts_10m_max", "wind_direction_10m_dominant"};
        Arrays.stream(fields).forEach(daily::putArray);
        // forecast_days has no upper bound here, while Open-Meteo accepts at most 16.
        for (int i = 0; i < Integer.parseInt(q.getOrDefault("forecast_days", "7")); i++) {
            LocalDate date = today.plusDays(i);
            int seed = (int) Math.abs(Math.round(lat * 100) * 31 + Math.round(lon * 100) * 17 + date.toEpochDay());
            int code = WEATHER_CODES[seed % WEATHER_CODES.length];
            double max = Math.round(10 * (28 - Math.abs(lat) / 3 + seed % 7)) / 10.0;
            double rain = code >= 61 && code != 71 ? 1 + seed % 15 : 0;
            double wind = 5 + seed % 40;
            ((ArrayNode) daily.get("time")).add(date.toString());
            ((ArrayNode) daily.get("temperature_2m_max")).add(max);
            ((ArrayNode) daily.get("temperature_2m_min")).add(max - 6 - seed % 4);
            ((ArrayNode) daily.get("precipitation_sum")).add(rain);
            ((ArrayNode) daily.get("rain_sum")).add(rain);
            ((ArrayNode) daily.get("weather_code")).add(code);
            ((ArrayNode) daily.get("wind_speed_10m_max")).add(wind);
            ((ArrayNode) daily.get("wind_gusts_10m_max")).add(wind + 10 + seed % 20);
            ((ArrayNode) daily.get("wind_direction_10m_dominant")).add(seed * 37 % 360);
            if (i == 0) {
                answer.putObject("current").put("temperature_2m", max - 3).put("weather_code", code).put("wind_speed_10m", wind);
            }
        }
        return new Answer(200, answer);
    }

    private static Answer gnewsSearch(Map<String, String> q) {
        if (!KEY.equals(q.get("apikey"))) {
            return new Answer(401, JSON.createObjectNode().set("errors", JSON.createArrayNode().add("You did not provide a valid API key.")));
        }
        if (q.getOrDefault("q", "").isBlank()) {
            return new Answer(400, JSON.createObjectNode().set("errors", JSON.createObjectNode().put("q", "The query is required.")));
        }
        Set<String> queryWords = words(q.get("q"));
        // Every folded query word must appear in the title or text; GNews query operators such as
        // OR, NOT and quoted phrases are not parsed, so they count as plain words here.
        List<JsonNode> found = ARTICLES.stream()
                .filter(a -> words(a.path("title").asText() + " " + a.path("text").asText()).containsAll(queryWords)).toList();
        ObjectNode answer = JSON.createObjectNode().put("totalArticles", found.size());
        ArrayNode articles = answer.putArray("articles");
        found.stream().limit(Long.parseLong(q.getOrDefault("max", "10"))).forEach(a -> {
            ObjectNode article = articles.addObject().put("title", a.path("title").asText())
                    .put("description", a.path("text").asText()).put("url", a.path("url").asText())
                    .put("publishedAt", a.path("publishedAt").asText());
            article.putObject("source").put("name", a.path("source").asText());
        });
        return new Answer(200, answer);
    }
}
