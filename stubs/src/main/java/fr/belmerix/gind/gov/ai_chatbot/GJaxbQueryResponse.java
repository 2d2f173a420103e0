package fr.belmerix.gind.gov.ai_chatbot;

/**
 * Stand-in for the AI chatbot service's answer to a query.
 */
public class GJaxbQueryResponse {
    private String response;

    public String getResponse() {
        return response;
    }

    public void setResponse(String response) {
        this.response = response;
    }
}
