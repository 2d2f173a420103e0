package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;

import java.lang.reflect.Method;

public class CommandHelper {

    /**
     * Only the method name is set; all other command fields keep defaults.
     */
    public static GJaxbCommand create(Method m) {
        GJaxbCommand command = new GJaxbCommand();
        command.setCommandMethodName(m.getName());
        return command;
    }

}
