package fr.belmerix.gind.gov.ai_chatbot;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the AI chatbot service's request to find the problems in news items.
 */
public class GJaxbInventProblemsFromNews {
    private GJaxbContext context;
    private final List<News> news = new ArrayList<>();

    public GJaxbContext getContext() {
        return context;
    }

    public void setContext(GJaxbContext context) {
        this.context = context;
    }

    public List<News> getNews() {
        return news;
    }

    public static class News {
        private String newsId;
        private String text;

        public String getNewsId() {
            return newsId;
        }

        public void setNewsId(String newsId) {
            this.newsId = newsId;
        }

        public String getText() {
            return text;
        }

        public void setText(String text) {
            this.text = text;
        }
    }
}
