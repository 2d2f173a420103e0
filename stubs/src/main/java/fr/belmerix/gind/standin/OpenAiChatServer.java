package fr.belmerix.gind.standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Stand-in for the OpenAI chat-completions server, at OPENAI_BASE_URL. It is plain and holds no
 * language model. To the user's text it answers one call of the tool whose name (split at
 * capitals) and description share the most words with the text outside quotes (fewest words
 * first on a tie), its string arguments taken from the quoted parts of the text, in order; when no
 * tool shares a word, it answers that no command was recognised. To tool results it answers the
 * JSON of GJaxbCommands made from them.
 */
public final class OpenAiChatServer {
    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String FORMAT_INSTRUCTIONS = "\nYou must answer strictly in the following JSON format";
    private static final Pattern QUOTED = Pattern.compile("\"([^\"]*)\"");
    private static final Set<String> SMALL_WORDS = Set.of("the", "and", "for", "are", "you", "was", "not", "but", "can", "has", "its", "our", "any", "let", "how");

    private OpenAiChatServer() {
    }

    static void register(HttpServer server) {
        String path = URI.create(System.getenv("OPENAI_BASE_URL")).getPath() + "/chat/completions";
        server.createContext(path, OpenAiChatServer::handle);
    }

    /**
     * Each request is answered with status 200 and its Authorization header is never read, while
     * the OpenAI API answers 401 to a missing or wrong key.
     */
    private static void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            byte[] body = JSON.writeValueAsBytes(answer(request));
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
        }
    }

    /**
     * Only messages, tools and model are read from the request; tool_choice and the sampling
     * settings are ignored, whereas the OpenAI API honours them, for instance making no tool call
     * when tool_choice is none.
     */
    static ObjectNode answer(JsonNode request) throws IOException {
        JsonNode messages = request.path("messages");
        JsonNode last = messages.get(messages.size() - 1);
        ObjectNode message = JSON.createObjectNode().put("role", "assistant");
        if ("tool".equals(last.path("role").asText())) {
            message.put("content", commandsFromToolResults(messages));
        } else {
            String text = text(last.path("content"));
            int instructions = text.indexOf(FORMAT_INSTRUCTIONS);
            text = instructions >= 0 ? text.substring(0, instructions) : text;
            JsonNode tool = pickTool(request.path("tools"), words(QUOTED.matcher(text).replaceAll(" ")));
            if (tool == null) {
                ObjectNode commands = JSON.createObjectNode();
                commands.putArray("command");
                commands.put("answerIfNoneToolsAreDetected", "No command was recognised in: " + text.strip());
                message.put("content", commands.toString());
            } else {
                message.putNull("content");
                // At most one tool call is returned, where the OpenAI API may put several tool
                // calls in one message.
                ObjectNode function = message.putArray("tool_calls").addObject()
                        .put("id", "call_" + System.nanoTime()).put("type", "function")
                        .putObject("function").put("name", tool.path("name").asText());
                function.put("arguments", arguments(tool.path("parameters"), text).toString());
            }
        }
        // The id is fixed and the created and usage fields are left out; the OpenAI API gives each
        // completion its own id, a creation time and the token usage.
        ObjectNode response = JSON.createObjectNode().put("id", "chatcmpl-stand-in").put("object", "chat.completion")
                .put("model", request.path("model").asText());
        response.putArray("choices").addObject().put("index", 0)
                .put("finish_reason", message.has("tool_calls") ? "tool_calls" : "stop")
                .set("message", message);
        return response;
    }

    private static String text(JsonNode content) {
        if (!content.isArray()) {
            return content.asText();
        }
        StringBuilder text = new StringBuilder();
        content.forEach(part -> text.append(part.path("text").asText()));
        return text.toString();
    }

    /** Lower-case words of the text, small words left out. */
    private static Set<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}]+"))
                .filter(w -> w.length() > 2 && !SMALL_WORDS.contains(w))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    private static JsonNode pickTool(JsonNode tools, Set<String> textWords) {
        JsonNode best = null;
        int bestShared = 0;
        int bestSize = 0;
        for (JsonNode tool : tools) {
            JsonNode function = tool.path("function");
            String name = function.path("name").asText().replaceAll("(\\p{Lu})", " $1");
            Set<String> toolWords = words(name + " " + function.path("description").asText());
            int shared = (int) toolWords.stream().filter(textWords::contains).count();
            if (shared > bestShared || (shared == bestShared && shared > 0 && toolWords.size() < bestSize)) {
                best = function;
                bestShared = shared;
                bestSize = toolWords.size();
            }
        }
        return best;
    }

    /**
     * Strings take the quoted parts in order; an enum the value the text names as a word, else
     * its first; an object of one array of strings the next quoted part split at commas.
     */
    private static ObjectNode arguments(JsonNode parameters, String text) {
        List<String> quoted = new ArrayList<>();
        Matcher m = QUOTED.matcher(text);
        while (m.find()) {
            quoted.add(m.group(1));
        }
        Iterator<String> nextQuoted = quoted.iterator();
        Set<String> textWords = Arrays.stream(QUOTED.matcher(text).replaceAll(" ").split("[^\\p{L}\\p{N}]+"))
                .map(String::toUpperCase).collect(Collectors.toSet());
        ObjectNode arguments = JSON.createObjectNode();
        for (Iterator<Map.Entry<String, JsonNode>> it = parameters.path("properties").fields(); it.hasNext(); ) {
            Map.Entry<String, JsonNode> property = it.next();
            JsonNode schema = property.getValue();
            if (schema.has("enum")) {
                String value = schema.get("enum").get(0).asText();
                for (JsonNode option : schema.get("enum")) {
                    if (textWords.contains(option.asText().toUpperCase())) {
                        value = option.asText();
                    }
                }
                arguments.put(property.getKey(), value);
            } else if ("string".equals(schema.path("type").asText()) && nextQuoted.hasNext()) {
                arguments.put(property.getKey(), nextQuoted.next());
            } else if ("object".equals(schema.path("type").asText()) && schema.path("properties").size() == 1
                    && "array".equals(schema.path("properties").elements().next().path("type").asText()) && nextQuoted.hasNext()) {
                ArrayNode values = arguments.putObject(property.getKey()).putArray(schema.path("properties").fieldNames().next());
                Arrays.stream(nextQuoted.next().split(",")).map(String::strip).forEach(values::add);
            }
        }
        return arguments;
    }

    /** The JSON of GJaxbCommands made from the tool results that follow the last assistant message. */
    private static String commandsFromToolResults(JsonNode messages) {
        List<JsonNode> results = new ArrayList<>();
        for (int i = messages.size() - 1; i >= 0 && "tool".equals(messages.get(i).path("role").asText()); i--) {
            results.add(0, messages.get(i));
        }
        ObjectNode commands = JSON.createObjectNode();
        ArrayNode command = commands.putArray("command");
        List<String> acknowledgments = new ArrayList<>();
        for (JsonNode result : results) {
            String content = text(result.path("content"));
            JsonNode value;
            try {
                value = JSON.readTree(content);
            } catch (IOException e) {
                value = null;
            }
            if (value != null && value.isObject()) {
                command.add(value);
                String message = value.path("commandOutputMessage").asText(value.path("commandLocalAcknowledgmentMessage").asText(""));
                if (!message.isBlank()) {
                    acknowledgments.add(message.strip());
                }
            } else {
                acknowledgments.add(content);
            }
        }
        commands.put("globalAcknowledgmentMessage", String.join(" ", acknowledgments));
        return commands.toString();
    }
}
