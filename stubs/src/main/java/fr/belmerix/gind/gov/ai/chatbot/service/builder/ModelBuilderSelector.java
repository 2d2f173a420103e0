package fr.belmerix.gind.gov.ai.chatbot.service.builder;

import dev.langchain4j.model.chat.ChatLanguageModel;
import dev.langchain4j.model.openai.OpenAiChatModel;

import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;

/**
 * Stand-in for the AI chatbot service's model builder: an OpenAI chat model from
 * OPENAI_CHATGPT_API_KEY and OPENAI_BASE_URL (OpenAI's own address when unset), or null when no
 * key is set.
 */
public final class ModelBuilderSelector {
    private static final ModelBuilderSelector INSTANCE = new ModelBuilderSelector();

    private ModelBuilderSelector() {
    }

    public static ModelBuilderSelector getInstance() {
        return INSTANCE;
    }

    public ChatLanguageModel getSelectedChatModel(GJaxbContext context) {
        String key = System.getenv("OPENAI_CHATGPT_API_KEY");
        if (key == null || key.isBlank()) {
            return null;
        }
        return OpenAiChatModel.builder()
                .apiKey(key)
                .baseUrl(System.getenv("OPENAI_BASE_URL"))
                .modelName("gpt-4o-mini")
                .maxRetries(0)
                .build();
    }
}
