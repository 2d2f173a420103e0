/*
 * Base class holding a settable AiContext for tools; getContext returns null until it is set.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

public class AbstractAiTool {
    private AiContext context;

    public AiContext getContext() {
        return context;
    }

    public void setContext(AiContext context) {
        this.context = context;
    }
}
