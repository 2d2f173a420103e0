/*
 * Exposes a SOAP endpoint that turns a user's free text into tool commands through a
 * language-model agent. The constructor builds the governance clients, gathers the tool objects
 * into one map, and describes them once in a shared info object. It builds the agent only when an
 * API key is set in the environment. For each request, handle gives the tools the request's
 * knowledge space and then asks the agent to route the text, passing the stored tool descriptions.
 * getToolsInfo returns that same stored description.
 */
package fr.belmerix.gind.governance.ai.command.assistant.service;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.service.AiServices;

import fr.belmerix.gind.gov.ai.chatbot.client.AiChatbotClient;
import fr.belmerix.gind.gov.ai.chatbot.service.builder.ModelBuilderSelector;
import fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant;
import fr.belmerix.gind.gov.ai.command.assistant.FaultMessage;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbAiChatBotType;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantRequest;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfoResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.agent.IACommandAgent;
import fr.belmerix.gind.governance.ai.command.assistant.agent.ToolIntrospector;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.AbstractAiTool;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.AiContext;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.BusinessTools;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.ToolsManager;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@WebService(portName = "ai_command_assistantSOAP", serviceName = "ai_command_assistant", targetNamespace = "http://www.gind.belmerix.fr/gov/ai/command/assistant/", wsdlLocation = "wsdl/ai-command-assistant.wsdl", endpointInterface = "fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant")
@BindingType(value = jakarta.xml.ws.soap.SOAPBinding.SOAP11HTTP_BINDING)
public class AICommandAssistantImpl implements AiCommandAssistant {

    private final static Logger LOG = LoggerFactory.getLogger(AICommandAssistantImpl.class.getName());

    /**
     * Stays null when OPENAI_CHATGPT_API_KEY is missing or blank; handle turns that into a fault
     * instead of a model call.
     */
    private IACommandAgent agent;
    /**
     * Built once in the constructor; getToolsInfo returns it and handle passes its definition,
     * semantic hints and rules to every route call.
     */
    private GJaxbToolsInfo info;
    /**
     * Stays null unless the context has a "governance" entry, and is handed to ToolsManager as it
     * is.
     */
    private CoreGov coreGovClient = null;

    /**
     * Holds the ToolsManager entries plus "businessTools"; its values are both described to the
     * model and registered as callable tools.
     */
    private Map<String, Object> toolsMap = new HashMap<String, Object>();

    /**
     * The steps run in order: clients, model, tools, info, then the optional agent, because each
     * needs the one before.
     */
    public AICommandAssistantImpl(Map<String, Object> context) throws Exception {

        AiChatbot aiChatbotClient = null;
        if (context != null && context.containsKey("governance")) {
            // Every "/gov" in the configured address becomes "/GovCore" (or "/GovAiChatbot"), e.g.
            // ".../gov" becomes ".../GovCore". Without a "governance" entry the clients stay null,
            // and SolutionTools, which needs that entry, fails the construction.
            this.coreGovClient = CoreGovClient.createClient(context.get("governance").toString().replace("/gov", "/GovCore"));
            aiChatbotClient = AiChatbotClient.createClient(context.get("governance").toString().replace("/gov", "/GovAiChatbot"));
        }

        GJaxbContext aiContext = new GJaxbContext();
        // The chatbot type is fixed to CHAT_GPT whatever the context holds, so the model is always
        // resolved for that type.
        aiContext.setSelectedAiChatBot(GJaxbAiChatBotType.CHAT_GPT);
        ChatLanguageModel model = ModelBuilderSelector.getInstance().getSelectedChatModel(aiContext);

        // Instancier les outils
        ToolsManager toolsManager = ToolsManager.getInstance();
        // Must run before getToolsMap is read, and it receives null clients when there is no
        // governance address.
        toolsManager.initialize(this.coreGovClient, aiChatbotClient, context);
        BusinessTools businessTools = new BusinessTools();

        // Remplir la map
        toolsMap.putAll(toolsManager.getToolsMap());
        // Added after putAll, so this entry replaces any manager tool stored under the same key.
        toolsMap.put("businessTools", businessTools);

        // The same array feeds buildInfo and the agent builder, so the prompt describes exactly
        // the objects the model can call; the order follows the HashMap's iteration order.
        List<Object> tools = new ArrayList<>(this.toolsMap.values());

        // The template has four placeholders; the info it yields carries the definition, semantic
        // hints and rules that handle sends with each request.
        this.info = ToolIntrospector.buildInfo(
                """
                        You are an agent named 'Méga' or 'IoMéga' capable of accurately detecting specific user commands recognized by the system.
                        Your task is to identify these commands and invoke the corresponding and appropriate tools.
                        If one or more commands are detected, call each tool and provide the list of responses following the JSON schema provided below.
                        Then, create a general confirmation message (globalAcknowledgmentMessage)
                        to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the commandLocalAcknowledgmentMessage variable of each command).
                        If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
                        If the user speaks French, respond in French.
                        AVAILABLE TOOLS (name, signature, description):
                        {tools_definition}

                        Semantic hints (typical user phrasings):
                        {tools_semantic}

                        Rules:
                        {tools_rules}

                        OUTPUT FORMAT IN JSON (JSON SCHEMA):
                        {tools_json_schema}
                        """,
                tools.toArray(new Object[tools.size()])
        );

        // L'agent n'est construit que si une clé API est présente dans l'environnement
        String apiKey = System.getenv("OPENAI_CHATGPT_API_KEY");
        // A whitespace-only key counts as absent, so the service still starts but handle raises a
        // fault for every non-blank request.
        if (apiKey != null && !apiKey.isBlank()) {
            this.agent = AiServices.builder(IACommandAgent.class)
                    .chatLanguageModel(model)
                    .tools(tools.toArray(new Object[tools.size()]))
                    .build();
        }
    }

    /**
     * Returns the live field, not a copy, so entries a caller adds or removes change which objects
     * handle gives the knowledge space to.
     */
    public Map<String, Object> getToolsMap() {
        return toolsMap;
    }

    @Override
    public GJaxbAssistantResponse handle(GJaxbAssistantRequest parameters) throws FaultMessage {
        GJaxbAssistantResponse r = new GJaxbAssistantResponse();
        // Trimming first makes whitespace-only text take the empty branch, so "   " gets the
        // fallback answer.
        String text = parameters.getUserRequestText().trim();

        // This branch answers without calling the model, so it works even when no agent was built.
        if (text.isEmpty()) {
            r.setCommands(new GJaxbCommands());
            r.getCommands().setAnswerIfNoneToolsAreDetected("Tell me what you want to do or ask");
            return r;
        }

        // Any non-blank text goes to the agent, which is built only when the API key is set in the
        // environment; without it the request gets a fault. The tools get the request's knowledge
        // space first. The definition, semantic hints and rules computed at construction are
        // passed again on every call.
        if (agent == null) {
            throw new FaultMessage("No AI agent: OPENAI_CHATGPT_API_KEY is not set", "OPENAI_CHATGPT_API_KEY is not set");
        }
        AiContext aiContext = new AiContext(parameters.getSelectedKnowledgeSpace());
        // Only entries that are AbstractAiTool instances get the context; the tools share it until
        // the next request replaces it.
        toolsMap.values().stream().filter(AbstractAiTool.class::isInstance).forEach(tool -> ((AbstractAiTool) tool).setContext(aiContext));
        GJaxbCommands commands = agent.route(info.getToolsDefinition(), info.getToolsSemantic(), info.getToolsRules(), text);
        r.setCommands(commands);
        return r;
    }

    /**
     * Ignores its parameters and returns the info built at construction, which works even without
     * an API key.
     */
    @Override
    public GJaxbGetToolsInfoResponse getToolsInfo(GJaxbGetToolsInfo parameters) throws FaultMessage {
        GJaxbGetToolsInfoResponse response = new GJaxbGetToolsInfoResponse();
        response.setToolsInfo(info);
        return response;
    }

}
