/*
 * Provides detectUser, a tool that turns a name stated by the user into a command carrying that
 * name and a greeting to acknowledge it locally.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;

import jakarta.inject.Named;

public class UserTools extends AbstractAiTool {

    public enum Language {EN, FR}


    @Tool("Detect the user name")
    @ToolDoc(
            semantics = {"my name is [userName]", "I'am [userName]", "it is [userName]"},
            rules = "If the user name is explicitly mentioned → detectUser(<userName>)."
    )
    public GJaxbCommand detectUser(@Named("userName") String userName) {
        GJaxbCommand e = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        e.setForDetectUserResponse(new GJaxbCommand.ForDetectUserResponse());
        e.getForDetectUserResponse().setUserName(userName);
        e.setCommandLocalAcknowledgmentMessage("Hello " + userName + ", I await your instructions");
        return e;
    }
}
