package fr.belmerix.gind.gov.ai_chatbot;

/**
 * Stand-in for the AI chatbot service interface.
 */
public interface AiChatbot {
    GJaxbQueryResponse query(GJaxbQuery parameters) throws Exception;

    GJaxbInventProblemsFromNewsResponse inventProblemsFromNews(GJaxbInventProblemsFromNews parameters) throws Exception;
}
