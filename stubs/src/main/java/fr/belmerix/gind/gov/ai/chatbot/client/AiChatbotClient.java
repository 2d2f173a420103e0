package fr.belmerix.gind.gov.ai.chatbot.client;

import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventProblemsFromNews;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventProblemsFromNewsResponse;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQuery;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;

import java.text.Normalizer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Stand-in for the AI chatbot service's client. The service is a language model front; this plain
 * in-process stand-in has no language model: a query's summary is its user messages, and the
 * problems of a news item are the hazards that its text names from a short word list, alerts
 * (Actuality) when the text speaks of an alert or a warning, else risks (Potentiality).
 */
public final class AiChatbotClient {
    private static final Map<String, String> HAZARDS = new LinkedHashMap<>();
    private static final Pattern ALERT = Pattern.compile("\\b(alert|warning|alerte|vigilance|avertissement)");

    static {
        for (String[] hazard : new String[][]{
                {"Flood", "flood", "inond", "crue"}, {"Storm", "storm", "thunderstorm", "tempete", "orage"},
                {"Wind", "wind", "vent"}, {"Fire", "fire", "incendie", "feu"}, {"Rain", "rain", "pluie", "pluvi"},
                {"Snow", "snow", "neige"}, {"Heat", "heat", "canicule", "chaleur"}, {"Fog", "fog", "brouillard"},
                {"Traffic jam", "traffic jam", "embouteillage", "bouchon"}}) {
            for (int i = 1; i < hazard.length; i++) {
                HAZARDS.put(hazard[i], hazard[0]);
            }
        }
    }

    private AiChatbotClient() {
    }

    public static AiChatbot createClient(String url) {
        return new AiChatbot() {
            @Override
            public GJaxbQueryResponse query(GJaxbQuery parameters) {
                GJaxbQueryResponse response = new GJaxbQueryResponse();
                response.setResponse(new JSONObject().put("summary", String.join("\n", parameters.getUserMessage())).toString());
                return response;
            }

            @Override
            public GJaxbInventProblemsFromNewsResponse inventProblemsFromNews(GJaxbInventProblemsFromNews parameters) {
                GJaxbInventProblemsFromNewsResponse response = new GJaxbInventProblemsFromNewsResponse();
                for (GJaxbInventProblemsFromNews.News news : parameters.getNews()) {
                    GJaxbInventProblemsFromNewsResponse.NewsOutput output = new GJaxbInventProblemsFromNewsResponse.NewsOutput();
                    output.setNewsId(news.getNewsId());
                    output.setGenericModel(problems(news.getNewsId(), news.getText()));
                    response.getNewsOutput().add(output);
                }
                return response;
            }
        };
    }

    private static GJaxbGenericModel problems(String newsId, String text) {
        String folded = Normalizer.normalize(String.valueOf(text), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase();
        String type = ALERT.matcher(folded).find() ? "Actuality" : "Potentiality";
        GJaxbGenericModel model = new GJaxbGenericModel();
        HAZARDS.entrySet().stream()
                .filter(h -> Pattern.compile("\\b" + h.getKey()).matcher(folded).find())
                .map(Map.Entry::getValue).distinct()
                .forEach(hazard -> {
                    GJaxbNode node = new GJaxbNode();
                    node.setId(newsId + "_" + hazard);
                    node.setType(GenericModelHelper.collab(type));
                    GJaxbProperty name = new GJaxbProperty();
                    name.setName("name");
                    name.setValue(hazard);
                    node.getProperty().add(name);
                    model.getNode().add(node);
                });
        return model;
    }
}
