package fr.belmerix.gind.governance.ai.command.assistant.agent.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Rich human doc for tools (augments description {@link dev.langchain4j.agent.tool.Tool#value()}).
 * <ul>
 *   <li>{@link #semantics()}: plain language formulations the user may say.</li>
 *   <li>{@link #rules()}: operational pass rules (ambiguities, defaults, units, etc.).</li>
 * </ul>
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface ToolDoc {
    /**
     * Typical formulations for understanding the tool: examples/phrases to "speak to the tool".
     * For free parameters, use placeholders (e.g., "Go to &lt;address&gt;").
     */
    String[] semantics() default {};

    /**
     * Passing rules and precautions to use when choosing the tool and defining its parameters.
     * Examples:
     * - "Pass the raw question if the analysis has not been done."
     * - "Route only if the correct {@link #semantics()} formulation is found."
     */
    String[] rules() default {};
}
