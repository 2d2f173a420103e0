/*
 * Offers the language model two solution tools, one to run the first solution found and one to run
 * a campaign generating all solutions. Each returns an immediate in-progress command response in
 * French or English rather than JSON text. The constructor also builds a deduction client from the
 * "governance" context entry.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.deduction.Deduction;
import fr.belmerix.gind.gov.deduction.client.DeductionClient;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools.Language;

import jakarta.inject.Named;

import java.util.Map;

public class SolutionTools extends AbstractAiTool {

    /**
     * Configuration map passed to the constructor; only its "governance" entry is read here.
     */
    private Map<String, Object> context = null;
    private Deduction deductionClient = null;

    public SolutionTools(Map<String, Object> context) throws Exception {
        this.context = context;
        // Derives the deduction address by replacing every "/gov" in the governance value with
        // "/GovDeduction". If the map has no "governance" entry, toString on null throws and
        // construction fails.
        deductionClient = DeductionClient.createClient(this.context.get("governance").toString().replace("/gov", "/GovDeduction"));
    }

    @Tool("Run the first solution found")
    @ToolDoc(
            semantics = {
                    "find me a solution",
                    "propose a solution",
                    "solve this",
                    "fix this problem",
                    "fix these problems"
            },
            rules = {
                    "If the utterance contains deduce/generate/run/find + one/a/the first + solution → runFirstSolution(<userLanguage>).",
                    "The first solution is the first valid solution found by the system.",
                    "The userLanguage is either EN (for English) or FR (for French)"
            })
    public GJaxbCommandResponse runFirstSolution(@Named("userLanguage") Language userLanguage) {
        // Only the acknowledgement text and a SUCCESS type are set; nothing here waits for a
        // solution.
        var response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        // Language.FR selects French, and any other value gets the English text.
        if (userLanguage == Language.FR) {
            response.setCommandOutputMessage("Exécution de la première solution en cours");
        } else {
            response.setCommandOutputMessage("Run First Solution in progress");
        }
        response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return response;
    }

    @Tool("Run campaign to generate all possible solutions")
    @ToolDoc(
            semantics = {
                    "deduce all solutions",
                    "generate all solutions",
                    "run campaign",
                    "execute campaign"
            },
            rules = {
                    "If the utterance contains deduce/generate/run + all + solutions → runCampaign(<userLanguage>).",
                    "The campaign generates all possible valid solutions for the current problems.",
                    "The userLanguage is either EN (for English) or FR (for French)"
            })
    public GJaxbCommandResponse runCampaign(@Named("userLanguage") Language userLanguage) {
        // As with runFirstSolution, this only reports that the campaign is in progress and marks
        // the response SUCCESS.
        var response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        if (userLanguage == Language.FR) {
            response.setCommandOutputMessage("Exécution de la campagne en cours");
        } else {
            response.setCommandOutputMessage("Run Campaign in progress");
        }
        response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return response;
    }

}
