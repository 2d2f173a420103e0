/*
 * Builds an assistant tool that answers a user's question about what they monitor, in French or
 * English. findMonitoredAssets runs a graph query through the governance client against the
 * selected knowledge space, then merges the returned models into one. findMonitoredAssetsFromModel
 * turns each root asset of that merged model into a tree of internal assets and sensors via
 * findInternalMonitoredAssets. getSensorsRecursively then counts sensors per tree to write the
 * summary text, which is returned inside a JSON-marshalled command response.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.collab;
import static fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper.core;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMonitoredAsset;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbSensor;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools.Language;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SensorTools extends AbstractAiTool {

    private static final Logger LOG = LoggerFactory.getLogger(SensorTools.class.getName());
    /**
     * Governance client used to run the graph query; supplied once by the constructor and shared
     * by every call.
     */
    private final CoreGov coreGovClient;

    public SensorTools(CoreGov coreGovClient) {
        this.coreGovClient = coreGovClient;
    }

    @Tool("Lookup a monitored sites in Neo4j.")
    @ToolDoc(
            semantics = {
                    "What do I monitor?",
                    "What do I pilot?",
                    "What components are you monitoring?",
                    "Which monitored assets are my responsibility?"
            },
            rules = {
                    "If the utterance contains what/which + monitor/pilot/responsibility → findMonitoredAssets(<userLanguage>).",
                    "The userLanguage is either EN (for English) or FR (for French).",
                    "Give the names of the buildings and people you are monitoring, if any.",
                    "Returns a detailed list of what you are monitoring (zero, one, or multiple). "
            })
    public String findMonitoredAssets(@Named("userLanguage") Language userLanguage) throws Exception {
        // The response is created up front so that the empty-result branch, the success path and
        // the exception handler all fill and return the same object.
        var response = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        try {
            var query = new GJaxbQuery();
            query.setSelectedKnowledgeSpace(getContext().getSelectedKnowledgeSpace());
            // The query matches active sensors fixed onto an Asset and every Fixed_Onto path, of
            // zero or more hops, from that asset up to a root Asset with no outgoing link. The
            // WHERE clause keeps only paths whose nodes each occur exactly once, so a path never
            // revisits a node.
            var queryReq = "" +
                    "\t\tMATCH (s:ACTIVE&`{http://fr.belmerix.gind/core-model}Sensor`)-[f1:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`]->(g:`{http://fr.belmerix.gind/collaborative-model}Asset`)\n" +
                    "\t\tMATCH p= (g)-[f2:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`*0..]->(root:`{http://fr.belmerix.gind/collaborative-model}Asset`)\n" +
                    "\t\tWHERE NOT (root)-[:FIXED_ONTO]->() AND ALL(x IN nodes(p) WHERE single(y IN nodes(p) WHERE y = x))\n" +
                    "\t\tRETURN DISTINCT s, f1, g, p\n" +
                    "";
            query.setQuery(queryReq);
            var queryResp = coreGovClient.query(query);
            // A missing multiple block, a missing model list or an empty list all mean nothing is
            // monitored; this returns a WARNING response early instead of building an empty
            // summary.
            if (queryResp.getMultiple() == null || queryResp.getMultiple().getGenericModel() == null || queryResp.getMultiple().getGenericModel().isEmpty()) {
                if (userLanguage == Language.FR) {
                    response.setCommandOutputMessage("Je ne trouve aucun site que je surveille.");
                } else {
                    response.setCommandOutputMessage("I could not find any sites I monitor.");
                }
                response.setCommandOutputMessageType(GJaxbMessageType.WARNING);
                return JSONJAXBContext.getInstance().marshallAnyElement(response);
            }

            response.setForFindMonitoredAssetsResponse(new GJaxbCommandResponse.ForFindMonitoredAssetsResponse());
            // Each query row comes back as its own model, so they are merged into one graph before
            // edges between sensors, assets and roots can be followed.
            var modelMerged = GenericModelHelper.mergeModels(queryResp.getMultiple().getGenericModel().toArray(new GJaxbGenericModel[queryResp.getMultiple().getGenericModel().size()]));
            List<GJaxbMonitoredAsset> assets = findMonitoredAssetsFromModel(modelMerged);
            response.getForFindMonitoredAssetsResponse().getMonitoredAsset().addAll(assets);

            // Groups the root assets by type. The type string is a QName in its toString form, so
            // QName.valueOf parses it back into a key that equals collab("Territory").
            Map<QName, List<GJaxbMonitoredAsset>> sitesByType = new HashMap<>();
            for (GJaxbMonitoredAsset monitoredAsset : response.getForFindMonitoredAssetsResponse().getMonitoredAsset()) {
                if (!sitesByType.containsKey(QName.valueOf(monitoredAsset.getType()))) {
                    sitesByType.put(QName.valueOf(monitoredAsset.getType()), new ArrayList<>());
                }
                sitesByType.get(QName.valueOf(monitoredAsset.getType())).add(monitoredAsset);
            }
            String msg = "";
            // Removing the Territory group gives territories their own detailed section first and
            // leaves only the other types for the loop below.
            List<GJaxbMonitoredAsset> territories = sitesByType.remove(collab("Territory"));
            if (territories != null && !territories.isEmpty()) {
                if (userLanguage == Language.FR) {
                    msg = "Je surveille $nbMonitoredAssets territoires:\n$siteList. ";
                } else {
                    msg = "I monitor $nbMonitoredAssets territories:\n$siteList. ";
                }
                msg = msg.replace("$nbMonitoredAssets", "" + territories.size());
                String siteList = "";
                for (GJaxbMonitoredAsset monitoredAsset : territories) {
                    var site = GenericModelHelper.findNodeById(monitoredAsset.getId(), modelMerged.getNode());
                    // The subtype comes from the node's "type" property and is null when the node
                    // has no such property.
                    String subType = GenericModelHelper.findProperty("type", site.getProperty(), false) != null ?
                            GenericModelHelper.findProperty("type", site.getProperty(), false).getValue() : null;
                    if (userLanguage == Language.FR) {
                        // The sensor count includes the sensors of every nested asset, not only
                        // those fixed directly onto the territory.
                        siteList += "- " + monitoredAsset.getName() + " (c'est un " + subType + ") avec " + getSensorsRecursively(monitoredAsset).size() + " capteurs\n";
                    } else {
                        siteList += "- " + monitoredAsset.getName() + " (it is a " + subType + ") with " + getSensorsRecursively(monitoredAsset).size() + " sensors\n";
                    }
                    // Blocks for each territory's buildings are appended after the "$siteList"
                    // placeholder. They therefore appear after the whole territory list once it is
                    // filled in after this loop.
                    if (monitoredAsset.getInternalMonitoredAssets() != null && monitoredAsset.getInternalMonitoredAssets().isSetMonitoredAsset()) {
                        if (userLanguage == Language.FR) {
                            msg += "\nA l'interieur de " + monitoredAsset.getName() + ", Je surveille $nbGoods batiments:\n$goodList. ";
                        } else {
                            msg += "\nInside " + monitoredAsset.getName() + ", I monitor $nbGoods buildings:\n$goodList. ";
                        }
                        msg = msg.replace("$nbGoods", "" + monitoredAsset.getInternalMonitoredAssets().getMonitoredAsset().size());
                        String buildingsList = "";
                        for (var asset : monitoredAsset.getInternalMonitoredAssets().getMonitoredAsset()) {
                            if (userLanguage == Language.FR) {
                                buildingsList += "- " + asset.getName() + " avec " + getSensorsRecursively(asset).size() + " capteurs\n";
                            } else {
                                buildingsList += "- " + asset.getName() + " with " + getSensorsRecursively(asset).size() + " sensors\n";
                            }
                        }
                        msg = msg.replace("$goodList", buildingsList);
                    }
                }
                msg = msg.replace("$siteList", siteList);
            }
            // HashMap iteration order is unspecified, so sections for non-territory types can
            // appear in any order. Each uses the type's local part as its label.
            for (var entry : sitesByType.entrySet()) {
                var type = entry.getKey();
                var sitesOfType = entry.getValue();
                if (userLanguage == Language.FR) {
                    msg += "\nJe surveille $nbAssets " + type.getLocalPart() + ":\n$assetList. ";
                } else {
                    msg += "\nI also monitor $nbAssets " + type.getLocalPart() + ":\n$assetList. ";
                }
                // Replacing straight after appending keeps each section's placeholders separate
                // from those already filled in.
                msg = msg.replace("$nbAssets", "" + sitesOfType.size());
                String siteList = "";
                for (GJaxbMonitoredAsset monitoredAsset : sitesOfType) {
                    if (userLanguage == Language.FR) {
                        siteList += "- " + monitoredAsset.getName() + " avec " + getSensorsRecursively(monitoredAsset).size() + " capteurs\n";
                    } else {
                        siteList += "- " + monitoredAsset.getName() + " with " + getSensorsRecursively(monitoredAsset).size() + " sensors\n";
                    }
                }
                msg = msg.replace("$assetList", siteList);
            }

            response.setCommandOutputMessage(msg);
            response.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);

        } catch (Exception ex) {
            // Any failure while querying, merging or building the text ends here. The caller
            // always gets a marshalled response with type ERROR rather than an exception.
            LOG.warn("Failed to find monitored assets: {}", ex.getMessage(), ex);
            if (userLanguage == Language.FR) {
                response.setCommandOutputMessage("Je n'ai pas pu trouver de site");
            } else {
                response.setCommandOutputMessage("I could not find any sites");
            }
            response.setCommandOutputMessageType(GJaxbMessageType.ERROR);
        }
        return JSONJAXBContext.getInstance().marshallAnyElement(response);
    }

    /**
     * Turns a merged model into a list of monitored assets. Only Asset nodes with no outgoing
     * Fixed_Onto edge become entries, so an asset fixed onto another one appears only nested under
     * its root. An empty model or one without such roots gives an empty list.
     */
    public static List<GJaxbMonitoredAsset> findMonitoredAssetsFromModel(GJaxbGenericModel modelMerged) throws Exception {
        List<GJaxbMonitoredAsset> assets = new ArrayList<>();
        GenericModelManager modelManager = new GenericModelManager(modelMerged);
        List<GJaxbNode> sites = modelManager.getNodesByType(collab("Asset"));

        for (GJaxbNode site : sites) {
            List<GJaxbEdge> edgesFixedOntosOut = modelManager.findOutputEdgesOfNode(site);
            // only root assets, i.e. not fixed onto another node
            long nbChildFixedOnto = edgesFixedOntosOut.stream().filter(eFixedOnto -> eFixedOnto.getType().equals(collab("Fixed_Onto"))).count();
            if (nbChildFixedOnto == 0) {
                GJaxbMonitoredAsset monitoredAsset = new GJaxbMonitoredAsset();
                monitoredAsset.setId(site.getId());
                monitoredAsset.setName(GenericModelHelper.getName(site));
                monitoredAsset.setType(site.getType().toString());
                // Description falls back to an empty string when the property is absent.
                monitoredAsset.setDescription(GenericModelHelper.findProperty("description", site.getProperty(), false) != null ? GenericModelHelper.findProperty("description", site.getProperty(), false).getValue() : "");

                monitoredAsset.setShape(new GJaxbMonitoredAsset.Shape());
                // Only the first geolocation item view is used, and the first of point, circle,
                // multi-lines or multi-polygons that is set wins. With no item view, the shape
                // stays empty.
                if (site.getGeolocation() != null && !site.getGeolocation().getItemView().isEmpty()) {
                    var itemView = site.getGeolocation().getItemView().get(0);
                    if (itemView.isSetPoint()) {
                        monitoredAsset.getShape().setPoint(itemView.getPoint());
                    } else if (itemView.isSetCircle()) {
                        monitoredAsset.getShape().setCircle(itemView.getCircle());
                    } else if (itemView.isSetMultiLines()) {
                        monitoredAsset.getShape().setMultiLines(itemView.getMultiLines());
                    } else if (itemView.isSetMultiPolygons()) {
                        monitoredAsset.getShape().setMultiPolygons(itemView.getMultiPolygons());
                    }
                }

                // The container must exist before the recursive call, because
                // findInternalMonitoredAssets adds to it directly.
                monitoredAsset.setInternalMonitoredAssets(new GJaxbMonitoredAsset.InternalMonitoredAssets());
                findInternalMonitoredAssets(modelManager, site, monitoredAsset);

                assets.add(monitoredAsset);
            }
        }
        return assets;
    }

    /**
     * Collects an asset's own sensors plus those of all nested assets, depth first. For example, a
     * territory with 2 sensors and one building with 3 sensors gives 5.
     */
    public static List<GJaxbSensor> getSensorsRecursively(GJaxbMonitoredAsset monitoredAsset) {
        List<GJaxbSensor> sensors = new ArrayList<>();
        // A new list is filled so that callers can read its size without changing the asset's own
        // sensor list.
        sensors.addAll(monitoredAsset.getSensor());
        // Uses isSet rather than a null check on the list, since an asset may lack an
        // internal-asset container.
        if (monitoredAsset.isSetInternalMonitoredAssets()) {
            for (var internalAsset : monitoredAsset.getInternalMonitoredAssets().getMonitoredAsset()) {
                sensors.addAll(getSensorsRecursively(internalAsset));
            }
        }
        return sensors;
    }

    /**
     * Walks the incoming Fixed_Onto edges of a node. Sources extending Data_Source become sensors
     * of the current asset. Sources extending Good become nested assets and are walked in turn,
     * and edges from any other source are skipped.
     */
    private static void findInternalMonitoredAssets(GenericModelManager modelManager, GJaxbNode site, GJaxbMonitoredAsset monitoredAsset) {
        List<GJaxbEdge> edgesFixedOntosIn = modelManager.findInputEdgesOfNode(site);
        for (GJaxbEdge edgeFixedOnto : edgesFixedOntosIn) {
            if (!edgeFixedOnto.getType().equals(collab("Fixed_Onto"))) {
                continue;
            }
            var sourceNode = edgeFixedOnto.getSource();
            if (sourceNode.getExtends().contains(core("Data_Source"))) {
                var sensorNode = sourceNode;
                GJaxbSensor sensor = new GJaxbSensor();
                sensor.setId(sensorNode.getId());
                sensor.setName(GenericModelHelper.getName(sensorNode));
                // The sensor type is taken from the "nature" property, defaulting to an empty
                // string.
                sensor.setType(GenericModelHelper.findProperty("nature", sensorNode.getProperty(), false) != null ?
                        GenericModelHelper.findProperty("nature", sensorNode.getProperty(), false).getValue() :
                        "");
                sensor.setDescription(GenericModelHelper.findProperty("description", sensorNode.getProperty(), false) != null ?
                        GenericModelHelper.findProperty("description", sensorNode.getProperty(), false).getValue() :
                        "");
                monitoredAsset.getSensor().add(sensor);
            } else if (sourceNode.getExtends().contains(collab("Good"))) {
                var internalMonitoredAsset = sourceNode;
                GJaxbMonitoredAsset internalAsset = new GJaxbMonitoredAsset();
                internalAsset.setId(internalMonitoredAsset.getId());
                internalAsset.setName(GenericModelHelper.getName(internalMonitoredAsset));
                internalAsset.setType(internalMonitoredAsset.getType().toString());
                internalAsset.setDescription(GenericModelHelper.findProperty("description", internalMonitoredAsset.getProperty(), false) != null ?
                        GenericModelHelper.findProperty("description", internalMonitoredAsset.getProperty(), false).getValue() :
                        "");
                monitoredAsset.getInternalMonitoredAssets().getMonitoredAsset().add(internalAsset);
                // The nested asset gets its container before recursing, for the same reason as its
                // root.
                internalAsset.setInternalMonitoredAssets(new GJaxbMonitoredAsset.InternalMonitoredAssets());
                findInternalMonitoredAssets(modelManager, internalMonitoredAsset, internalAsset);
            }
        }
    }
}
