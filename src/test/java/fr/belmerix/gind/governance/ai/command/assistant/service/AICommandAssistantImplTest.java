package fr.belmerix.gind.governance.ai.command.assistant.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbAssistantRequest;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbGetToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolDef;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolParam;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class AICommandAssistantImplTest {

    static AICommandAssistantImpl newAssistant() throws Exception {
        return new AICommandAssistantImpl(Map.of("governance", "http://localhost:18931/gov"));
    }

    @Test
    void getToolsInfoListsEveryToolWithItsNamedParametersAndThePromptHoldsTheSchema() throws Exception {
        GJaxbToolsInfo info = newAssistant().getToolsInfo(new GJaxbGetToolsInfo()).getToolsInfo();

        assertEquals(Set.of("detectUser", "showMap", "hideMap", "zoomToPlace", "findPersonLocation", "solveProblem",
                        "deduceProcess", "giveNews", "giveWheatherForecast", "findGoodLocation", "whatIsThisGood",
                        "findMonitoredAssets", "showAlerts", "detectProblemsFromThisInformation",
                        "detectProblemsFromNewsAndWeatherForecast", "runFirstSolution", "runCampaign", "closeWindow",
                        "closeAllWindows", "closeAllWindowsExcept"),
                info.getTools().stream().map(GJaxbToolDef::getMethodName).collect(Collectors.toSet()));
        GJaxbToolDef except = info.getTools().stream().filter(t -> t.getMethodName().equals("closeAllWindowsExcept")).findFirst().orElseThrow();
        assertEquals("WindowTools", except.getClassName());
        assertEquals(List.of("exceptedWindowsNamesList", "userLanguage"), except.getParams().stream().map(GJaxbToolParam::getName).toList());
        assertTrue(info.getToolsDefinition().contains("- WindowTools.closeAllWindowsExcept(GJaxbExceptedWindows exceptedWindowsNamesList, Language userLanguage) — Close all windows except"));
        assertTrue(info.getPrompt().contains("\"globalAcknowledgmentMessage\""), info.getPrompt());
        assertTrue(info.getPrompt().contains("\"answerIfNoneToolsAreDetected\""));
        assertTrue(!info.getPrompt().contains("{tools_json_schema}"));
    }

    @Test
    void handleOfBlankTextAsksWhatToDo() throws Exception {
        GJaxbAssistantRequest request = new GJaxbAssistantRequest();
        request.setUserRequestText("   ");
        GJaxbCommands commands = newAssistant().handle(request).getCommands();
        assertEquals("Tell me what you want to do or ask", commands.getAnswerIfNoneToolsAreDetected());
        assertTrue(commands.getCommand().isEmpty());
    }
}
