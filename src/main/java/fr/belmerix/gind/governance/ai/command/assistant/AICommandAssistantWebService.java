/*
 * Exposes the AI command assistant as a web service: onInit builds the assistant implementation
 * from the supplied context map and registers it under the name AiCommandAssistant through the
 * inherited primitives, and stop only delegates to the parent.
 */
package fr.belmerix.gind.governance.ai.command.assistant;

import fr.belmerix.gind.commons.utils.lang.UncheckedException;
import fr.belmerix.gind.commons.utils.ws.SPIWebServicePrimitives;
import fr.belmerix.gind.gov.ai.command.assistant.AiCommandAssistant;
import fr.belmerix.gind.governance.ai.command.assistant.service.AICommandAssistantImpl;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AICommandAssistantWebService extends SPIWebServicePrimitives {
    private static final Logger LOG = LoggerFactory.getLogger(AICommandAssistantWebService.class.getName());

    private AiCommandAssistant aiCommandAssistant = null;

    public AICommandAssistantWebService() throws Exception {
        // Nothing to do
    }

    public void onInit(Map<String, Object> context) {
        try {
            aiCommandAssistant = new AICommandAssistantImpl(context);
            registerWSImplementation("AiCommandAssistant", aiCommandAssistant);
        } catch (Exception e) {
            // Any failure in construction or registration is printed and rethrown unchecked, so
            // onInit does not return normally with the assistant left unregistered.
            e.printStackTrace();
            throw new UncheckedException(e);
        }
    }

    @Override
    public void stop() throws Exception {
        super.stop();
    }
}
