/*
 * Holds the agents' system prompt text as compile-time string constants. Each full template is
 * built by concatenation, so it starts with the shared identity paragraph and ends with the block
 * of tool definitions, semantics, rules and schema. The single-brace placeholders
 * {tools_definition}, {tools_semantic}, {tools_rules} and {tools_json_schema} stay literal here;
 * ToolIntrospector.buildInfo replaces them with the generated tool listing and the JSON schema of
 * GJaxbCommands. The chat and realtime variants differ only in their middle paragraph: the
 * realtime one wants tool results on the text channel and a brief spoken summary on the audio
 * channel. Because the pieces are constant expressions, they can be used inside annotations, as
 * IACommandAgent does.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent;

/**
 * Centralized static prompt templates used by the agents.
 */
public final class AgentPromptTemplates {
    /**
     * Private so the class is never instantiated; it only carries static constants.
     */
    private AgentPromptTemplates() {
    }


    /** System prompt common to the different agents. */
    public static final String COMMON_SYSTEM_MESSAGE_TEMPLATE = """
            You are an agent named 'Méga' or 'IoMéga' capable of accurately detecting specific user commands recognized by the system.
            Your task is to identify these commands and invoke the corresponding and appropriate tools.
            """;
    /** Common system prompt (hints + rules + JSON schema). */
    public static final String COMMON_DEFINITIONS_SEMANTIC_RULES_OUTPUT = """
            AVAILABLE TOOLS (name, signature, description):
            {tools_definition}
            
            Semantic hints (typical user phrasings):
            {tools_semantic}
            
            Rules:
            {tools_rules}
            
            OUTPUT FORMAT IN JSON (JSON SCHEMA):
            {tools_json_schema}
            """;
    /**  System prompt used for the text chat. */
    public static final String TEXT_CHAT_SYSTEM_MESSAGE_TEMPLATE = COMMON_SYSTEM_MESSAGE_TEMPLATE + """
            If one or more commands are detected, call each tool and provide the list of responses following the JSON schema provided below.
            Then, create a general confirmation message (globalAcknowledgmentMessage)
            to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the commandLocalAcknowledgmentMessage variable of each command).
            If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
            If the user speaks French, respond in French.
            """ + COMMON_DEFINITIONS_SEMANTIC_RULES_OUTPUT;
    /** System prompt for REALTIME (text and audio). */
    public static final String TEXT_AUDIO_REALTIME_SYSTEM_MESSAGE_TEMPLATE = COMMON_SYSTEM_MESSAGE_TEMPLATE + """
            If one or more commands are detected, call each tool and provide responses in the TEXT channel,
            following the JSON schema provided below. Then, create a general confirmation message (globalAcknowledgmentMessage)
            to indicate that you have understood the user's request(s) (if available, you can summarize the confirmation messages of the individual commands, which are usually found in the commandLocalAcknowledgmentMessage variable of each command).
            If no command is detected, this means the question is open-ended, and you must provide an appropriate answer. The text of this open-ended answer should be in the answerIfNoneToolsAreDetected variable.
            If the user speaks French, respond in French.
            Important:
            1) You may call tools when helpful.
            2) AUDIO modality is a brief summary for the user; TEXT modality is for tool calls or structured content.
            """
             + COMMON_DEFINITIONS_SEMANTIC_RULES_OUTPUT;

}
