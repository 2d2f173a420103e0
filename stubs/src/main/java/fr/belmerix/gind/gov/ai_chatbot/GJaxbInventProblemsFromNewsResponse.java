package fr.belmerix.gind.gov.ai_chatbot;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AI chatbot service's answer: one model of problems per news item.
 */
public class GJaxbInventProblemsFromNewsResponse {
    private final List<NewsOutput> newsOutput = new ArrayList<>();

    public List<NewsOutput> getNewsOutput() {
        return newsOutput;
    }

    public static class NewsOutput {
        private String newsId;
        private GJaxbGenericModel genericModel;

        public String getNewsId() {
            return newsId;
        }

        public void setNewsId(String newsId) {
            this.newsId = newsId;
        }

        public GJaxbGenericModel getGenericModel() {
            return genericModel;
        }

        public void setGenericModel(GJaxbGenericModel genericModel) {
            this.genericModel = genericModel;
        }
    }
}
