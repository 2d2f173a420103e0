package fr.belmerix.gind.gov.core.client.util;

/**
 * Stand-in for the platform's graph id: a model id scoped by its collaboration and knowledge
 * space, written "collaboration/knowledgeSpace/id".
 */
public final class Neo4JId {
    private final String id;
    private final String collaborationName;
    private final String knowledgeSpaceName;

    private Neo4JId(String id, String collaborationName, String knowledgeSpaceName) {
        this.id = id;
        this.collaborationName = collaborationName;
        this.knowledgeSpaceName = knowledgeSpaceName;
    }

    public static Neo4JId createIdUsingCollaboration(String id, String collaborationName, String knowledgeSpaceName) {
        return new Neo4JId(id, collaborationName, knowledgeSpaceName);
    }

    /** Reads back a string written by toString. */
    public static Neo4JId parse(String value) {
        String[] parts = value.split("/", 3);
        return new Neo4JId(parts[2], parts[0], parts[1]);
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return collaborationName + "/" + knowledgeSpaceName + "/" + id;
    }
}
