/*
 * Three tool methods that an LangChain4j agent can call to close one window, all windows, or all
 * windows except some, each returning a GJaxbCommandResponse. Every method follows the same path:
 * build a base response through CommandHelper, set a message in French or English, mark it
 * SUCCESS, and, for two of them, attach a sub-object holding the window names. The class keeps no
 * fields, so calls share no state and may come in any order.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbExceptedWindows;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;

import jakarta.inject.Named;

public class WindowTools extends AbstractAiTool {

    @Tool(value = "Close a window")
    @ToolDoc(
            semantics = {"hide the {windowName} window", "close the {windowName} window", "mask the {windowName} window"},
            rules = {"If the utterance contains hide/close/mask + {windowName} → closeWindow(<windowName>).", "The userLanguage is either EN (for English) or FR (for French)"}

    )
    public GJaxbCommandResponse closeWindow(@Named("windowName") String windowName,
                                            @Named("userLanguage") UserTools.Language userLanguage) {

        // The base response comes from CommandHelper, given ReflectionHelper's lookup on this
        // instance; every tool here starts this way.
        GJaxbCommandResponse response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        // Only FR selects French; EN and a null language both reach the English branch, since ==
        // on an enum never throws.
        if (userLanguage == UserTools.Language.FR) {
            response.setCommandOutputMessage("La fenêtre " + windowName + " est maintenant fermée.");
        } else {
            // For windowName "Map" this gives "The Map is now hidden."
            response.setCommandOutputMessage("The " + windowName + " is now hidden.");
        }
        response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);

        // Set window name for close windows response
        response.setForCloseWindowResponse(new GJaxbCommandResponse.ForCloseWindowResponse());
        // The getter returns the object set just above, so the name lands in the response returned
        // below.
        response.getForCloseWindowResponse().setWindowName(windowName);

        return response;
    }

    @Tool(value = "Close all windows")
    @ToolDoc(
            semantics = {"Close all windows", "Hide all windows", "Mask all windows"},
            rules = {"If the utterance contains hide/close/mask + all → closeAllWindows().", "The userLanguage is either EN (for English) or FR (for French)"}
    )
    public GJaxbCommandResponse closeAllWindows(@Named("userLanguage") UserTools.Language userLanguage
    ) {

        // Unlike the other two tools, no sub-object is attached, so the response holds only the
        // message and its type.
        GJaxbCommandResponse response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        if (userLanguage == UserTools.Language.FR) {
            response.setCommandOutputMessage("Toutes les fenêtres sont fermées.");
        } else {
            response.setCommandOutputMessage("All windows are closed.");
        }
        response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return response;
    }

    @Tool(value = "Close all windows except {windowsNamesList} ")
    @ToolDoc(
            semantics = {"Close all windows except {windowsNamesList}", "Close all except {windowsNamesList}", "Hide all windows except {windowsNamesList}", "Mask all windows except {windowsNamesList}"},
            rules = {"If the utterance contains hide/close/mask + all + except + {windowsNamesList} → closeAllWindowsExcept(<windowsNamesList>).", "The userLanguage is either EN (for English) or FR (for French)"}
    )
    public GJaxbCommandResponse closeAllWindowsExcept(@Named("exceptedWindowsNamesList") GJaxbExceptedWindows exceptedWindowsNamesList,
                                                      @Named("userLanguage") UserTools.Language userLanguage) {

        GJaxbCommandResponse response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));

        // Set the excepted window names for the response
        response.setForCloseAllWindowsExceptResponse(new GJaxbCommandResponse.ForCloseAllWindowsExceptResponse());
        // exceptedWindowsNamesList must be non-null, or this line throws NullPointerException
        // before any message is set; addAll copies names in order and keeps duplicates.
        response.getForCloseAllWindowsExceptResponse().getExceptedWindowNames().addAll(exceptedWindowsNamesList.getWindowName());

        if (userLanguage == UserTools.Language.FR) {
            response.setCommandOutputMessage("Toutes les fenêtres sont fermées sauf : " + String.join(", ", exceptedWindowsNamesList.getWindowName()));
        } else {
            // For names ["Map", "Chart"] the text is "All windows are closed except: Map, Chart";
            // an empty list leaves it ending in "except: ".
            response.setCommandOutputMessage("All windows are closed except: " + String.join(", ", exceptedWindowsNamesList.getWindowName()));
        }
        // SUCCESS is set whatever the input, as in the other two tools.
        response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
        return response;
    }
}
