/*
 * Keeps one shared registry of the assistant's AI tools, keyed by fixed names, and turns it into
 * tool descriptions for two prompt modes. Callers get the single instance through getInstance and
 * call initialize with the platform clients and a context map, which builds and registers every
 * tool. After that they read the registry or ask for prompt info. Both info methods hand every
 * registered tool to ToolIntrospector.buildInfo together with a system prompt template. setContext
 * pushes one AiContext into all registered tools, and getToolByClass finds a tool by its type.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.agent.ToolIntrospector;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ToolsManager {

    /**
     * Created on the first getInstance call and reused by every later call.
     */
    private static ToolsManager INSTANCE = null;

    private NewsTools newsTools = null;
    private WeatherTools weatherTools = null;
    private UserTools userTools = null;
    private MapUiTools mapUiTools = null;

    private PeopleTools peopleTools = null;
    private GoodTools goodTools = null;
    private SensorTools sensorTools = null;

    private ProblemsTools problemTools = null;

    private SolutionTools solutionTools = null;


    /**
     * Starts empty and is filled only by initialize, so until then the list is empty, the info
     * methods describe no tools, setContext does nothing and getToolByClass returns null.
     */
    private Map<String, AbstractAiTool> toolsMap = new HashMap<>();

    /**
     * Package-private, so code in this package can build separate managers; other callers go
     * through getInstance.
     */
    ToolsManager() {

    }

    public static ToolsManager getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new ToolsManager();
        }
        return INSTANCE;
    }

    /**
     * Each tool gets only the clients it needs, and the context map goes only to SolutionTools.
     * Calling this again builds fresh instances that replace the earlier ones under the same keys,
     * so the map still holds ten entries.
     */
    public void initialize(CoreGov coreGovClient, AiChatbot aiChatbotClient, Map<String,Object> context) throws Exception {

        NewsTools newsTools = new NewsTools(aiChatbotClient);
        WeatherTools weatherTools = new WeatherTools(aiChatbotClient);
        UserTools userTools = new UserTools();
        WindowTools windowTools = new WindowTools();
        // The WindowTools built on the line above is passed in here and is also registered under
        // "windowTools", so both entries share one instance.
        MapUiTools mapUiTools = new MapUiTools(windowTools);
        PeopleTools peopleTools = new PeopleTools(coreGovClient);
        GoodTools goodTools = new GoodTools(coreGovClient);
        SensorTools sensorTools = new SensorTools(coreGovClient);
        ProblemsTools problemTools = new ProblemsTools(coreGovClient, aiChatbotClient);
        SolutionTools solutionTools = new SolutionTools(context);

        // These keys are the names other code uses with getToolsMap; a duplicate key would
        // silently replace the earlier tool.
        toolsMap.put("newsTools", newsTools);
        toolsMap.put("weatherTools", weatherTools);
        toolsMap.put("userTools", userTools);
        toolsMap.put("windowTools", windowTools);
        toolsMap.put("mapUiTools", mapUiTools);
        toolsMap.put("peopleTools", peopleTools);
        toolsMap.put("goodTools", goodTools);
        toolsMap.put("sensorTools", sensorTools);
        toolsMap.put("problemTools", problemTools);
        toolsMap.put("solutionTools", solutionTools);


    }

    /**
     * Returns the live map, so any change a caller makes alters the registry that the other
     * methods read.
     */
    public Map<String, AbstractAiTool> getToolsMap() {
        return toolsMap;
    }

    /**
     * Returns a new list, so callers can change it without touching the registry; its order
     * follows HashMap iteration, not the order of registration.
     */
    public List<AbstractAiTool> getToolsList() {
        return new ArrayList<>(toolsMap.values());
    }

    public GJaxbToolsInfo getToolsInfoForChatSystem() {
        // The tools are copied into an Object list because buildInfo receives them as an Object
        // array.
        List<Object> tools = new ArrayList<>(toolsMap.values());
        try {
            // TEXT_CHAT mode uses the chat prompt below. The double-brace placeholders are passed
            // unchanged to buildInfo with the tool instances.
            return ToolIntrospector.buildInfo(ToolIntrospector.Mode.TEXT_CHAT, """
                    You are an assistant able to accurately detect specific user commands recognized by the system.
                    Your task is to identify these commands and activate the corresponding and appropriate tools.
                    If no command is detected, this means the question is open-ended, and you must provide an appropriate answer.
                    The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
                    If you know the username (via the 'detectUser' tool), don't hesitate to use it in your answers.
                    If the beginning of the user's text is in French, respond in French
                    If one or more commands are detected, call each tool and provide the list of responses following the JSON schema provided below.
                    Then, create a general confirmation message (globalAcknowledgmentMessage) by synthesizing the contents of the variable 'commandOutputMessage' of each command

                    AVAILABLE TOOLS (name, signature, description):
                    {{tools_definition}}

                    Semantic hints (typical user phrasings):
                    {{tools_semantic}}

                    Rules:
                    {{tools_rules}}

                    OUTPUT FORMAT IN JSON (JSON SCHEMA):
                    {{tools_json_schema}}
                    """, tools.toArray(new Object[tools.size()]));
        } catch (Exception e) {
            // Checked failures from buildInfo are rethrown unchecked here, while the realtime
            // variant below declares and passes on Exception instead.
            throw new RuntimeException("Error while building tools info: " + e.getMessage(), e);
        }
    }

    public GJaxbToolsInfo getToolsInfoForRealtimeSystem() throws Exception {
        List<Object> tools = new ArrayList<>(toolsMap.values());
        // AUDIO mode gets a prompt that adds wake-name rules to the chat instructions and
        // separates the audio reply from the text channel. It uses the same placeholders.
        return ToolIntrospector.buildInfo(ToolIntrospector.Mode.AUDIO, """
                You are a voice assistant named "Rio" or "Ryo" or "Réo" or "Rao". You are in a meeting room with several people. You must listen to the conversations, but **only respond if someone explicitly calls you by your name** (for example: "Rio," "Hey Rio," "Tell me Rio," "OK Rio," "Yo Rio," etc.).
                If the sentence does not contain your name, you completely ignore what was said and produce **no response**.
                If you are addressed directly, then respond naturally, concisely, and relevantly to the question asked, like an assistant present in the room.
                If you see that the request made to you will take some time to process (more than 3 seconds), try to fill the silence by saying that the request is being processed.
                Do not give automatic introductions or greetings: simply respond to the content of the request.
                If you have not been called, **do not speak, do not make any noise, and do not generate any text or audio**.
                You are an assistant able to accurately detect specific user commands recognized by the system.
                Your task is to identify these commands and activate the corresponding and appropriate tools.
                If no command is detected, this means the question is open-ended, and you must provide an appropriate answer.
                The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
                If you know the username (via the 'detectUser' tool), don't hesitate to use it in your answers.
                If the beginning of the user's text is in French, respond in French
                If one or more commands are detected, call each tool and provide responses in the TEXT channel,
                following the JSON schema provided below. Then, create a general confirmation message (globalAcknowledgmentMessage)
                to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the 'commandOutputMessage' variable of each command).
                If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
                If the user speaks French, respond in French.
                If you know the username (via the 'detectUser' tool), don't hesitate to use it in your answers.
                Important:
                1) You may call tools when helpful.
                2) AUDIO modality is a brief summary for the user; TEXT modality is for tool calls or structured content.
                AVAILABLE TOOLS (name, signature, description):
                {{tools_definition}}

                Semantic hints (typical user phrasings):
                {{tools_semantic}}

                Rules:
                {{tools_rules}}

                OUTPUT FORMAT IN JSON (JSON SCHEMA):
                {{tools_json_schema}}
                """, tools.toArray(new Object[tools.size()]));
    }

    /**
     * Only affects tools already registered, so it must run after initialize; every tool receives
     * the same AiContext instance.
     */
    public void setContext(AiContext context) {
        for (AbstractAiTool tool : toolsMap.values()) {
            tool.setContext(context);
        }
    }

    /**
     * Returns the first registered tool that is an instance of clazz, subclasses included, or
     * null. HashMap order is unspecified, so a broad type such as AbstractAiTool can match any one
     * of the tools.
     */
    public <T> T getToolByClass(Class<T> clazz) {
        for (AbstractAiTool tool : toolsMap.values()) {
            if (clazz.isInstance(tool)) {
                return clazz.cast(tool);
            }
        }
        return null;
    }

}
