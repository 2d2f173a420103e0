package fr.belmerix.gind.gov.ai_chatbot;

/**
 * Stand-in for the AI chatbot service's context: the chosen model, its settings and the knowledge
 * space the request is about.
 */
public class GJaxbContext {
    private GJaxbAiChatBotType selectedAiChatBot;
    private Object chatGPTContext;
    private Object geminiContext;
    private Object mistralContext;
    private Object ollamaContext;
    private Object albertContext;
    private String currentCollaborationName;
    private String currentKnowledgeSpaceName;

    public GJaxbAiChatBotType getSelectedAiChatBot() {
        return selectedAiChatBot;
    }

    public void setSelectedAiChatBot(GJaxbAiChatBotType selectedAiChatBot) {
        this.selectedAiChatBot = selectedAiChatBot;
    }

    public Object getChatGPTContext() {
        return chatGPTContext;
    }

    public void setChatGPTContext(Object chatGPTContext) {
        this.chatGPTContext = chatGPTContext;
    }

    public Object getGeminiContext() {
        return geminiContext;
    }

    public void setGeminiContext(Object geminiContext) {
        this.geminiContext = geminiContext;
    }

    public Object getMistralContext() {
        return mistralContext;
    }

    public void setMistralContext(Object mistralContext) {
        this.mistralContext = mistralContext;
    }

    public Object getOllamaContext() {
        return ollamaContext;
    }

    public void setOllamaContext(Object ollamaContext) {
        this.ollamaContext = ollamaContext;
    }

    public Object getAlbertContext() {
        return albertContext;
    }

    public void setAlbertContext(Object albertContext) {
        this.albertContext = albertContext;
    }

    public String getCurrentCollaborationName() {
        return currentCollaborationName;
    }

    public void setCurrentCollaborationName(String currentCollaborationName) {
        this.currentCollaborationName = currentCollaborationName;
    }

    public String getCurrentKnowledgeSpaceName() {
        return currentKnowledgeSpaceName;
    }

    public void setCurrentKnowledgeSpaceName(String currentKnowledgeSpaceName) {
        this.currentKnowledgeSpaceName = currentKnowledgeSpaceName;
    }
}
