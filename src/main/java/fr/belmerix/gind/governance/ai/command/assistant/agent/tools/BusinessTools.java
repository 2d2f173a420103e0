/*
 * Exposes two language-model tools, solveProblem and deduceProcess, that each pass the user's text
 * to a service held in this class and answer with a GJaxbCommand built by CommandHelper from the
 * running method. Both services are anonymous implementations fixed in final fields, so the tools
 * need no outside setup or call order before they run.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;

import jakarta.inject.Named;

public class BusinessTools {

    /**
     * Minimal service interfaces used by the business tools.
     */
    public interface SolutionService {
        /**
         * Takes the raw request text and returns a text result; the default implementation below
         * returns it prefixed with a check mark and "Proposed solution for: ".
         */
        String solve(String request); // result text/snippet or reference
    }

    public interface ProcessService {
        Result deduce(String spec);     // returns the deduced process
        /**
         * Plain holder with public mutable fields; any of them may stay null, as the default
         * deduce below fills only id and summary.
         */
        class Result {
            public String id;         // process id/unique reference
            public String bpmnXml;    // generated XML (if applicable)
            public String json;       // generated json (if applicable)
            public String summary;    // short description
        }
    }

    // --- Default stub implementations ---
    private final SolutionService solutionService = new SolutionService() {
        @Override public String solve(String request) { return "✅ Proposed solution for: " + request; }
    };

    private final ProcessService processService = new ProcessService() {
        @Override public Result deduce(String spec) {
            Result r = new Result();
            // The id is "proc-" followed by the current epoch milliseconds, so two calls within
            // the same millisecond get the same id.
            r.id = "proc-" + System.currentTimeMillis();
            r.summary = "Process deduced for: " + spec;
            return r;
        }
    };

    /* ---------- Business / Problem solving ---------- */

    @Tool("Solve a business problem from free text.")
    @ToolDoc(
            semantics = {"find me a solution", "propose a solution", "solve this", "fix this problem"},
            rules = "Pass the raw user request to solveProblem(request). Returns a SOLUTION event with text."
    )
    public GJaxbCommand solveProblem(@Named("request") String request) {
        // The command is built from whichever tool method is running, so each tool yields a
        // command tied to its own method; if the service throws, the exception is caught and the
        // same kind of command is still returned.
        try {
            solutionService.solve(request);
            return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));

        } catch (Exception ex) {
            return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        }
    }

    @Tool("Deduce/generate a process (e.g., BPMN) from requirements.")
    @ToolDoc(
            semantics = {"deduce a process", "generate a process", "build the workflow", "compute the process"},
            rules = "Pass the raw spec to deduceProcess(spec). Returns PROCESS_DEDUCED (or PROCESS_FAILED) with artifacts if any."
    )
    public GJaxbCommand deduceProcess(@Named("spec") String spec) {
        // As in solveProblem, the deduced Result is not read here; success and exception paths
        // both end in a command built from deduceProcess itself.
        try {
            processService.deduce(spec);
            return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        } catch (Exception ex) {

            return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        }
    }
}
