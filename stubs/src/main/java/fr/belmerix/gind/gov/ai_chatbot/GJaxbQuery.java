package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AI chatbot service's query: a system message and the user messages.
 */
public class GJaxbQuery {
    private GJaxbContext context;
    private String systemMessage;
    private final List<String> userMessage = new ArrayList<>();

    public GJaxbContext getContext() {
        return context;
    }

    public void setContext(GJaxbContext context) {
        this.context = context;
    }

    public String getSystemMessage() {
        return systemMessage;
    }

    public void setSystemMessage(String systemMessage) {
        this.systemMessage = systemMessage;
    }

    public List<String> getUserMessage() {
        return userMessage;
    }
}
