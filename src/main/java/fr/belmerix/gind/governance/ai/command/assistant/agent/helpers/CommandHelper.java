/*
 * Builds a command response that has only the reflected tool method's name filled in.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;

import java.lang.reflect.Method;

public class CommandHelper {

    public static GJaxbCommandResponse create(Method m) {
        GJaxbCommandResponse command = new GJaxbCommandResponse();
        command.setCommandMethodName(m.getName());
        return command;
    }

}
