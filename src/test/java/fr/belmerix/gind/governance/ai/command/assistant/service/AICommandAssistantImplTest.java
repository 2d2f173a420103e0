/*
 * Drives AICommandAssistantImpl through handle and getToolsInfo with plain-English requests. It
 * checks which tool method each request maps to, with which arguments and messages. One assistant
 * is created after StandIns.start and shared by all tests. The handle and handleOne helpers wrap
 * text into a GJaxbAssistantRequest, and handleOne also requires exactly one command back. The
 * API-key test runs in a child JVM, so removing OPENAI_CHATGPT_API_KEY there cannot affect this
 * process.
 */
package fr.belmerix.gind.governance.ai.command.assistant.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai.command.assistant.FaultMessage;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantRequest;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolDef;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolParam;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;
import fr.belmerix.gind.standin.StandIns;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class AICommandAssistantImplTest {

    /**
     * Created once in startStandIns and reused by every test, so all tests share its state.
     */
    private static AICommandAssistantImpl assistant;

    @BeforeAll
    static void startStandIns() throws Exception {
        StandIns.start();
        assistant = newAssistant();
    }

    static AICommandAssistantImpl newAssistant() throws Exception {
        // The map holds only the governance address, the same entry the web-service test passes to
        // onInit.
        return new AICommandAssistantImpl(Map.of("governance", "http://localhost:9999/gov"));
    }

    static GJaxbCommands handle(String text) throws Exception {
        GJaxbAssistantRequest request = new GJaxbAssistantRequest();
        request.setUserRequestText(text);
        return assistant.handle(request).getCommands();
    }

    static GJaxbCommandResponse handleOne(String text) throws Exception {
        GJaxbCommands commands = handle(text);
        // The request text is used as the assertion message, so a failure shows which request
        // returned the wrong number of commands.
        assertEquals(1, commands.getCommand().size(), text);
        return commands.getCommand().get(0);
    }

    @Test
    void theAgentCallsTheToolThatTheTextNamesWithItsQuotedArguments() throws Exception {
        // The quoted argument is taken without its quotes and becomes the detected user name.
        GJaxbCommandResponse user = handleOne("my name is \"Alice\"");
        assertEquals("detectUser", user.getCommandMethodName());
        assertEquals("Alice", user.getForDetectUserResponse().getUserName());

        assertEquals("showMap", handleOne("show the map").getCommandMethodName());

        // A quoted, comma-separated list is split into window names without the spaces, and the
        // acknowledgment joins them back with ", ".
        GJaxbCommands except = handle("close all windows except \"map, news\"");
        assertEquals("closeAllWindowsExcept", except.getCommand().get(0).getCommandMethodName());
        assertEquals(List.of("map", "news"), except.getCommand().get(0).getForCloseAllWindowsExceptResponse().getExceptedWindowNames());
        assertEquals("All windows are closed except: map, news", except.getGlobalAcknowledgmentMessage());

        // With "FR" in the request, the campaign output message comes back in French.
        assertEquals("Exécution de la campagne en cours", handleOne("run campaign FR").getCommandOutputMessage());
    }

    @Test
    void everyToolThatNeedsNoOutsideServerAnswersWhenAskedInWords() throws Exception {
        // Map.of has no defined iteration order, so these requests may run in any order, and each
        // must map to one command on its own.
        Map<String, String> requests = Map.of(
                "hide the map", "hideMap",
                "find the location of the person \"Bob\"", "findPersonLocation",
                "solve the problem \"no power\"", "solveProblem",
                "deduce a process \"repair\"", "deduceProcess",
                "run the first solution", "runFirstSolution",
                "close the window \"news\"", "closeWindow",
                "close all windows", "closeAllWindows");
        for (Map.Entry<String, String> request : requests.entrySet()) {
            // Each request must give exactly one command with the expected method name, and the
            // request text labels any failure.
            assertEquals(request.getValue(), handleOne(request.getKey()).getCommandMethodName(), request.getKey());
        }
    }

    @Test
    void aTextThatNamesNoToolIsAnsweredWithoutCommand() throws Exception {
        GJaxbCommands commands = handle("bonjour tout le monde");
        assertTrue(commands.getCommand().isEmpty());
        // When no tool matches, the fallback answer repeats the user's text.
        assertTrue(commands.getAnswerIfNoneToolsAreDetected().contains("bonjour tout le monde"));
    }

    @Test
    void getToolsInfoListsEveryToolWithItsNamedParametersAndThePromptHoldsTheSchema() throws Exception {
        GJaxbToolsInfo info = assistant.getToolsInfo(new GJaxbGetToolsInfo()).getToolsInfo();

        // Comparing as sets checks that all 20 tool names are present with no extra ones, ignoring
        // order.
        assertEquals(Set.of("detectUser", "showMap", "hideMap", "zoomToPlace", "findPersonLocation", "solveProblem",
                        "deduceProcess", "giveNews", "giveWheatherForecast", "findGoodLocation", "whatIsThisGood",
                        "findMonitoredAssets", "showAlerts", "detectProblemsFromThisInformation",
                        "detectProblemsFromNewsAndWeatherForecast", "runFirstSolution", "runCampaign", "closeWindow",
                        "closeAllWindows", "closeAllWindowsExcept"),
                info.getTools().stream().map(GJaxbToolDef::getMethodName).collect(Collectors.toSet()));
        GJaxbToolDef except = info.getTools().stream().filter(t -> t.getMethodName().equals("closeAllWindowsExcept")).findFirst().orElseThrow();
        assertEquals("WindowTools", except.getClassName());
        // Parameter names keep their declaration order, so the list is compared in order.
        assertEquals(List.of("exceptedWindowsNamesList", "userLanguage"), except.getParams().stream().map(GJaxbToolParam::getName).toList());
        assertTrue(info.getToolsDefinition().contains("- WindowTools.closeAllWindowsExcept(GJaxbExceptedWindows exceptedWindowsNamesList, Language userLanguage) — Close all windows except"));
        assertTrue(info.getPrompt().contains("\"globalAcknowledgmentMessage\""), info.getPrompt());
        assertTrue(info.getPrompt().contains("\"answerIfNoneToolsAreDetected\""));
        // The schema placeholder must have been replaced in the prompt.
        assertTrue(!info.getPrompt().contains("{tools_json_schema}"));
    }

    @Test
    void handleOfBlankTextAsksWhatToDo() throws Exception {
        GJaxbCommands commands = handle("   ");
        // Text made only of spaces is treated like empty text.
        assertEquals("Tell me what you want to do or ask", commands.getAnswerIfNoneToolsAreDetected());
        assertTrue(commands.getCommand().isEmpty());
    }

    @Test
    void handleWithoutTheApiKeyAnswersAFault() throws Exception {
        // Starts the current java binary with the current class path and runs WithoutApiKey.main
        // as a separate process.
        ProcessBuilder child = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), WithoutApiKey.class.getName());
        // Only the child's environment loses the key; the parent JVM keeps its own environment.
        child.environment().remove("OPENAI_CHATGPT_API_KEY");
        // Standard error is merged into the output, so any stack trace appears in the assertion
        // message.
        Process process = child.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Exit code 0 shows that main caught the FaultMessage instead of ending on an uncaught
        // exception.
        assertEquals(0, process.waitFor(), output);
        // The message printed last must name the missing variable.
        assertTrue(output.endsWith("No AI agent: OPENAI_CHATGPT_API_KEY is not set\n"), output);
    }

    /** Handles a request in a JVM started without OPENAI_CHATGPT_API_KEY. */
    static class WithoutApiKey {
        /**
         * Catches only FaultMessage and prints its message, so any other exception ends the child
         * JVM with a non-zero exit code.
         */
        public static void main(String[] args) throws Exception {
            GJaxbAssistantRequest request = new GJaxbAssistantRequest();
            request.setUserRequestText("show the map");
            try {
                newAssistant().handle(request);
            } catch (FaultMessage e) {
                System.out.println(e.getMessage());
            }
        }
    }
}
