/*
 * Captures what PojoToSchemaAndExample.main prints to standard output. It checks that the output
 * is a JSON schema block followed by an example block, each readable with the class's own MAPPER.
 * In the example, leaf values are replaced by type placeholders such as "<string>", "<int>" and
 * "<double>", and nested lists hold one element.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

class PojoToSchemaAndExampleTest {

    @Test
    void mainPrintsTheSchemaAndAnExampleOfTheCommands() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        // System.out is swapped for a UTF-8 buffer with auto-flush and is restored in finally, so
        // a throwing main cannot leave later tests writing into the buffer.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            PojoToSchemaAndExample.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        // Splitting on the example header line leaves the schema text in parts[0] and the example
        // JSON in parts[1].
        String[] parts = out.toString(StandardCharsets.UTF_8).split("\n=== EXEMPLE JSON ===\n");
        assertTrue(parts[0].startsWith("=== JSON SCHEMA (GJaxbCommands) ===\n"));
        // Reading from the first newline drops the header line, so only the schema JSON is parsed.
        JsonNode schema = PojoToSchemaAndExample.MAPPER.readTree(parts[0].substring(parts[0].indexOf('\n')));
        assertEquals("array", schema.path("properties").path("command").path("type").asText());
        JsonNode example = PojoToSchemaAndExample.MAPPER.readTree(parts[1]);
        assertEquals("<string>", example.path("globalAcknowledgmentMessage").asText());
        JsonNode command = example.path("command").get(0);
        assertEquals("<int>", command.path("forZoomToPlaceMapResponse").path("zoom").asText());
        assertEquals("<double>", command.path("forZoomToPlaceMapResponse").path("point").path("latitude").asText());
        JsonNode asset = command.path("forFindMonitoredAssetsResponse").path("monitoredAsset").get(0);
        assertEquals("<string>", asset.path("sensor").get(0).path("name").asText());
        // Nested monitored assets are expanded at least one level deep, as a real object rather
        // than a placeholder.
        assertTrue(asset.path("internalMonitoredAssets").path("monitoredAsset").get(0).isObject());
        assertTrue(command.path("_note").asText().startsWith("The four 'for*Response' blocks are OPTIONAL"));
    }
}
