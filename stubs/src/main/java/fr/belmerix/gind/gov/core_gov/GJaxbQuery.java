package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

/**
 * Stand-in for the CoreGov query message.
 */
public class GJaxbQuery {
    private GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace;
    private String query;

    public GJaxbSelectedKnowledgeSpace getSelectedKnowledgeSpace() {
        return selectedKnowledgeSpace;
    }

    public void setSelectedKnowledgeSpace(GJaxbSelectedKnowledgeSpace selectedKnowledgeSpace) {
        this.selectedKnowledgeSpace = selectedKnowledgeSpace;
    }

    public String getQuery() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }
}
