/*
 * Tests the map, geocoding, news, weather and problem-detection tools, and also the geocoder
 * helpers called directly. The tests run after StandIns.start, with a shared ToolsManager whose
 * context has no knowledge space. Expected coordinates, articles and addresses are what the local
 * services reached by the helpers return. Several tests check how each tool sorts outcomes into
 * SUCCESS, WARNING and ERROR and which message it builds. The last test feeds real giveNews and
 * giveWheatherForecast responses into detectProblemsFromNewsAndWeatherForecast, so it depends on
 * those two tools' outputs.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode.GeocoderHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode.NominatimGeocoderHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode.SmartGeocoderHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools.Language;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.standin.StandIns;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PlacesNewsWeatherTest {
    private static ToolsManager tools;

    @BeforeAll
    static void initialize() throws Exception {
        StandIns.start();
        tools = ToolsManagerTest.initialized();
        // The context carries a null knowledge space, unlike GoodsSensorsAlertsTest, because these
        // tools are checked without one.
        tools.setContext(new AiContext(null));
    }

    @Test
    void zoomToPlaceGeocodesTheKnownPlace() {
        GJaxbCommand.ForZoomToPlaceMapResponse zoom = tools.getToolByClass(MapUiTools.class).zoomToPlace("Saint-Etienne").getForZoomToPlaceMapResponse();
        assertEquals(45.4397, zoom.getPoint().getLatitude());
        assertEquals(4.3872, zoom.getPoint().getLongitude());
        // Zooming to a named place uses zoom level 14.
        assertEquals(14, zoom.getZoom());
    }

    @Test
    void smartGeocoderAsksGoogleWithAKeyAndFallsBackToNominatimOnAMiss() {
        // Two keys drive the two paths: this one is accepted by the geocoding endpoint, and the
        // next one is refused, which forces the switch to Nominatim.
        SmartGeocoderHelper google = new SmartGeocoderHelper("stand-in-key", "fr");
        assertEquals(48.8566, google.geocodeCity("Paris").getLatitude());
        // After a lookup answered through Google, the active provider reports GOOGLE.
        assertEquals(SmartGeocoderHelper.Provider.GOOGLE, google.getActiveProvider());
        assertEquals("Place Bellecour", google.reverseGeocode(45.76, 4.83).road);

        SmartGeocoderHelper refused = new SmartGeocoderHelper("revoked-key", "fr");
        GJaxbPointType point = refused.geocodeCity("Lyon");
        // With the refused key the helper switches to Nominatim and reports it as active, yet it
        // still returns Lyon's coordinates.
        assertEquals(SmartGeocoderHelper.Provider.NOMINATIM, refused.getActiveProvider());
        assertEquals(45.764, point.getLatitude());
        // An unknown place gives a point with no latitude set, like the empty point
        // GoogleGeocoderHelper returns when nothing is found.
        assertEquals(null, refused.geocodeCity("Atlantis").getLatitude());
    }

    @Test
    void nominatimReverseGeocodesToTheNearestPlaceWithinRange() {
        GeocoderHelper.Address address = new NominatimGeocoderHelper().reverseGeocode(48.85, 2.35);
        // toSingleLine joins the address parts with ", ", from the house number up to the country.
        assertEquals("1, Place de l'Hôtel de Ville, 75004, Paris, Île-de-France, France", address.toSingleLine());
        assertEquals("fr", address.countryCode);
        // A latitude of 91 lies outside -90..90 and is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> new NominatimGeocoderHelper().reverseGeocode(91, 2.35));
    }

    @Test
    void nominatimExpandsABareLanguageCodeAndKeepsAHeaderAsGiven() {
        NominatimGeocoderHelper nominatim = new NominatimGeocoderHelper();
        nominatim.setLanguage("de");
        // A bare language code is expanded to an Accept-Language value with a region and a q
        // weight, so "de" becomes "de-DE,de;q=0.9".
        assertEquals("de-DE,de;q=0.9", nominatim.getLanguage());
        nominatim.setLanguage(" ");
        // A blank value is ignored, and the previous expanded value is kept.
        assertEquals("de-DE,de;q=0.9", nominatim.getLanguage());
        nominatim.setLanguage("en-GB,en;q=0.8");
        // A value that already has header form is stored unchanged, not expanded again.
        assertEquals("en-GB,en;q=0.8", nominatim.getLanguage());
    }

    @Test
    void giveNewsKeepsOneArticlePerTitleAndReportsErrorsAndMisses() throws Exception {
        NewsTools news = tools.getToolByClass(NewsTools.class);
        GJaxbCommandResponse paris = news.giveNews("Paris", Language.EN);
        assertEquals(GJaxbMessageType.SUCCESS, paris.getCommandOutputMessageType());
        // Only two articles remain for Paris once articles sharing a title are reduced to one.
        assertEquals(2, paris.getForGiveNewsResponse().getArticle().size());
        assertTrue(paris.getForGiveNewsResponse().getArticle().stream().anyMatch(a -> a.getTitle().equals("Embouteillages records sur le périphérique")));
        assertTrue(paris.getCommandOutputMessage().startsWith("2 articles detected for Paris: "), paris.getCommandOutputMessage());

        GJaxbCommandResponse blank = news.giveNews(" ", Language.EN);
        assertEquals(GJaxbMessageType.ERROR, blank.getCommandOutputMessageType());
        // A blank query is an ERROR whose message includes the required-query text.
        assertTrue(blank.getCommandOutputMessage().contains("The query is required."));

        GJaxbCommandResponse unknown = news.giveNews("Atlantis", Language.FR);
        assertEquals(GJaxbMessageType.WARNING, unknown.getCommandOutputMessageType());
        // With Language.FR the no-result WARNING is worded in French, so userLanguage selects the
        // language of the message.
        assertEquals("Aucune actualité trouvée pour : Atlantis", unknown.getCommandOutputMessage());
    }

    @Test
    void giveWheatherForecastGivesSevenLabelledDaysOrCityNotFound() throws Exception {
        WeatherTools weather = tools.getToolByClass(WeatherTools.class);
        GJaxbCommandResponse lyon = weather.giveWheatherForecast("Lyon", Language.EN);
        assertEquals(GJaxbMessageType.SUCCESS, lyon.getCommandOutputMessageType());
        // Seven daily forecasts are expected, and none of them carries the "Unknown" label.
        assertEquals(7, lyon.getForGiveWheatherForecastResponse().getForecast().size());
        assertTrue(lyon.getForGiveWheatherForecastResponse().getForecast().stream().noneMatch(f -> f.getWeatherLabel().equals("Unknown")));
        GJaxbCommandResponse.ForGiveWheatherForecastResponse.Forecast today = lyon.getForGiveWheatherForecastResponse().getForecast().get(0);
        // The summary opens with the first day's date and label, then repeats today's details,
        // including wind in km/h and gusts.
        assertTrue(lyon.getCommandOutputMessage().startsWith("The latest weather forecast updates are as follows: " + today.getDate() + " " + today.getWeatherLabel() + ", "), lyon.getCommandOutputMessage());
        assertTrue(lyon.getCommandOutputMessage().contains(". Today, " + today.getDate() + ": "), lyon.getCommandOutputMessage());
        assertTrue(lyon.getCommandOutputMessage().contains(" km/h, gusts "), lyon.getCommandOutputMessage());

        GJaxbCommandResponse unknown = weather.giveWheatherForecast("Atlantis", Language.EN);
        assertEquals(GJaxbMessageType.ERROR, unknown.getCommandOutputMessageType());
        // An unknown city ends as an ERROR with a "City not found" message naming the city.
        assertEquals("City not found: Atlantis", unknown.getCommandOutputMessage());
    }

    @Test
    void detectProblemsFromThisInformationFindsTheAlertThatTheTextNames() {
        GJaxbCommandResponse problems = tools.getToolByClass(ProblemsTools.class).detectProblemsFromThisInformation("Flood alert on the river", "Paris", Language.EN);
        assertEquals(GJaxbMessageType.SUCCESS, problems.getCommandOutputMessageType());
        // The word "Flood" in the text is reported as an alert for the place.
        assertEquals(List.of("Flood"), problems.getForDetectProblemsFromNewsAndWeatherForecast().getNewsOutput().get(0).getAlertDetected());
        // Each problem is written as a tab, its name, its kind in parentheses and "; ", and the
        // message ends with a newline.
        assertEquals("Problems detected from news and weather forecast: \t- Flood(alert); \n", problems.getCommandOutputMessage());
    }

    @Test
    void detectProblemsFromNewsAndWeatherForecastGivesOneOutputPerArticleAndTheWeatherRisks() throws Exception {
        GJaxbCommandResponse news = tools.getToolByClass(NewsTools.class).giveNews("Paris", Language.EN);
        GJaxbCommandResponse weather = null;
        // Cities are tried in order, stopping at the first whose first-day label is not one of the
        // four calm labels; when none qualifies, London's forecast is used.
        for (String place : List.of("Paris", "Lyon", "Saint-Étienne", "Marseille", "London")) {
            weather = tools.getToolByClass(WeatherTools.class).giveWheatherForecast(place, Language.EN);
            if (!Set.of("Clear sky", "Mainly clear", "Partly cloudy", "Overcast").contains(weather.getForGiveWheatherForecastResponse().getForecast().get(0).getWeatherLabel())) {
                break;
            }
        }
        ProblemsTools problemsTools = tools.getToolByClass(ProblemsTools.class);
        List<GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput> outputs =
                problemsTools.detectProblemsFromNewsAndWeatherForecast(news, weather, "Paris", Language.EN).getForDetectProblemsFromNewsAndWeatherForecast().getNewsOutput();

        // Three outputs are expected: one for each of the two Paris articles, plus one for the
        // weather.
        assertEquals(3, outputs.size());
        GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput flood = outputs.stream().filter(o -> "Alerte inondation : la Seine en crue à Paris".equals(o.getNewsTitle())).findFirst().orElseThrow();
        assertEquals(List.of("Flood"), flood.getAlertDetected());
        GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput traffic = outputs.stream().filter(o -> "Embouteillages records sur le périphérique".equals(o.getNewsTitle())).findFirst().orElseThrow();
        assertEquals(List.of("Traffic jam"), traffic.getRiskDetected());
        // The weather output has no news title and reports at least one risk.
        assertTrue(outputs.stream().anyMatch(o -> o.getNewsTitle() == null && !o.getRiskDetected().isEmpty()));

        // Clearing the forecast list in place leaves the same weather response with no days, and
        // detection then reports an ERROR with the generic prefix.
        weather.getForGiveWheatherForecastResponse().getForecast().clear();
        GJaxbCommandResponse empty = problemsTools.detectProblemsFromNewsAndWeatherForecast(news, weather, "Paris", Language.EN);
        assertEquals(GJaxbMessageType.ERROR, empty.getCommandOutputMessageType());
        assertTrue(empty.getCommandOutputMessage().startsWith("Error while detecting problems from news and weather forecast: "));
    }
}
