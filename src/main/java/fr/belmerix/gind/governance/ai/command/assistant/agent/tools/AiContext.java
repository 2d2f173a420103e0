/*
 * Holds per-request state for AI tools: the selected knowledge space, a language code and an
 * optional chatbot context. newChatbotContext combines these into a fresh context object. Each
 * constructor sets only some of the fields, and the rest keep their defaults.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

public class AiContext {
    private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace=null;
    private String language = "fr";

    private GJaxbContext chatbotContext = null;

    public AiContext(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace, String language) {
        this(selectedKnowledgeSpace);
        // The language is overwritten even when the argument is null.
        this.language = language;
    }

    public AiContext(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace=selectedKnowledgeSpace;
    }

    /**
     * With this constructor the language stays "fr".
     */
    public AiContext(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace, GJaxbContext chatbotContext) {
        this(selectedKnowledgeSpace);
        this.chatbotContext=chatbotContext;
    }

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public String getLanguage() {
        return language;
    }

    public GJaxbContext getChatbotContext() {
        return chatbotContext;
    }

    /**
     * Starts from an empty context and copies the selected chatbot and each per-provider setting
     * from the stored context, then the collaboration and knowledge-space names from the selected
     * space. Each part is skipped when its source is null, so with neither set an empty context is
     * returned.
     */
    public GJaxbContext newChatbotContext(){
        GJaxbContext ctx = new GJaxbContext();
        if(chatbotContext!=null){
            ctx.setSelectedAiChatBot(chatbotContext.getSelectedAiChatBot());
            ctx.setChatGPTContext(chatbotContext.getChatGPTContext());
            ctx.setGeminiContext(chatbotContext.getGeminiContext());
            ctx.setMistralContext(chatbotContext.getMistralContext());
            ctx.setOllamaContext(chatbotContext.getOllamaContext());
            ctx.setAlbertContext(chatbotContext.getAlbertContext());
        }
        if(selectedKnowledgeSpace!=null){
            ctx.setCurrentCollaborationName(selectedKnowledgeSpace.getCollaborationName());
            ctx.setCurrentKnowledgeSpaceName(selectedKnowledgeSpace.getKnowledgeName());
        }
        return ctx;
    }
}
