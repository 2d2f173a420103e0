/*
 * Fetches recent news articles about a place from the GNews search API and turns them into a
 * command response carrying both the article list and an LLM-written summary. giveNews checks the
 * API key, sends one HTTP GET and parses the JSON "articles" array. It keeps one article per
 * distinct title, then builds a short count-plus-titles text. That text goes to summarizeNews,
 * which sends it to the chatbot service with a system prompt and returns the "summary" field of
 * the JSON reply.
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

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsTools extends AbstractAiTool {

    private static final Logger LOG = LoggerFactory.getLogger(NewsTools.class);
    /**
     * Resolved once when the class loads, so changing GNEWS_URL later has no effect until restart;
     * if GNEWS_URL is not a well-formed http(s) URL, HttpUrl.parse returns null and giveNews fails
     * with a NullPointerException.
     */
    private static final String GNEWS_URL = Objects.requireNonNullElse(System.getenv("GNEWS_URL"), "https://gnews.io/api/v4/search");
    /**
     * Static and so shared by every instance; each constructor call overwrites it from the
     * environment, and it stays null when the variable is unset.
     */
    private static String API_KEY;
    private AiChatbot aiChatbotClient = null;

    /**
     * A missing key only logs a warning here; the failure is reported later, as an ERROR response
     * from each giveNews call.
     */
    public NewsTools(AiChatbot aiChatbotClient) throws Exception {
        if (System.getenv("GNEWS_API_KEY") == null) {
            LOG.warn("No GNEWS_API_KEY environment variable set. Please set it to use NewsTools.");
        }
        API_KEY = System.getenv("GNEWS_API_KEY");
        this.aiChatbotClient = aiChatbotClient;
    }

    @Tool("Give me the latest news for the place. (already normalized, e.g., 'paris').Return me a quick summary of the articles, emphasizing what could lead to potential future risks or existing alerts such as: strong winds, fires, traffic jams, flooding, etc.")
    @ToolDoc(
            semantics = {
                    "give me the news for [place]",
                    "give me the actualities for [place]",
                    "show me the news for [place]",
                    "show me the actualities for [place]"
            },
            rules = {
                    "If the place is explicitly mentioned → giveNews(<place>, <userLanguage>).",
                    "The userLanguage is either EN (for English) or FR (for French)"
            }
          )
    public GJaxbCommandResponse giveNews(@Named("place") String place, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
        GJaxbCommandResponse commandResponse = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));

        // Checked before any network work, so a missing or blank key costs no HTTP call and no
        // ForGiveNewsResponse is attached.
        if (API_KEY == null || API_KEY.isBlank()) {
            String msg = "No GNEWS_API_KEY environment variable set. Please set it to use NewsTools.";
            LOG.error(msg);
            commandResponse.setCommandOutputMessage(msg);
            commandResponse.setCommandOutputMessageType(GJaxbMessageType.ERROR);
            return commandResponse;
        }

        // The place is recorded before the call, so HTTP-error and no-article responses still
        // carry it.
        commandResponse.setForGiveNewsResponse(new GJaxbCommandResponse.ForGiveNewsResponse());
        commandResponse.getForGiveNewsResponse().setPlace(place);

        // A new client is built on every call. callTimeout caps the whole exchange at 20 s, inside
        // which connecting may take at most 10 s.
        OkHttpClient client = new OkHttpClient.Builder()
                .callTimeout(Duration.ofSeconds(20))
                .connectTimeout(Duration.ofSeconds(10))
                .readTimeout(Duration.ofSeconds(20))
                .build();

        // lang and country are fixed to "fr" whatever userLanguage is; userLanguage only picks the
        // wording of messages and of the summary. At most 10 articles are requested.
        HttpUrl url = HttpUrl.parse(GNEWS_URL).newBuilder()
                .addQueryParameter("q", place)
                .addQueryParameter("lang", "fr")
                .addQueryParameter("country", "fr")
                .addQueryParameter("max", "10")
                .addQueryParameter("apikey", API_KEY)
                .build();

        Request request = new Request.Builder()
                .url(url)
                .get()
                .header("Accept", "application/json")
                .build();

        // Keyed by title so that repeated headlines collapse into one entry.
        Map<String,GJaxbCommandResponse.ForGiveNewsResponse.Article> articlesByTitle = new HashMap<>();
        // try-with-resources closes the response body; I/O errors and timeouts are not caught and
        // propagate to the caller.
        try (Response resp = client.newCall(request).execute()) {
            if (!resp.isSuccessful()) {
                LOG.error("GNews HTTP error {}: {}", resp.code(), resp.message());
                // On a non-2xx status the raw response body, not a translated message, becomes the
                // output message.
                commandResponse.setCommandOutputMessage(resp.body().string());
                commandResponse.setCommandOutputMessageType(GJaxbMessageType.ERROR);
                return commandResponse;
            }

            String body = resp.body().string();
            ObjectMapper mapper = new ObjectMapper();
            JsonNode root = mapper.readTree(body);
            // path() yields a missing node instead of null, so a body without "articles" takes the
            // no-news branch below instead of throwing.
            JsonNode articles = root.path("articles");
            if (!articles.isArray() || articles.isEmpty()) {
                LOG.debug("No article found for: {}", place);
                if (userLanguage == UserTools.Language.FR) {
                    commandResponse.setCommandOutputMessage("Aucune actualité trouvée pour : " + place);
                } else {
                    commandResponse.setCommandOutputMessage("No news found for: " + place);
                }
                commandResponse.setCommandOutputMessageType(GJaxbMessageType.WARNING);
                return commandResponse;
            }

            LOG.debug("Found {} article(s) for: {}", articles.size(), place);
            for (JsonNode a : articles) {
                // asText("") turns absent fields into empty strings, so all untitled articles
                // share the key "" and only the first of them is kept.
                String title = a.path("title").asText("");
                String source = a.path("source").path("name").asText("");
                String publishedAt = a.path("publishedAt").asText("");
                String urlArt = a.path("url").asText("");
                LOG.trace("Article: {} - source={} date={} url={}", title, source, publishedAt, urlArt);

                GJaxbCommandResponse.ForGiveNewsResponse.Article article = new GJaxbCommandResponse.ForGiveNewsResponse.Article();
                article.setTitle(title);
                article.setSource(source);
                article.setPublishedAt(publishedAt);
                article.setUrl(urlArt);

                // Keeps the first article seen for each title; later duplicates are dropped.
                if (!articlesByTitle.containsKey(title)) {
                    articlesByTitle.put(title, article);
                }
            }
        }

        // Articles are added in HashMap iteration order, not in the order GNews returned them.
        commandResponse.getForGiveNewsResponse().getArticle().addAll(articlesByTitle.values());
        String countMsg = articlesByTitle.size() > 1 ? articlesByTitle.size() + " articles" : articlesByTitle.size() == 1 ? "1 article" : "no article";
        if (userLanguage == UserTools.Language.FR) {
            countMsg = articlesByTitle.size() > 1 ? articlesByTitle.size() + " actualités" : articlesByTitle.size() == 1 ? "1 actualité" : "aucune actualité";
        }
        String outputMsg = "";
        if (userLanguage == UserTools.Language.FR) {
            // Titles are joined with "; -- ", e.g. "3 articles detected for paris: A; -- B; -- C".
            // This text goes to the summarizer, not directly to the user.
            outputMsg = countMsg + " détectée(s) pour " + place + " : " + String.join("; -- ", commandResponse.getForGiveNewsResponse().getArticle().stream().map(GJaxbCommandResponse.ForGiveNewsResponse.Article::getTitle).toList());
        } else {
            outputMsg = countMsg + " detected for " + place + ": " + String.join("; -- ", commandResponse.getForGiveNewsResponse().getArticle().stream().map(GJaxbCommandResponse.ForGiveNewsResponse.Article::getTitle).toList());
        }

        // The count-plus-titles text is never shown as such; it is replaced by the LLM summary,
        // and any failure in summarizeNews propagates as an exception.
        commandResponse.setCommandOutputMessage(summarizeNews(outputMsg, userLanguage));
        commandResponse.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return commandResponse;
    }

    /**
     * Gives the chatbot service one user message (the articles text) and a system prompt asking
     * for risk-focused highlights. The reply must be a JSON object with a string "summary", which
     * is returned.
     */
    public String summarizeNews(@Named("articles")String articles, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
        GJaxbQuery query = new GJaxbQuery();
        query.setContext(getContext().newChatbotContext());
        String systemMsg = """
Return me a quick summary of the articles, emphasizing what could lead to potential future risks or existing alerts such as: strong winds, fires, traffic jams, flooding, etc.
Respond in the user's language: $userLanguage (FR: for French, EN: for English)
The output must be a json object:
"{
"   summary: ... (string: summary of articles)" +
"}
""";
        // The placeholder becomes the enum constant's name, e.g. "FR" or "EN".
        systemMsg = systemMsg.replace("$userLanguage", userLanguage.name());
        query.setSystemMessage(systemMsg);
        query.getUserMessage().add(articles);
        GJaxbQueryResponse queryResponse = aiChatbotClient.query(query);
        // org.json throws a JSONException if the reply is not a JSON object or has no "summary"
        // string.
        JSONObject returnObj =new JSONObject(queryResponse.getResponse());
        return returnObj.getString("summary");
    }
}
