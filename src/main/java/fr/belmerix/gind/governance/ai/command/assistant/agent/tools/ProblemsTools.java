/*
 * Agent tools that report and detect "problems", meaning alerts and risks, for the command
 * assistant. showAlerts queries the governance graph through the CoreGov client for active nodes
 * of three collaboration types and lists them. Each of the two detection tools wraps its input as
 * "news" items and sends them to the chatbot service's inventProblemsFromNews. From every returned
 * generic model, nodes typed collab("Actuality") count as alerts and nodes typed
 * collab("Potentiality") as risks. All three methods fill a GJaxbCommandResponse with a bilingual
 * text message and a message type, and the detection tools add structured per-item results. Every
 * call reads the knowledge space and chatbot context from the inherited getContext().
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventProblemsFromNews;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbInventProblemsFromNewsResponse;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import jakarta.inject.Named;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProblemsTools extends AbstractAiTool {

    private static final Logger LOG = LoggerFactory.getLogger(ProblemsTools.class.getName());
    /**
     * Both clients are supplied once through the constructor and reused for every tool call.
     */
    private CoreGov coreGovClient= null;
    private AiChatbot aiChatbotClient = null;

    public ProblemsTools(CoreGov coreGovClient, AiChatbot aiChatbotClient) {
        this.coreGovClient = coreGovClient;
        this.aiChatbotClient = aiChatbotClient;
    }

    @Tool("Let me know if there is an alert.")
    @ToolDoc(
            semantics = {
                    "Tell me if there is an alert",
                    "Do you see any alerts?"
            },
            rules = {
                    "If the utterance contains alert/actuality → showAlerts().",
                    "The userLanguage is either EN (for English) or FR (for French)",
                    "Returns actualities or potentialities in database"
            }
          )
    public GJaxbCommandResponse showAlerts(@Named("userLanguage") UserTools.Language userLanguage) {
        // The response is tagged with this method; everything below only fills in its message and
        // type.
        GJaxbCommandResponse commandResponse = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        try {
            // Builds one query matching nodes that carry the ACTIVE label and any of the three
            // collab() labels, each wrapped in backticks so the generated label is used verbatim;
            // it returns the matching nodes.
            String query="MATCH (n:ACTIVE&(`"+ GenericModelHelper.collab("Actuality") +"`|" + "`"+ GenericModelHelper.collab("Risk") +"`|" + "`"+ GenericModelHelper.collab("Opportunity") +"`)) RETURN n";
            GJaxbQuery reqQuery =new GJaxbQuery();
            reqQuery.setQuery(query);
            // An empty knowledge-space object is always attached; its collaboration and knowledge
            // names are copied only when the context has a selected space, otherwise they stay
            // unset.
            reqQuery.setSelectedKnowledgeSpace(new GJaxbSelectedKnowledgeSpace());
            if (getContext().getSelectedKnowledgeSpace()!=null){
                reqQuery.getSelectedKnowledgeSpace().setCollaborationName(getContext().getSelectedKnowledgeSpace().getCollaborationName());
                reqQuery.getSelectedKnowledgeSpace().setKnowledgeName(getContext().getSelectedKnowledgeSpace().getKnowledgeName());
            }
            // Only FaultMessage is caught below; any other exception from the query or the loop
            // propagates to the caller.
            GJaxbQueryResponse respQuery= coreGovClient.query(reqQuery);
            // Set before the branch, so both the "no alerts" and the "alerts found" outcomes are
            // reported as SUCCESS.
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
            // A null response, a null single result, a null model, or an empty node list all count
            // as "no alerts".
            if (respQuery==null || respQuery.getSingle()==null || respQuery.getSingle().getGenericModel()==null || respQuery.getSingle().getGenericModel().getNode().isEmpty()) {
                if (userLanguage == UserTools.Language.FR) {
                    commandResponse.setCommandOutputMessage("Aucune alerte n'a été détectée, mais ne vous inquiétez pas, je vous tiendrai informé si des alertes surviennent.");
                } else {
                    commandResponse.setCommandOutputMessage("No alerts were detected, but don't worry, I'll let you know if any alerts occur.");
                }
            }else {
                String outputMsg = "";
                if (userLanguage == UserTools.Language.FR) {
                    outputMsg = "Alertes trouvées dans la base de données : \n";
                } else {
                    outputMsg = "Alerts found in the database: \n";
                }
                for (GJaxbNode node : respQuery.getSingle().getGenericModel().getNode()) {
                    // One line per node, e.g. "\t- Flood on A1 (Actuality)\n" when the node's name
                    // is "Flood on A1" and its type's local part is "Actuality".
                    outputMsg += "\t- " + GenericModelHelper.getName(node) + " (" + node.getType().getLocalPart() + ")\n";
                }
                commandResponse.setCommandOutputMessage(outputMsg);
            }
        } catch (FaultMessage ex) {
            // A service fault becomes an ERROR response carrying the fault message, and nothing is
            // thrown.
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            if (userLanguage == UserTools.Language.FR) {
                commandResponse.setCommandOutputMessage("Erreur lors de la requête des alertes : " + ex.getMessage());
            } else {
                commandResponse.setCommandOutputMessage("Error while querying alerts: " + ex.getMessage());
            }
            LOG.error("Error while querying alerts", ex);
        }
        return commandResponse;
    }


    @Tool("Try to detect place and problems (alerts or risks) from the user message.")
    @ToolDoc(
            semantics = {
                    "finds alerts from the {user message} and the {place}",
                    "finds risks from this {user message} and {place} given",
                    "detect alerts from this {user message} and {place} given",
                    "detect risks from this {user message} and {place} given"
            },
            rules = {
                    "If the utterance contains alert/actuality/risk/potentiality + {user message} + {place} → detectProblemsFromThisInformation(<user message>, <place>).",
                    "The {user message} can contain news, weather forecast, or any other information about the situation on the {place}.",
                    "The userLanguage is either EN (for English) or FR (for French).",
                    "Pass the {user message} and {place} given mentioned.",
                    "Returns the problems found (zero, one, or multiple)"
            }
          )
    public GJaxbCommandResponse detectProblemsFromThisInformation(@Named("user_message") String user_message, @Named("place") String place, @Named("userLanguage") UserTools.Language userLanguage) {
        // Treats the whole user message as a single news item. The place parameter is not read.
        GJaxbCommandResponse commandResponse = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        try {
            commandResponse.setForDetectProblemsFromNewsAndWeatherForecast(new GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast());
            GJaxbInventProblemsFromNews request = new GJaxbInventProblemsFromNews();
            request.setContext(getContext().newChatbotContext());
            GJaxbInventProblemsFromNews.News news = new GJaxbInventProblemsFromNews.News();
            // A fresh random id is used on each call; nothing maps it back, since the only item is
            // the user message itself.
            news.setNewsId("news_" + UUID.randomUUID().toString());
            news.setText(user_message);
            request.getNews().add(news);
            GJaxbInventProblemsFromNewsResponse response = aiChatbotClient.inventProblemsFromNews(request);
            String outputMsg = "";
            for (GJaxbInventProblemsFromNewsResponse.NewsOutput newsOutput : response.getNewsOutput()) {
                GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput detectedNewsOutput = new GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput();
                // Every output entry is titled with the full user message, since it is the only
                // input item.
                detectedNewsOutput.setNewsTitle(user_message);
                // Nodes are split by type among those in the returned model. For a model with an
                // Actuality "Flood" and a Potentiality "Landslide", outputMsg becomes "\t-
                // Flood(alert); \n\t- Landslide(risk); \n".
                List<GJaxbNode> alerts = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Actuality"), newsOutput.getGenericModel().getNode());
                List<GJaxbNode> risks = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Potentiality"), newsOutput.getGenericModel().getNode());
                for (GJaxbNode alert : alerts) {
                    detectedNewsOutput.getAlertDetected().add(GenericModelHelper.getName(alert));
                    outputMsg += "\t- " + GenericModelHelper.getName(alert) + "(alert); " + "\n";
                }
                for (GJaxbNode risk : risks) {
                    detectedNewsOutput.getRiskDetected().add(GenericModelHelper.getName(risk));
                    outputMsg += "\t- " + GenericModelHelper.getName(risk) + "(risk); " + "\n";
                }
                commandResponse.getForDetectProblemsFromNewsAndWeatherForecast().getNewsOutput().add(detectedNewsOutput);
            }
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
            if (userLanguage == UserTools.Language.FR) {
                commandResponse.setCommandOutputMessage("Problèmes détectés à partir des informations fournies : " + outputMsg);
            } else {
                commandResponse.setCommandOutputMessage("Problems detected from news and weather forecast: " + outputMsg);
            }
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        }catch (Exception ex){
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            if (userLanguage == UserTools.Language.FR) {
                commandResponse.setCommandOutputMessage("Erreur lors de la détection des problèmes à partir des informations fournies : " + ex.getMessage());
            } else {
                commandResponse.setCommandOutputMessage("Error while detecting problems from detectProblemsFromThisInformation: " + ex.getMessage());
            }
            LOG.error("Error while detecting problems from detectProblemsFromThisInformation", ex);
        }
        return commandResponse;
    }

    @Tool("Try to detect problems (alerts or risks) from the situation (news and weather) on a given place.")
    @ToolDoc(
            semantics = {
                    "finds alerts on {place}",
                    "finds risks on {place}",
                    "detect alerts on {place}",
                    "detect risks on {place}"
            },
            rules = {
                    "If the utterance contains alert/actuality/risk/potentiality + {place} → detectProblemsFromNewsAndWeatherForecast(<news>, <weatherForecast>, <place>).",
                    "The {place} is where the news and weather forecast are related to.",
                    "The userLanguage is either EN (for English) or FR (for French).",
                    "Pass the {news} (obtained via the 'GiveNews' tool - can be null) and {weather} forecast (obtained via the 'GiveWeather' tool - can be null) for the place mentioned.",
                    "Returns the problems found (zero, one, or multiple)"
            }
          )
    public GJaxbCommandResponse detectProblemsFromNewsAndWeatherForecast(@Named("news") GJaxbCommandResponse news, @Named("weatherForecast") GJaxbCommandResponse weatherForecasts, @Named("place") String place, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
        // Combines article titles from a giveNews response and the first forecast of a weather
        // response into news items, and either input may be null. The place parameter is not read;
        // the "throws Exception" clause never applies in practice, because the body catches every
        // Exception.
        GJaxbCommandResponse commandResponse = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        try {
            commandResponse.setForDetectProblemsFromNewsAndWeatherForecast(new GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast());
            GJaxbInventProblemsFromNews request = new GJaxbInventProblemsFromNews();
            request.setContext(getContext().newChatbotContext());
            // Maps each generated id to its article title so that outputs can be labelled after
            // the chatbot call.
            Map<String,String> newsIdMap = new HashMap<>();
            if (news != null && news.getForGiveNewsResponse() != null) {
                // Each article title becomes its own news item with a random "news_" id, so
                // outputs can be reported per article.
                request.getNews().addAll(news.getForGiveNewsResponse().getArticle().stream().map(article -> {
                    GJaxbInventProblemsFromNews.News newsItem = new GJaxbInventProblemsFromNews.News();
                    newsItem.setNewsId("news_" + UUID.randomUUID().toString());
                    newsItem.setText(article.getTitle());
                    newsIdMap.put(newsItem.getNewsId(), article.getTitle());
                    return newsItem;
                }).toList());
            }
            // Only the first forecast's label is used. An empty forecast list makes get(0) throw,
            // which the catch below turns into an ERROR response.
            if (weatherForecasts != null && weatherForecasts.getForGiveWheatherForecastResponse() != null) {
                GJaxbInventProblemsFromNews.News weatherNews = new GJaxbInventProblemsFromNews.News();
                // The "weather_" id is never put into newsIdMap, so the output for this item gets
                // a null title.
                weatherNews.setNewsId("weather_" + UUID.randomUUID().toString());
                if (userLanguage == UserTools.Language.FR) {
                    weatherNews.setText("Le temps aujourd'hui est " + weatherForecasts.getForGiveWheatherForecastResponse().getForecast().get(0).getWeatherLabel());
                } else {
                    weatherNews.setText("The weather today is " + weatherForecasts.getForGiveWheatherForecastResponse().getForecast().get(0).getWeatherLabel());
                }
                request.getNews().add(weatherNews);
            }
            GJaxbInventProblemsFromNewsResponse response = aiChatbotClient.inventProblemsFromNews(request);
            String outputMsg="";
            for (GJaxbInventProblemsFromNewsResponse.NewsOutput newsOutput : response.getNewsOutput()) {
                GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput detectedNewsOutput = new GJaxbCommandResponse.ForDetectProblemsFromNewsAndWeatherForecast.NewsOutput();
                // Outputs whose id is not in newsIdMap, such as the weather item's, get a null
                // title.
                detectedNewsOutput.setNewsTitle(newsIdMap.get(newsOutput.getNewsId()));
                List<GJaxbNode> alerts = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Actuality"), newsOutput.getGenericModel().getNode());
                List<GJaxbNode> risks = GenericModelHelper.findNodesByType(GenericModelHelper.collab("Potentiality"), newsOutput.getGenericModel().getNode());
                for (GJaxbNode alert : alerts) {
                    detectedNewsOutput.getAlertDetected().add(GenericModelHelper.getName(alert));
                    outputMsg += "\t- "+GenericModelHelper.getName(alert) + "(alert); " + "\n";
                }
                for (GJaxbNode risk : risks) {
                    detectedNewsOutput.getRiskDetected().add(GenericModelHelper.getName(risk));
                    outputMsg += "\t- "+GenericModelHelper.getName(risk) + "(risk); " + "\n";
                }
                commandResponse.getForDetectProblemsFromNewsAndWeatherForecast().getNewsOutput().add(detectedNewsOutput);
            }
            // When no alert or risk is found, outputMsg is empty and the message ends right after
            // the colon, still as SUCCESS.
            if (userLanguage == UserTools.Language.FR) {
                commandResponse.setCommandOutputMessage("Problèmes détectés à partir des informations fournies : " + outputMsg);
            } else {
                commandResponse.setCommandOutputMessage("Problems detected from news and weather forecast: " + outputMsg);
            }
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        }catch (Exception ex){
            // Any failure, including the empty-forecast case, yields an ERROR response with the
            // exception message.
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            if (userLanguage == UserTools.Language.FR) {
                commandResponse.setCommandOutputMessage("Erreur lors de la détection des problèmes à partir des news et prévisions météo : " + ex.getMessage());
            } else {
                commandResponse.setCommandOutputMessage("Error while detecting problems from news and weather forecast: " + ex.getMessage());
            }
            LOG.error("Error while detecting problems from news and weather forecast", ex);
        }
        return commandResponse;
    }
}
