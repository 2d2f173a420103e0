package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

/**
 * Stand-in for the platform's generic model helpers: names of the model's types, properties,
 * look-ups and merge.
 */
public final class GenericModelHelper {
    public static final String COLLABORATIVE_MODEL = "http://fr.belmerix.gind/collaborative-model";
    public static final String CORE_MODEL = "http://fr.belmerix.gind/core-model";

    private GenericModelHelper() {
    }

    public static QName collab(String localPart) {
        return new QName(COLLABORATIVE_MODEL, localPart);
    }

    public static QName core(String localPart) {
        return new QName(CORE_MODEL, localPart);
    }

    /** True when the node is of this type or extends it. */
    public static boolean isOfType(GJaxbNode node, QName type) {
        return type.equals(node.getType()) || node.getExtends().contains(type);
    }

    public static String getName(GJaxbNode node) {
        GJaxbProperty name = findProperty("name", node.getProperty(), false);
        return name != null ? name.getValue() : null;
    }

    public static GJaxbProperty findProperty(String name, List<GJaxbProperty> properties, boolean ignoreCase) {
        for (GJaxbProperty p : properties) {
            if (ignoreCase ? p.getName().equalsIgnoreCase(name) : p.getName().equals(name)) {
                return p;
            }
        }
        return null;
    }

    public static GJaxbNode findNodeById(String id, List<GJaxbNode> nodes) {
        return nodes.stream().filter(n -> n.getId().equals(id)).findFirst().orElse(null);
    }

    public static List<GJaxbNode> findNodesByType(QName type, List<GJaxbNode> nodes) {
        return nodes.stream().filter(n -> isOfType(n, type)).toList();
    }

    /** One model holding every node and edge of the given ones, each id once (the first kept). */
    public static GJaxbGenericModel mergeModels(GJaxbGenericModel... models) {
        Map<String, GJaxbNode> nodes = new LinkedHashMap<>();
        Map<String, GJaxbEdge> edges = new LinkedHashMap<>();
        for (GJaxbGenericModel model : models) {
            model.getNode().forEach(n -> nodes.putIfAbsent(n.getId(), n));
            model.getEdge().forEach(e -> edges.putIfAbsent(e.getId(), e));
        }
        GJaxbGenericModel merged = new GJaxbGenericModel();
        merged.getNode().addAll(nodes.values());
        merged.getEdge().addAll(edges.values());
        return merged;
    }
}
