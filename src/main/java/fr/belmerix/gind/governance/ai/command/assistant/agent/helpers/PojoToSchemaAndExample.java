package fr.belmerix.gind.governance.ai.command.assistant.agent.helpers;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.github.victools.jsonschema.generator.OptionPreset;
import com.github.victools.jsonschema.generator.SchemaGenerator;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfig;
import com.github.victools.jsonschema.generator.SchemaGeneratorConfigBuilder;
import com.github.victools.jsonschema.generator.SchemaVersion;

import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommands;

import jakarta.xml.bind.annotation.XmlElement;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utilities to generate:
 *  1) a clean JSON SCHEMA from a Java root type (e.g., GJaxbCommands)
 *  2) a consistent JSON EXAMPLE aligned with that schema (placeholders, optional blocks, lists, etc.)
 *
 * Important rule:
 *  - All non-list leaf properties are filled with placeholder tokens:
 *      * primitives -> e.g. "<string>", "<int>", "<double>", "<boolean>"
 *      * nullable numbers -> "<int|null>", "<double|null>" if the schema allows null or xs:nillable="true" (JAXB)
 *      * for complex object types, we recurse and keep filling
 *  - The four "for*Response" blocks are mutually exclusive: each present block is marked
 *    with "_optional" and a "_note" on the command explains that only one is used.
 *  - 'candidates' is 0..* and gets 2 example items.
 *  - Fields excluded from SCHEMA by name (adoptiveParent, baseURI, jaxbElement, etc.) are also
 *    excluded from EXAMPLE.
 *
 * This example builder relies on the schema tree and on reflection over the type (not on a pojo instance).
 */
public class PojoToSchemaAndExample {

    /**
     * Shared by the schema generator config and the example builder, so both produce nodes from
     * the same Jackson factory.
     */
    public static final ObjectMapper MAPPER = new ObjectMapper();

    /* ===================== Configuration ===================== */

    private static final Set<String> EXCLUDED_PROP_NAMES = Set.of(
            "adoptiveParent", "baseURI", "jaxbElement", "namespaceContext",
            "naturalParent", "userData", "userDataKeysUsed");

    /**
     * Builds a fresh config on each call. Excluded names are checked on fields and also on
     * accessor methods, because these properties can be exposed through getters without a matching
     * field.
     */
    private static SchemaGeneratorConfig buildConfig() {
        SchemaGeneratorConfigBuilder builder = new SchemaGeneratorConfigBuilder(
                MAPPER, SchemaVersion.DRAFT_2020_12, OptionPreset.PLAIN_JSON);

        // exclude by field name
        builder.forFields().withIgnoreCheck(field ->
                EXCLUDED_PROP_NAMES.contains(field.getName()));

        // exclude by method name (map getX/isX -> property name)
        builder.forMethods().withIgnoreCheck(method -> {
            // Maps an accessor name to its property name. For example, "getBaseURI" becomes
            // "baseURI" and "isX" becomes "x".
            String name = method.getName();
            String prop = null;
            // The length guard means a method named exactly "get" or "is" maps to no property and
            // is never excluded.
            if (name.startsWith("get") && name.length() > 3) {
                prop = Character.toLowerCase(name.charAt(3)) + name.substring(4);
            } else if (name.startsWith("is") && name.length() > 2) {
                prop = Character.toLowerCase(name.charAt(2)) + name.substring(3);
            }
            return prop != null && EXCLUDED_PROP_NAMES.contains(prop);
        });

        return builder.build();
    }

    /* ===================== Public API ===================== */

    public static ObjectNode generateSchema(Class<?> rootClass) {
        // A new generator is created on every call; nothing is cached between calls.
        SchemaGeneratorConfig config = buildConfig();
        SchemaGenerator generator = new SchemaGenerator(config);
        return generator.generateSchema(rootClass);
    }

    /** Build a consistent example aligned with the schema tree (uses reflection only to learn container types). */
    public static JsonNode buildExampleFromSchema(JsonNode schema, Class<?> typeHint) {
        // The schema drives the shape of the example. The type is read only to find fields, for
        // list item types and @XmlElement nillability.
        return new ExampleBuilder(typeHint).fromSchema(schema);
    }

    /* ===================== Demo ===================== */

    public static void main(String[] args) throws Exception {
        ObjectNode schema = PojoToSchemaAndExample.generateSchema(GJaxbCommands.class);
        JsonNode example = PojoToSchemaAndExample.buildExampleFromSchema(schema, GJaxbCommands.class);

        System.out.println("=== JSON SCHEMA (GJaxbCommands) ===");
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(schema));
        System.out.println("\n=== EXEMPLE JSON ===");
        System.out.println(MAPPER.writerWithDefaultPrettyPrinter().writeValueAsString(example));
    }

    /* ===================== Example builder which follows the same schema ===================== */

    private static class ExampleBuilder {
        private final Class<?> rootType;
        private final ObjectMapper om = MAPPER;
        /** The whole schema, whose "$defs" the "$ref" nodes point into. */
        private JsonNode rootSchema;
        /** The "$ref"s being expanded, so that a type met again inside itself is not expanded. */
        private final Set<String> expanding = new LinkedHashSet<>();

        ExampleBuilder(Class<?> rootType) {
            this.rootType = rootType;
        }

        /**
         * The root is always treated as an object, whatever its schema "type" says.
         */
        JsonNode fromSchema(JsonNode schema) {
            rootSchema = schema;
            return buildForObject(schema, rootType);
        }

        /** Build an object node example from an object schema node of a given Java type */
        private ObjectNode buildForObject(JsonNode schema, Class<?> typeHint) {
            ObjectNode out = om.createObjectNode();

            ObjectNode props = asObj(schema.get("properties"));
            // A node without a "properties" object yields an empty example object.
            if (props == null) return out;

            // Lookups use Java field names. A schema property with no field of the same name gets
            // no item hint and no nillability from JAXB.
            Map<String, Field> fieldMap = reflectFieldMap(typeHint);

            // Output keys follow the schema's property order; "_note" is added after them.
            props.fields().forEachRemaining(entry -> {
                String propName = entry.getKey();

                // exclude by name (also covers virtual methods like getUserData)
                if (EXCLUDED_PROP_NAMES.contains(propName)) return;

                JsonNode propSchema = entry.getValue();
                Field f = fieldMap.get(propName);
                Class<?> fieldType = (f != null) ? rawClass(f.getGenericType()) : null;

                // Special rule: command array
                if ("command".equals(propName) && isArraySchema(propSchema)) {
                    ArrayNode arr = out.putArray(propName);
                    JsonNode itemsSchema = propSchema.get("items");
                    // Uses the T of List<T>. When there is no field, buildCommandObject falls back
                    // to GJaxbCommand.
                    Class<?> itemHint = (f != null) ? genericListArgument(f) : null;
                    ObjectNode cmdObj = buildCommandObject(resolve(itemsSchema), itemHint);
                    arr.add(cmdObj);
                    return;
                }

                JsonNode value = buildNodeForSchema(propName, propSchema, f, fieldType);
                out.set(propName, value);
            });

            return out;
        }

        /** Build a GJaxbCommand object with a note on mutual exclusivity for *Response blocks and _optional markers */
        private ObjectNode buildCommandObject(JsonNode itemSchema, Class<?> itemHint) {
            Class<?> effectiveHint = (itemHint != null) ? itemHint : GJaxbCommand.class;
            ObjectNode cmd = buildForObject(itemSchema, effectiveHint);

            // globally-applied note
            cmd.put("_note",
                    "The four 'for*Response' blocks are OPTIONAL and mutually exclusive: "
                            + "in a real message, use only one of them and omit the others (or set them to null). "
                            + "'candidates' is optional (0..*).");
            // This runs after the properties are built, so only blocks that the schema actually
            // produced as objects get "_optional".
            markOptionalBlocks(cmd);
            return cmd;
        }

        /** Core dispatch for a schema node, given optional JAXB hints (field + fieldType) */
        private JsonNode buildNodeForSchema(String propName, JsonNode propSchema, Field field, Class<?> fieldTypeHint) {
            // A type used in several places is a "$ref" to its definition, built here in place. Met
            // again inside itself, it is an empty object.
            String ref = (propSchema != null && propSchema.has("$ref")) ? propSchema.get("$ref").asText() : null;
            if (ref != null) {
                if (!expanding.add(ref)) return om.createObjectNode();
                try {
                    return buildNodeForSchema(propName, resolve(propSchema), field, fieldTypeHint);
                } finally {
                    expanding.remove(ref);
                }
            }
            Set<String> types = readTypes(propSchema);

            // Object wins over array and leaf when a union has several types, e.g. anyOf [object,
            // null].
            if (types.contains("object")) {
                // nested object or anyOf-object
                Class<?> hint = (field != null) ? rawClass(field.getGenericType()) : fieldTypeHint;
                // With Object.class, allFields finds no fields, so nested leaves get nillability
                // only from the schema.
                if (hint == null) hint = Object.class;
                return buildForObject(propSchema, hint);
            }

            if (types.contains("array")) {
                ArrayNode arr = om.createArrayNode();
                JsonNode itemsSchema = propSchema.get("items");

                Class<?> itemHint = null;
                if (field != null) {
                    itemHint = genericListArgument(field); // List<T> / Set<T>
                }

                // The "[]" suffix keeps name-based rules (lat, candidates, ...) from firing on
                // items. The field is null, so items get no @XmlElement nillability. A missing
                // "items" schema falls through to "<string>".
                JsonNode exampleItem = buildNodeForSchema(propName + "[]", itemsSchema, null, itemHint);
                arr.add(exampleItem);

                // By contract: ALWAYS add a second element for 'candidates' (0..*).
                if ("candidates".equals(propName)) {
                    // This is a deep copy so the two items are separate nodes rather than one node
                    // added twice.
                    arr.add(exampleItem.deepCopy());
                }
                return arr;
            }

            // leaf (primitive/string/number/bool) with nullability
            return buildPrimitivePlaceholder(propName, propSchema, field);
        }

        private JsonNode buildPrimitivePlaceholder(String propName, JsonNode schema, Field field) {
            Set<String> types = readTypes(schema);
            // Nullable if the schema type set includes "null" or the field is @XmlElement(nillable
            // = true).
            boolean nullable = types.contains("null") || isNillable(field);

            // Force string-xml for processBpmnXml
            if ("processBpmnXml".equals(propName)) {
                return text("<string-xml>");
            }

            // Force string-json for processJson
            if ("processJson".equals(propName)) {
                return text("<string-json>");
            }

            // geocode : lat/lng
            if ("lat".equals(propName)) {
                return text(nullable ? "<double|null>" : "<double>");
            }
            if ("lng".equals(propName)) {
                return text(nullable ? "<double|null>" : "<double>");
            }
            if ("zoom".equals(propName)) {
                return text(nullable ? "<int|null>" : "<int>");
            }

            if (types.contains("integer")) {
                return text(nullable ? "<int|null>" : "<int>");
            }
            if (types.contains("number")) {
                return text(nullable ? "<double|null>" : "<double>");
            }
            if (types.contains("boolean")) {
                // Booleans never get a "|null" variant, even when nullable.
                return text("<boolean>");
            }
            // default string
            return text("<string>");
        }

        /* ===================== Helpers ===================== */

        private void markOptionalBlocks(ObjectNode cmdObj) {
            for (String name : List.of("forUserResponse", "forMapResponse", "forPersonResponse", "forBusinessResponse")) {
                JsonNode n = cmdObj.get(name);
                // Names not present, or present but not objects, are skipped silently.
                if (n != null && n.isObject()) {
                    ((ObjectNode) n).put("_optional", true);
                }
            }
        }

        /**
         * Keys are field names. Subclass fields are added first, so a same-named superclass field
         * later overwrites the subclass entry.
         */
        private Map<String, Field> reflectFieldMap(Class<?> type) {
            if (type == null) return Collections.emptyMap();
            Map<String, Field> map = new LinkedHashMap<>();
            for (Field f : allFields(type)) {
                f.setAccessible(true);
                map.put(f.getName(), f);
            }
            return map;
        }

        private List<Field> allFields(Class<?> type) {
            List<Field> result = new ArrayList<>();
            // Stops before Object, so Object.class or an interface yields no fields.
            for (Class<?> t = type; t != null && t != Object.class; t = t.getSuperclass()) {
                result.addAll(Arrays.asList(t.getDeclaredFields()));
            }
            return result;
        }

        private boolean isArraySchema(JsonNode node) {
            return readTypes(node).contains("array");
        }

        /**
         * Only when "type" is absent are anyOf/oneOf/allOf unioned recursively. For example, anyOf
         * [{type: integer}, {type: null}] gives {integer, null}. A null node gives an empty set.
         */
        private Set<String> readTypes(JsonNode schemaNode) {
            if (schemaNode == null) return Collections.emptySet();
            JsonNode typeNode = schemaNode.get("type");
            Set<String> types = new LinkedHashSet<>();

            if (typeNode == null) {
                // handle anyOf/oneOf/allOf as inclusive type sets
                for (String kw : List.of("anyOf", "oneOf", "allOf")) {
                    JsonNode arr = schemaNode.get(kw);
                    if (arr != null && arr.isArray()) {
                        for (JsonNode n : arr) {
                            types.addAll(readTypes(n));
                        }
                    }
                }
                return types;
            }
            if (typeNode.isTextual()) {
                types.add(typeNode.asText());
            } else if (typeNode.isArray()) {
                for (JsonNode n : typeNode) {
                    // Non-text entries in a "type" array are ignored.
                    if (n.isTextual()) types.add(n.asText());
                }
            }
            return types;
        }

        /** The definition that a "$ref" node ("#" or "#/$defs/Name") points at, else the node itself. */
        private JsonNode resolve(JsonNode node) {
            return (node != null && node.has("$ref")) ? rootSchema.at(node.get("$ref").asText().substring(1)) : node;
        }

        private static ObjectNode asObj(JsonNode n) {
            return (n != null && n.isObject()) ? (ObjectNode) n : null;
        }

        private static TextNode text(String s) {
            return new TextNode(s);
        }

        /* ---------- Reflection helpers ---------- */

        private static Class<?> rawClass(Type t) {
            if (t instanceof Class) return (Class<?>) t;
            if (t instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) t).getRawType();
            // Type variables, wildcards and generic arrays fall back to Object.
            return Object.class;
        }

        /**
         * Only single-argument generics yield a type, so Map<K,V> gives Object. List<List<X>>
         * gives List, not X.
         */
        private static Class<?> genericListArgument(Field f) {
            Type t = f.getGenericType();
            if (t instanceof ParameterizedType pt) {
                Type[] args = pt.getActualTypeArguments();
                if (args.length == 1) {
                    Type arg = args[0];
                    if (arg instanceof Class) return (Class<?>) arg;
                    if (arg instanceof ParameterizedType) return (Class<?>) ((ParameterizedType) arg).getRawType();
                }
            }
            return Object.class;
        }

        private boolean isNillable(Field f) {
            if (f == null) return false;
            XmlElement ann = f.getAnnotation(XmlElement.class);
            return ann != null && ann.nillable();
        }
    }
}
