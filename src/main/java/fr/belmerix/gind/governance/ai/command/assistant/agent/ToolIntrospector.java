/*
 * Uses reflection on tool objects to turn every public method carrying @Tool into a GJaxbToolDef.
 * In the same pass it builds three prompt blocks: a signature listing, quoted user phrasings from
 * @ToolDoc semantics, and pass rules. Fixed generic rules are then appended, and a JSON schema of
 * GJaxbCommands is generated. All four are substituted into the caller's template. The returned
 * GJaxbToolsInfo carries both the separate blocks and the finished prompt.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolDef;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolParam;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbToolsInfo;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.PojoToSchemaAndExample;

import jakarta.inject.Named;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.StringJoiner;

/** Generates the tool overview + execution rules to inject into the system prompt. */
public final class ToolIntrospector {
    private ToolIntrospector() {
    }

    public enum Mode {TEXT_CHAT, AUDIO}

    /**
     * Same as buildInfo(String, Object...) for a template whose placeholders are written
     * {{tools_definition}}, as in LangChain4j templates.
     */
    public static GJaxbToolsInfo buildInfo(Mode mode, String promptTemplate, Object... toolInstances) throws Exception {
        // Collapses doubled braces so the literal replacements of the other overload match; for
        // example {{tools_rules}} becomes {tools_rules}. Any other doubled braces in the template
        // are collapsed too.
        return buildInfo(promptTemplate.replace("{{", "{").replace("}}", "}"), toolInstances);
    }

    /**
     * Builds the tools info and the system prompt containing:
     * - simple name of the tool class + method signature,
     * - descriptions (from @Tool),
     * - typical formulations (from @ToolDoc),
     * - argument pass rules,
     * - the JSON schema of the expected structured response.
     */
    public static GJaxbToolsInfo buildInfo(String promptTemplate, Object... toolInstances) throws Exception {
        GJaxbToolsInfo gJaxbToolsInfo = new GJaxbToolsInfo();
        ArrayList<GJaxbToolDef> gJaxbToolDefs = new ArrayList<>();
        // Aggregated summaries for prompt
        StringBuilder definition = new StringBuilder();
        StringBuilder semantic = new StringBuilder();
        StringBuilder rules = new StringBuilder();
        // Tools iteration
        for (Object tool : toolInstances) {
            Class<?> c = tool.getClass();
            // getMethods covers public methods, inherited ones included, and the JDK fixes no
            // order, so the order of tools in the listing is not guaranteed.
            for (Method m : c.getMethods()) {
                if (m.isAnnotationPresent(Tool.class)) {
                    // Description
                    Tool toolAnn = m.getAnnotation(Tool.class);
                    ToolDoc docAnn = m.getAnnotation(ToolDoc.class);
                    // Only the first element of the @Tool value array becomes the description; an
                    // empty array gives an empty string, rendered below as No description.
                    String desc = toolAnn.value() == null || toolAnn.value().length == 0 ? "" : toolAnn.value()[0];
                    GJaxbToolDef toolDef = new GJaxbToolDef();
                    toolDef.setClassName(c.getSimpleName());
                    toolDef.setMethodName(m.getName());
                    toolDef.setDescription(desc);
                    toolDef.setReturnType(m.getReturnType().getSimpleName());
                    // One line per tool: a class Nav with method goTo(String place) described as
                    // Go somewhere renders as - Nav.goTo(String place) — Go somewhere.
                    definition.append("- ").append(c.getSimpleName()).append(".").append(m.getName())
                            .append(formatParamsReadable(m)).append(" — ")
                            .append(desc.isBlank() ? "No description" : desc).append("\n");
                    int idx = 0;
                    for (Parameter p : m.getParameters()) {
                        // Parameters (name overridden by @Named)
                        GJaxbToolParam toolParam = new GJaxbToolParam();
                        toolParam.setType(p.getType().getSimpleName());
                        // Without compiled parameter names the fallbacks arg0, arg1 and so on are
                        // used, the counter advancing only for unnamed parameters; @Named
                        // overrides either. formatParamsReadable applies the same rule, so listing
                        // and GJaxbToolParam names agree.
                        String name = p.isNamePresent() ? p.getName() : "arg" + idx++;
                        Named named = p.getAnnotation(Named.class);
                        if (named != null) {
                            name = named.value();
                        }
                        toolParam.setName(name);
                        toolDef.getParams().add(toolParam);
                    }
                    // Semantics and rules
                    List<String> semList = docAnn != null ? Arrays.stream(docAnn.semantics()).map(String::strip).filter(t -> !t.isBlank()).toList() : List.of();
                    // Entries are stripped and blank ones dropped; a method without @ToolDoc adds
                    // no semantics or rules.
                    List<String> ruleList = docAnn != null ? Arrays.stream(docAnn.rules()).map(String::strip).filter(t -> !t.isBlank()).toList() : List.of();
                    toolDef.getSemantics().addAll(semList);
                    toolDef.getRules().addAll(ruleList);
                    // Semantics and rules of all tools are pooled into flat lists without naming
                    // the owning tool; phrasings are wrapped in double quotes, rules are not.
                    for (String s : semList) {
                        semantic.append("- ").append("\"" + s + "\"").append('\n');
                    }
                    for (String r : ruleList) {
                        rules.append("- ").append(r).append('\n');
                    }
                    gJaxbToolDefs.add(toolDef);
                }
            }
        }
        // These generic routing rules always come last and are added even when no tool was found,
        // so the rules block is never empty.
        rules.append("- Call relevant tools per request; otherwise return UNKNOWN.\n").append("- Pass minimal yet sufficient arguments (use the raw user utterance when helpful).\n").append("- If no clear match with any tool → UNKNOWN.\n");

        gJaxbToolsInfo.setToolsDefinition(definition.toString());
        gJaxbToolsInfo.setToolsSemantic(semantic.toString());
        gJaxbToolsInfo.setToolsRules(rules.toString());
        // The schema gives the JSON shape the model must answer with and fills
        // {tools_json_schema}.
        ObjectNode schema = PojoToSchemaAndExample.generateSchema(GJaxbCommands.class);
        JsonNode example = PojoToSchemaAndExample.buildExampleFromSchema(schema, GJaxbCommands.class);
        PojoToSchemaAndExample.MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(example);
        // String.replace substitutes every occurrence and leaves the template unchanged when a
        // placeholder is absent, so a template may use any subset of the four.
        String prompt = promptTemplate.replace("{tools_definition}", gJaxbToolsInfo.getToolsDefinition()).replace("{tools_semantic}", gJaxbToolsInfo.getToolsSemantic()).replace("{tools_rules}", gJaxbToolsInfo.getToolsRules()).replace("{tools_json_schema}", schema.toPrettyString());
        gJaxbToolsInfo.setPrompt(prompt);
        gJaxbToolsInfo.getTools().addAll(gJaxbToolDefs);
        return gJaxbToolsInfo;
    }

    /**
     * Renders a parameter list such as (String city, int zoom); a method with no parameters yields
     * ().
     */
    private static String formatParamsReadable(Method m) {
        Parameter[] ps = m.getParameters();
        if (ps.length == 0) {
            return "()";
        }
        StringJoiner j = new StringJoiner(", ", "(", ")");
        int i = 0;
        for (Parameter p : ps) {
            String name = p.isNamePresent() ? p.getName() : ("arg" + i++);
            Named named = p.getAnnotation(Named.class);
            if (named != null) {
                name = named.value();
            }
            j.add(p.getType().getSimpleName() + " " + name);
        }
        return j.toString();
    }
}
