/*
 * Holds one language-model tool, findPersonLocation, that answers with a command built by
 * CommandHelper from the running method; a CoreGov client is given at construction and kept in a
 * final field.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;

import jakarta.inject.Named;

public class PeopleTools extends AbstractAiTool {
    private final CoreGov coreGovClient;

    public PeopleTools(CoreGov coreGovClient) {
        this.coreGovClient = coreGovClient;
    }

    @Tool("Lookup a person's geolocation in Neo4j.")
    @ToolDoc(
            semantics = {
                    "where is {Name}?",
                    "locate {Name}",
                    "find {Name}'s location"
            },
            rules = {
                    "Pass the full perceived name; the tool handles normalization and ambiguity.",
                    "Returns PERSON_LOCATED (lat/lng) or AMBIGUOUS_PERSON (candidates) or UNKNOWN."
            }
    )
    public GJaxbCommand findPersonLocation(@Named("personName") String personName) {
        // Only the running method feeds the command here; no response block is attached on this
        // path.
        return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
    }
}
