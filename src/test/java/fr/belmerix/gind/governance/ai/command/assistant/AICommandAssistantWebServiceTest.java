/*
 * Checks the SOAP web-service lifecycle. onInit publishes the endpoint whose WSDL is served at
 * localhost:9999, and a generated client then calls both getToolsInfo and handle. After stop the
 * WSDL can no longer be fetched. A configuration without the governance entry makes onInit throw.
 */
package fr.belmerix.gind.governance.ai.command.assistant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant;
import fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant_Service;

import java.net.URL;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AICommandAssistantWebServiceTest {

    @Test
    void onInitPublishesBothOperationsOverHttpUntilStop() throws Exception {
        AICommandAssistantWebService webService = new AICommandAssistantWebService();
        webService.onInit(Map.of("governance", "http://localhost:9999/gov"));
        URL wsdl = new URL("http://localhost:9999/AiCommandAssistant?wsdl");
        try {
            AiCommandAssistant client = new AiCommandAssistant_Service(wsdl).getAiCommandAssistantSOAP();

            // Twenty tools are expected over SOAP, the same set that the implementation test lists
            // by name.
            GJaxbToolsInfo info = client.getToolsInfo(new GJaxbGetToolsInfo()).getToolsInfo();
            assertEquals(20, info.getTools().size());
            assertTrue(info.getTools().stream().anyMatch(t -> t.getMethodName().equals("zoomToPlace")));

            GJaxbAssistantRequest request = new GJaxbAssistantRequest();
            // Empty request text yields the fixed prompt answer instead of commands.
            request.setUserRequestText("");
            assertEquals("Tell me what you want to do or ask", client.handle(request).getCommands().getAnswerIfNoneToolsAreDetected());
        } finally {
            // stop runs in finally, so a failed assertion does not leave the endpoint published
            // for later tests.
            webService.stop();
        }
        // Opening the WSDL after stop must fail, which shows that the endpoint was unpublished.
        assertThrows(Exception.class, () -> wsdl.openStream().close());
    }

    @Test
    void onInitWithoutTheGovernanceAddressFails() throws Exception {
        assertThrows(RuntimeException.class, () -> new AICommandAssistantWebService().onInit(Map.of()));
    }
}
