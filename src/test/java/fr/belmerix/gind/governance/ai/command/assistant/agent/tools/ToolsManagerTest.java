/*
 * Builds a ToolsManager as the service does, wired to core governance and AI chatbot clients at
 * localhost:9999 and to a governance address. It then checks tool registration, context
 * propagation and the two generated prompts. The other tool tests call initialized, so they all
 * start from this same setup.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai.chatbot.client.AiChatbotClient;
import fr.belmerix.gind.gov.core.client.CoreGovClient;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;

import java.util.Map;

import org.junit.jupiter.api.Test;

class ToolsManagerTest {

    /** Tools as the service builds them, with the in-process CoreGov and AI chatbot stand-ins. */
    static ToolsManager initialized() throws Exception {
        ToolsManager tools = new ToolsManager();
        // The configuration map carries the same governance address that the service tests pass
        // in.
        tools.initialize(CoreGovClient.createClient("http://localhost:9999/GovCore"),
                AiChatbotClient.createClient("http://localhost:9999/GovAiChatbot"), Map.of("governance", "http://localhost:9999/gov"));
        return tools;
    }

    @Test
    void initializeRegistersTheToolsAndSetContextReachesEachOfThem() throws Exception {
        ToolsManager tools = initialized();
        // Ten tool objects are registered, and WeatherTools is stored under the key
        // "weatherTools".
        assertEquals(10, tools.getToolsMap().size());
        assertSame(tools.getToolsMap().get("weatherTools"), tools.getToolByClass(WeatherTools.class));
        // A class that was never registered gives null rather than an exception.
        assertNull(tools.getToolByClass(String.class));
        AiContext context = new AiContext(null);
        tools.setContext(context);
        // setContext hands the very same AiContext instance to every tool, checked by identity.
        assertTrue(tools.getToolsList().stream().allMatch(tool -> tool.getContext() == context));
    }

    @Test
    void theChatAndRealtimePromptsHoldTheToolsInPlaceOfTheirPlaceholders() throws Exception {
        ToolsManager tools = initialized();
        GJaxbToolsInfo chat = tools.getToolsInfoForChatSystem();
        GJaxbToolsInfo realtime = tools.getToolsInfoForRealtimeSystem();
        for (GJaxbToolsInfo info : new GJaxbToolsInfo[]{chat, realtime}) {
            assertTrue(info.getPrompt().contains("AVAILABLE TOOLS (name, signature, description):\n- "), info.getPrompt());
            assertTrue(info.getPrompt().contains("- WindowTools.closeWindow(String windowName, Language userLanguage) — Close a window\n"));
            assertTrue(info.getPrompt().contains("- \"my name is [userName]\"\n"));
            assertTrue(info.getPrompt().contains("- If the place is explicitly mentioned → giveWheatherForecast(<place>, <userLanguage>).\n"), info.getPrompt());
            assertTrue(info.getPrompt().contains("\"answerIfNoneToolsAreDetected\""));
            // No template placeholder, in either the "{{" or the "{tools_" form, may remain after
            // substitution.
            assertFalse(info.getPrompt().contains("{{") || info.getPrompt().contains("{tools_"), info.getPrompt());
            // Each prompt exposes 18 tools, fewer than the 20 that getToolsInfo lists in the
            // service tests.
            assertEquals(18, info.getTools().size());
        }
        // Only the realtime prompt is expected to open with the voice assistant introduction.
        assertTrue(realtime.getPrompt().startsWith("You are a voice assistant named \"Rio\""));
    }
}
