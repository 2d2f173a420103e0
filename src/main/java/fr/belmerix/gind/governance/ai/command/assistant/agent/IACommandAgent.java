/*
 * Declares the text-chat agent contract: route sends the user text with a fixed system prompt and
 * maps the model's JSON reply onto GJaxbCommands.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent;

import static fr.belmerix.gind.governance.ai.command.assistant.agent.AgentPromptTemplates.COMMON_DEFINITIONS_SEMANTIC_RULES_OUTPUT;
import static fr.belmerix.gind.governance.ai.command.assistant.agent.AgentPromptTemplates.COMMON_SYSTEM_MESSAGE_TEMPLATE;

import dev.langchain4j.service.SystemMessage;
import dev.langchain4j.service.UserMessage;
import dev.langchain4j.service.V;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;

public interface IACommandAgent {
    /**
     * This inline text is word for word TEXT_CHAT_SYSTEM_MESSAGE_TEMPLATE, so a change to one must
     * be copied to the other to keep both prompts alike.
     */
    @SystemMessage(COMMON_SYSTEM_MESSAGE_TEMPLATE + """
            If one or more commands are detected, call each tool and provide the list of responses following the JSON schema provided below.
            Then, create a general confirmation message (globalAcknowledgmentMessage)
            to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the commandLocalAcknowledgmentMessage variable of each command).
            If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
            If the user speaks French, respond in French.
            """ + COMMON_DEFINITIONS_SEMANTIC_RULES_OUTPUT)
    GJaxbCommands route(@V("tools_definition") String toolsDefinition, @V("tools_semantic") String toolsSemantic, @V("tools_rules") String toolsRules, @UserMessage String userMessage);
}
