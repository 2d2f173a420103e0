package fr.belmerix.gind.gov.ai_chatbot;

/**
 * Stand-in for the AI chatbot service's choice of language model.
 */
public enum GJaxbAiChatBotType {
    CHAT_GPT
}
