/*
 * Answers a weather request for a named place by calling an HTTP geocoding service, then an HTTP
 * forecast service, and condensing the result through the chatbot. giveWheatherForecast resolves
 * the place to coordinates from the first geocoding hit and requests current conditions plus seven
 * daily forecasts in the place's timezone. It copies each day into the command response and builds
 * a plain-text digest, which summarizeTodayWeather sends to the AiChatbot client to get a short
 * JSON summary. The static helpers perform the HTTP call and JSON parsing, read array entries with
 * defaults for missing or null values, and map weather codes to English labels. Both endpoints can
 * be overridden through environment variables.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;

import jakarta.inject.Named;

import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WeatherTools extends AbstractAiTool {
    private static final Logger LOG = LoggerFactory.getLogger(WeatherTools.class.getName());
    /**
     * Shared by all instances; connecting may take up to 10 seconds, each read up to 20, and the
     * whole call is capped at 20 seconds.
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder().callTimeout(Duration.ofSeconds(20)).connectTimeout(Duration.ofSeconds(10)).readTimeout(Duration.ofSeconds(20)).build();
    private static final ObjectMapper JSON = new ObjectMapper();
    /**
     * The environment variable wins when set; otherwise the built-in endpoint is used, and the
     * same holds for the forecast URL below.
     */
    private static final String OPEN_METEO_GEOCODING_URL = Objects.requireNonNullElse(System.getenv("OPEN_METEO_GEOCODING_URL"), "https://geocoding-api.open-meteo.com/v1/search");
    private static final String OPEN_METEO_URL = Objects.requireNonNullElse(System.getenv("OPEN_METEO_URL"), "https://api.open-meteo.com/v1/forecast");
    /**
     * Only summarizeTodayWeather uses this client, to turn the raw digest into a short summary.
     */
    private AiChatbot aiChatbotClient = null;

    public WeatherTools(AiChatbot chatbot) throws Exception {
        this.aiChatbotClient = chatbot;
    }

    /**
     * An unknown place or an empty daily list comes back as an ERROR response, not an exception.
     * HTTP failures, unparsable JSON and chatbot failures propagate as exceptions, and no response
     * is returned.
     */
    @Tool("Give me the latest weather forecast for this place. (already normalized, e.g., 'paris')." +
            "Return me a quick summary of latest weather forecast, emphasizing what could lead to potential future risks or existing alerts such as: strong winds, fires, flooding, etc.")
    @ToolDoc(semantics = {
            "give me weather forecast for [place]",
            "show me weather forecast for [place]"
    }, rules = {
            "If the utterance contains weather forecast + [place] → giveWheatherForecast(<place>, <userLanguage>).",
            "The userLanguage is either EN (for English) or FR (for French).",
            "If the place is explicitly mentioned → giveWheatherForecast(<place>, <userLanguage>)."
    })
    public GJaxbCommandResponse giveWheatherForecast(@Named("place") String place,
                                                     @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
        GJaxbCommandResponse e = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        e.setForGiveWheatherForecastResponse(new GJaxbCommandResponse.ForGiveWheatherForecastResponse());
        e.getForGiveWheatherForecastResponse().setPlace(place);


        HttpUrl geocodeUrl = HttpUrl.parse(OPEN_METEO_GEOCODING_URL).newBuilder().addQueryParameter("name", place).addQueryParameter("language", "en").addQueryParameter("count", "1").build();
        JsonNode geo = getJson(geocodeUrl);
        // path gives a missing node when "results" is absent, and firstArrayElem then yields
        // empty, so an absent list and an empty list both end in the not-found branch.
        JsonNode placeResult = firstArrayElem(geo.path("results")).orElse(null);

        if (placeResult == null) {
            LOG.warn("City not found: {}", place);
            if (userLanguage == UserTools.Language.FR) {
                e.setCommandOutputMessage("Ville non trouvée : " + place);
            } else {
                e.setCommandOutputMessage("City not found: " + place);
            }
            e.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            return e;
        }

        // asDouble returns 0.0 when the field is missing, so a hit without coordinates is queried
        // at 0,0.
        double lat = placeResult.path("latitude").asDouble();
        double lon = placeResult.path("longitude").asDouble();

        // With name "Paris", admin1 "Île-de-France" and country "France" this gives "Paris,
        // Île-de-France (France)"; without admin1 it gives "Paris (France)".
        String label = placeResult.path("name").asText() + (placeResult.hasNonNull("admin1") ? ", " + placeResult.get("admin1").asText() : "") + " (" + placeResult.path("country").asText("") + ")";
        LOG.debug("Resolved location: {} lat={} lon={}", label, lat, lon);

        // The daily variables listed here must match the daily.path reads below. Any variable left
        // out only turns into default values, not an error.
        HttpUrl forecastUrl = HttpUrl.parse(OPEN_METEO_URL).newBuilder().addQueryParameter("latitude", String.valueOf(lat)).addQueryParameter("longitude", String.valueOf(lon)).addQueryParameter("current", "temperature_2m,weather_code,wind_speed_10m").addQueryParameter("daily", String.join(",", "temperature_2m_max", "temperature_2m_min", "precipitation_sum", "rain_sum", "weather_code", "wind_speed_10m_max", "wind_gusts_10m_max", "wind_direction_10m_dominant")).addQueryParameter("timezone", "auto").addQueryParameter("forecast_days", "7").build();

        JsonNode fc = getJson(forecastUrl);
        // asText(null) yields null when the field is absent, which falls back to the server's
        // zone; an invalid id also falls back, through safeZoneId.
        String tzStr = fc.path("timezone").asText(null);
        ZoneId zone = (tzStr != null) ? safeZoneId(tzStr) : ZoneId.systemDefault();
        // Today is taken in the place's zone so it can match the local dates in the daily list,
        // not the server's date.
        LocalDate today = LocalDate.now(zone);

        JsonNode cur = fc.path("current");
        int curCode = cur.path("weather_code").asInt();
        LOG.debug("Current weather: temp={}°C wind={}km/h weather={} (code {})", cur.path("temperature_2m").asDouble(), cur.path("wind_speed_10m").asDouble(), wmoToEn(curCode), curCode);

        JsonNode daily = fc.path("daily");
        JsonNode dates = daily.path("time");
        // A missing daily block gives a missing node, which is not an array, so both a missing and
        // an empty list end here.
        if (!dates.isArray() || dates.size() == 0) {
            LOG.warn("No daily forecast available for place: {}", place);
            if (userLanguage == UserTools.Language.FR) {
                e.setCommandOutputMessage("Pas de prévisions météorologiques disponibles.");
            } else {
                e.setCommandOutputMessage("No daily forecast available.");
            }
            e.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            return e;
        }

        // If today's date is not in the list, for example after a zone fallback near midnight, the
        // first day (index 0) stands in for today.
        int todayIdx = indexOfDate(dates, today).orElse(0);

        JsonNode tmax = daily.path("temperature_2m_max");
        JsonNode tmin = daily.path("temperature_2m_min");
        JsonNode precip = daily.path("precipitation_sum");
        JsonNode rainOnly = daily.path("rain_sum");
        JsonNode wcode = daily.path("weather_code");
        JsonNode windMax = daily.path("wind_speed_10m_max");
        JsonNode gustMax = daily.path("wind_gusts_10m_max");
        JsonNode windDir = daily.path("wind_direction_10m_dominant");

        // Missing precipitation counts as 0.0, missing wind and gusts as NaN (later printed "NA"),
        // and a missing direction as 0°.
        double todayPrecip = getDoubleAt(precip, todayIdx, 0.0);
        // Pure rain stays null when the variable is absent or null for today, and it is printed as
        // "NA" in the digest.
        Double todayRainOnly = rainOnly.isMissingNode() ? null : getNullableDoubleAt(rainOnly, todayIdx);
        double todayWind = getDoubleAt(windMax, todayIdx, Double.NaN);
        double todayGust = getDoubleAt(gustMax, todayIdx, Double.NaN);
        int todayDirDeg = getIntAt(windDir, todayIdx, 0);

        LOG.debug("Today: rain(total)={}mm rain(only)={} wind max={}km/h (gusts={}km/h, dir={}°)", todayPrecip, (todayRainOnly != null ? todayRainOnly : "n/a"), formatNum(todayWind), formatNum(todayGust), todayDirDeg);

        // Builds one Forecast per date, reading index i from each parallel array. An array shorter
        // than the dates yields defaults instead of failing, and code -1 is labelled "Unknown".
        for (int i = 0; i < dates.size(); i++) {
            int code = getIntAt(wcode, i, -1);
            LOG.trace("{}  max:{}°C  min:{}°C  precip:{}mm  wind:{}km/h  gusts:{}km/h  dir:{}°  {} (code {})", dates.get(i).asText(), formatNum(getDoubleAt(tmax, i, Double.NaN)), formatNum(getDoubleAt(tmin, i, Double.NaN)), formatNum(getDoubleAt(precip, i, 0.0)), formatNum(getDoubleAt(windMax, i, Double.NaN)), formatNum(getDoubleAt(gustMax, i, Double.NaN)), getIntAt(windDir, i, 0), wmoToEn(code), code);

            GJaxbCommandResponse.ForGiveWheatherForecastResponse.Forecast f = new GJaxbCommandResponse.ForGiveWheatherForecastResponse.Forecast();
            f.setDate(dates.get(i).asText());
            f.setTemperatureMax(getDoubleAt(tmax, i, Double.NaN));
            f.setTemperatureMin(getDoubleAt(tmin, i, Double.NaN));
            f.setRainPrecipitation(getDoubleAt(precip, i, 0.0));
            f.setWeatherCode(getIntAt(wcode, i, -1));
            f.setWeatherLabel(wmoToEn(getIntAt(wcode, i, -1)));
            f.setWindSpeedMax(getDoubleAt(windMax, i, Double.NaN));
            f.setWindGustsMax(getDoubleAt(gustMax, i, Double.NaN));
            f.setWindDirectionDominant(getIntAt(windDir, i, 0));

            e.getForGiveWheatherForecastResponse().getForecast().add(f);
        }

        // Lists each day's label with its date, e.g. "...: 2025-01-01 Clear sky, 2025-01-02 Overcast",
        // then today's temperatures, precipitation and wind. The chatbot summary below replaces this
        // text in the response.
        String outputMsg = null;
        // For example, a min of 3.2 and a max of 11 give "3.2 / 11.0 °C"; the decimal separator
        // follows the default locale through formatNum.
        String todayTemperatures = formatNum(getDoubleAt(tmin, todayIdx, Double.NaN)) + " / " + formatNum(getDoubleAt(tmax, todayIdx, Double.NaN)) + " °C";
        String todayRainOnlyText = todayRainOnly != null ? formatNum(todayRainOnly) : "NA";
        if (userLanguage == UserTools.Language.FR) {
            outputMsg = "Les dernières prévisions météorologiques sont les suivantes : "
                    + String.join(", ", e.getForGiveWheatherForecastResponse().getForecast().stream().map(f -> f.getDate() + " " + f.getWeatherLabel()).toList())
                    + ". Aujourd'hui, " + dates.get(todayIdx).asText() + " : " + todayTemperatures + ", précipitations " + formatNum(todayPrecip) + " mm (pluie " + todayRainOnlyText + " mm), vent " + formatNum(todayWind) + " km/h, rafales " + formatNum(todayGust) + " km/h, direction " + todayDirDeg + "°";
        } else {
            outputMsg = "The latest weather forecast updates are as follows: " + String.join(", ", e.getForGiveWheatherForecastResponse().getForecast().stream().map(f -> f.getDate() + " " + f.getWeatherLabel()).toList())
                    + ". Today, " + dates.get(todayIdx).asText() + ": " + todayTemperatures + ", precipitation " + formatNum(todayPrecip) + " mm (rain " + todayRainOnlyText + " mm), wind " + formatNum(todayWind) + " km/h, gusts " + formatNum(todayGust) + " km/h, direction " + todayDirDeg + "°";
        }
        // A second network call; if the chatbot fails or returns no summary, the exception
        // propagates and the forecast list built above is lost.
        e.setCommandOutputMessage(summarizeTodayWeather(outputMsg, userLanguage));
        e.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return e;
    }


    /**
     * Sends the digest as the user message with a system prompt asking for a JSON object holding a
     * summary in the requested language, and returns that summary string. The chatbot context
     * comes from getContext(), so a context must be available on this tool.
     */
    public String summarizeTodayWeather(@Named("today") String forecasts, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setContext(getContext().newChatbotContext());

        String systemMsg = """
                Please provide me with a brief summary of today's weather, highlighting what might lead to potential future risks or existing alerts such as: strong winds, storms, rain, fog, fires, traffic jams, floods, etc.
                Respond in the user's language: $userLanguage (FR: for French, EN: for English)
                The output must be a json object:
                "{
                "   summary: ... (string: summary of today's weather)" +
                "}
                """;
        // The enum name is substituted, so FR puts "FR" in the prompt.
        systemMsg = systemMsg.replace("$userLanguage", userLanguage.name());
        query.setSystemMessage(systemMsg);
        query.getUserMessage().add(forecasts);
        GJaxbQueryResponse queryResponse = aiChatbotClient.query(query);
        // The reply must be a JSON object with a string "summary"; anything else makes org.json
        // throw a JSONException.
        JSONObject returnObj = new JSONObject(queryResponse.getResponse());
        return returnObj.getString("summary");
    }


    // -------------------- HTTP & Parsing utils --------------------

    private static JsonNode getJson(HttpUrl url) throws IOException {
        // Requests JSON explicitly; the reply is parsed as JSON whatever its declared type.
        Request req = new Request.Builder().url(url).header("Accept", "application/json").build();
        // try-with-resources closes the response on every path, including the thrown IOExceptions.
        try (Response r = HTTP.newCall(req).execute()) {
            if (!r.isSuccessful()) {
                // A non-2xx status becomes an IOException carrying the status code, the message
                // and the body text, so callers see the service's own error.
                String errBody = (r.body() != null) ? r.body().string() : "<no body>";
                throw new IOException("HTTP " + r.code() + " " + r.message() + " — " + errBody);
            }
            if (r.body() == null) throw new IOException("Empty response body for: " + url);
            // The body can be read only once, so it is read here straight into a Jackson tree.
            return JSON.readTree(r.body().string());
        }
    }

    /**
     * Returns the first element of a JSON array, or empty for null, a non-array or an empty array.
     */
    private static Optional<JsonNode> firstArrayElem(JsonNode arr) {
        if (arr != null && arr.isArray()) {
            Iterator<JsonNode> it = arr.elements();
            return it.hasNext() ? Optional.of(it.next()) : Optional.empty();
        }
        return Optional.empty();
    }

    /**
     * Returns the first index whose text parses as an ISO date equal to target. Entries that do
     * not parse are skipped instead of stopping the search.
     */
    private static Optional<Integer> indexOfDate(JsonNode dates, LocalDate target) {
        for (int i = 0; i < dates.size(); i++) {
            try {
                if (LocalDate.parse(dates.get(i).asText()).equals(target)) return Optional.of(i);
            } catch (DateTimeParseException ignore) {
            }
        }
        return Optional.empty();
    }

    /**
     * ZoneId.of throws for unknown or malformed ids; any such failure falls back to the server's
     * default zone.
     */
    private static ZoneId safeZoneId(String id) {
        try {
            return ZoneId.of(id);
        } catch (Exception e) {
            return ZoneId.systemDefault();
        }
    }

    /**
     * Returns def when the node is not an array, when idx is out of range, or when the entry is
     * null. Other values go through Jackson's asDouble with the same default, so non-numeric text
     * also yields def.
     */
    private static double getDoubleAt(JsonNode arr, int idx, double def) {
        if (arr == null || !arr.isArray() || idx < 0 || idx >= arr.size()) return def;
        JsonNode n = arr.get(idx);
        return (n == null || n.isNull()) ? def : n.asDouble(def);
    }

    /**
     * Keeps null distinct from zero so the caller can print "NA" instead of "0.0" for missing pure
     * rain.
     */
    private static Double getNullableDoubleAt(JsonNode arr, int idx) {
        if (arr == null || !arr.isArray() || idx < 0 || idx >= arr.size()) return null;
        JsonNode n = arr.get(idx);
        return (n == null || n.isNull()) ? null : n.asDouble();
    }

    /**
     * Same bounds and null rules as getDoubleAt, returning def for any out-of-range or null entry.
     */
    private static int getIntAt(JsonNode arr, int idx, int def) {
        if (arr == null || !arr.isArray() || idx < 0 || idx >= arr.size()) return def;
        JsonNode n = arr.get(idx);
        return (n == null || n.isNull()) ? def : n.asInt(def);
    }

    /**
     * NaN, the default for missing values, prints as "NA"; anything else prints with one decimal,
     * so 7.25 becomes "7.3" in a locale using a dot.
     */
    private static String formatNum(double v) {
        if (Double.isNaN(v)) return "NA";
        return String.format("%.1f", v);
    }

    /**
     * Codes not listed here, including the -1 used for a missing code, map to "Unknown".
     */
    private static String wmoToEn(int code) {
        return switch (code) {
            case 0 -> "Clear sky";
            case 1 -> "Mainly clear";
            case 2 -> "Partly cloudy";
            case 3 -> "Overcast";
            case 45 -> "Fog";
            case 48 -> "Depositing rime fog";
            case 51 -> "Light drizzle";
            case 53 -> "Moderate drizzle";
            case 55 -> "Dense drizzle";
            case 56 -> "Light freezing drizzle";
            case 57 -> "Dense freezing drizzle";
            case 61 -> "Slight rain";
            case 63 -> "Moderate rain";
            case 65 -> "Heavy rain";
            case 66 -> "Light freezing rain";
            case 67 -> "Heavy freezing rain";
            case 71 -> "Slight snow";
            case 73 -> "Moderate snow";
            case 75 -> "Heavy snow";
            case 77 -> "Snow grains";
            case 80 -> "Rain showers (slight)";
            case 81 -> "Rain showers (moderate)";
            case 82 -> "Rain showers (violent)";
            case 85 -> "Snow showers (slight)";
            case 86 -> "Snow showers (heavy)";
            case 95 -> "Thunderstorm";
            case 96 -> "Thunderstorm with slight hail";
            case 99 -> "Thunderstorm with heavy hail";
            default -> "Unknown";
        };
    }
}
