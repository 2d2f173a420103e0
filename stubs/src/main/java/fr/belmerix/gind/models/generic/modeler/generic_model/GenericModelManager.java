package fr.belmerix.gind.models.generic.modeler.generic_model;

import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

import java.util.List;

import javax.xml.namespace.QName;

/**
 * Stand-in for the platform's generic model manager: look-ups over one model.
 */
public class GenericModelManager {
    private final GJaxbGenericModel model;

    public GenericModelManager(GJaxbGenericModel model) {
        this.model = model;
    }

    /** Nodes of this type or of a type extending it. */
    public List<GJaxbNode> getNodesByType(QName type) {
        return GenericModelHelper.findNodesByType(type, model.getNode());
    }

    public List<GJaxbEdge> findOutputEdgesOfNode(GJaxbNode node) {
        return model.getEdge().stream().filter(e -> e.getSource().getId().equals(node.getId())).toList();
    }

    public List<GJaxbEdge> findInputEdgesOfNode(GJaxbNode node) {
        return model.getEdge().stream().filter(e -> e.getTarget().getId().equals(node.getId())).toList();
    }
}
