/*
 * Provides two assistant tools that look up "goods" in the graph store through the injected
 * CoreGov client, scoped to the knowledge space selected in the inherited context.
 * findGoodLocation runs a fuzzy fulltext Cypher query and turns each ranked node into a candidate
 * with an optional point. whatIsThisGood calls findGoodLocation first. Only when exactly one
 * candidate comes back does it fetch the good and everything fixed onto it, then builds a
 * description that counts sensors by type. Messages are French when the language is FR and English
 * otherwise; the first method returns the response object, while the second returns it marshalled
 * to JSON.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.GJaxbQuery;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMonitoredAsset;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbSensor;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;
import fr.belmerix.gind.marshaller.json.JSONJAXBContext;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelHelper;
import fr.belmerix.gind.models.generic.modeler.generic_model.GenericModelManager;
import fr.belmerix.gind.models.generic.modeler.utils.GeometryHelper;

import jakarta.inject.Named;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GoodTools extends AbstractAiTool {

	private static final Logger LOG = LoggerFactory.getLogger(GoodTools.class.getName());

	/**
	 * Shared by both tools for every Cypher query; set once in the constructor and never
	 * reassigned.
	 */
	private final CoreGov coreGovClient;

	public GoodTools(CoreGov coreGovClient) {
		this.coreGovClient = coreGovClient;
	}

	@ToolDoc(semantics = {
			"where is {goodName}?",
			"locate {goodName}",
			"find {goodName}'s location"
	}, rules = {
			"If the utterance contains where is / locate / find + goodName → findGoodLocation(<goodName>, <userLanguage>).",
			"The userLanguage is either EN (for English) or FR (for French).",
			"Pass the goodName perceived; the tool handles normalization and ambiguity.",
			"Returns the candidates found (zero, one, or multiple)"

	}) @Tool(value = "Lookup a good's geolocation in Neo4j.")
	public GJaxbCommandResponse findGoodLocation(@Named("goodName") String goodName, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
		// Every exit path returns this same object, after setting a message and a message type on
		// it.
		GJaxbCommandResponse resp = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
		try {
			// A null or blank name returns a WARNING before any query is run, with no
			// ForFindGoodLocationResponse set, so whatIsThisGood sees a null section and passes
			// this response back unchanged.
			if (goodName == null || goodName.isBlank()) {
				if (userLanguage == UserTools.Language.FR) {
					resp.setCommandOutputMessage("Aucun nom correct fourni");
				} else {
					resp.setCommandOutputMessage("No good name given");
				}
				resp.setCommandOutputMessageType(GJaxbMessageType.WARNING);
				return resp;
			}
			// Fulltext search, then rank candidates by bigram Jaccard similarity plus prefix/initial bonuses
			String queryReq = "WITH $goodName AS gn,\n" + "0.50 AS minW,\n" + "0.10 AS bonusStarts,\n" + "0.05 AS bonusInitial\n" + "\n" + "WITH gn, minW, bonusStarts, bonusInitial,\n" + "     CASE WHEN gn IS NOT NULL AND size(trim(gn)) >= 3 THEN trim(gn) + '~' ELSE coalesce(gn,'') END AS term\n" + "CALL db.index.fulltext.queryNodes('good_name_ft', coalesce(term,'')) YIELD node, score\n" + "\n" + "// sécurité label\n" + "WITH node, score, minW, bonusStarts, bonusInitial\n" + "WHERE node:$goodConcept\n" + "\n" + "// normalisation (2 WITH pour éviter l'erreur de portée)\n" + "WITH node AS p, score, minW, bonusStarts, bonusInitial,\n" + "     toLower(trim(coalesce($goodName,''))) AS qN\n" + "WITH p, score, minW, bonusStarts, bonusInitial, qN,\n" + "     toLower(trim(coalesce(p.property_name,''))) AS nN\n" + "\n" + "// bigrammes\n" + "WITH p, score, minW, bonusStarts, bonusInitial, qN, nN,\n" + "     CASE WHEN qN = '' OR nN = '' THEN [] ELSE [i IN range(0, size(qN)-2) | substring(qN,i,2)] END AS qBi,\n" + "     CASE WHEN qN = '' OR nN = '' THEN [] ELSE [i IN range(0, size(nN)-2) | substring(nN,i,2)] END AS nBi,\n" + "     CASE WHEN qN <> '' AND nN STARTS WITH qN THEN bonusStarts ELSE 0.0 END AS bPref,\n" + "     CASE WHEN qN <> '' AND substring(nN,0,1) = substring(qN,0,1) THEN bonusInitial ELSE 0.0 END AS bInit\n" + "WITH p, score, minW, bPref, bInit,\n" + "     size([x IN qBi WHERE x IN nBi]) AS inter,\n" + "     size(qBi) AS a, size(nBi) AS b\n" + "WITH p, score, minW, bPref, bInit,\n" + "     (CASE WHEN (a + b - inter) = 0 THEN 1.0 ELSE toFloat(inter) / toFloat(a + b - inter) END) AS simName\n" + "WITH p, score, (simName + bPref + bInit) AS confidence, minW\n" + "WHERE confidence >= minW\n" + "RETURN p, confidence, score\n" + "ORDER BY confidence DESC, score DESC\n" + "LIMIT 25\n";

			// escape the name so it stays a single Cypher string literal
			String escapedName = goodName.replace("\\", "\\\\").replace("'", "\\'");
			// String.replace substitutes every occurrence of the placeholder, so both uses of
			// $goodName in the query become the same quoted literal. Ranking example: a query of
			// "gare" has bigrams ga, ar, re (3), and the name "gare nord" has 8 bigrams, 3 of them
			// shared, so the Jaccard score is 3/(3+8-3)=0.375. Adding the prefix bonus 0.10 and
			// the initial bonus 0.05 gives 0.525, which clears the 0.50 floor.
			queryReq = queryReq.replace("$goodName", "'" + escapedName + "'");
			// The label placeholder becomes the backquoted concept name from
			// GenericModelHelper.collab("Good"), so the WHERE clause keeps only Good-labelled
			// fulltext hits.
			queryReq = queryReq.replace("$goodConcept", "`" + GenericModelHelper.collab("Good") + "`");

			GJaxbQuery query = new GJaxbQuery();
			// The query runs only in the knowledge space currently selected in the context.
			query.setSelectedKnowledgeSpace(getContext().getSelectedKnowledgeSpace());
			query.setQuery(queryReq);
			GJaxbQueryResponse queryResp = coreGovClient.query(query);

			// The section is attached before the results are inspected, so even not-found
			// responses carry goodNameIdentified and an empty candidate list.
			resp.setForFindGoodLocationResponse(new GJaxbCommandResponse.ForFindGoodLocationResponse());
			resp.getForFindGoodLocationResponse().setGoodNameIdentified(goodName);
			// If the single result, its model or its node list is absent, the method returns a
			// WARNING with no candidates.
			if (queryResp.getSingle() == null || queryResp.getSingle().getGenericModel() == null || queryResp.getSingle().getGenericModel().getNode() == null) {
				if (userLanguage == UserTools.Language.FR) {
					resp.setCommandOutputMessage("Je n'ai pas pu localiser " + goodName);
				} else {
					resp.setCommandOutputMessage("I could not locate " + goodName);
				}
				resp.setCommandOutputMessageType(GJaxbMessageType.WARNING);
				return resp;
			}
			// Candidates keep the query's order, which is confidence descending, then fulltext
			// score, capped at 25 rows.
			for (GJaxbNode node : queryResp.getSingle().getGenericModel().getNode()) {
				GJaxbCommandResponse.ForFindGoodLocationResponse.Candidate c = new GJaxbCommandResponse.ForFindGoodLocationResponse.Candidate();
				c.setId(node.getId());
				c.setName(GenericModelHelper.getName(node));
				// Only the first item view is consulted. A stored point is used as is; otherwise a
				// multipolygon is reduced to its center, with Y as latitude and X as longitude. If
				// there is neither, the candidate's point stays null.
				if (node.getGeolocation() != null && node.getGeolocation().getItemView() != null && !node.getGeolocation().getItemView().isEmpty()) {
					GJaxbNode.Geolocation.ItemView iv = node.getGeolocation().getItemView().get(0);
					if (iv.getPoint() != null) {
						c.setPoint(iv.getPoint());
					} else if (iv.getMultiPolygons() != null) {
						MultiPolygon polygon = GeometryHelper.getInstance().extractGeometryFromItemView(iv);
						//get center of geometry
						Point pt = GeometryHelper.getInstance().getMultiPolygonCenter(polygon);
						c.setPoint(new GJaxbPointType());
						c.getPoint().setLatitude(pt.getY());
						c.getPoint().setLongitude(pt.getX());
					}
				}
				resp.getForFindGoodLocationResponse().getCandidate().add(c);
			}
			// The outcome is chosen by candidate count: zero gives a WARNING, more than one gives
			// an ERROR asking for more precision (the candidates are still returned), and exactly
			// one gives SUCCESS if it has a point, otherwise a WARNING.
			List<GJaxbCommandResponse.ForFindGoodLocationResponse.Candidate> list = resp.getForFindGoodLocationResponse().getCandidate();
			if (list.isEmpty()) {
				if (userLanguage == UserTools.Language.FR) {
					resp.setCommandOutputMessage("Je n'ai pas pu localiser " + goodName);
				} else {
					resp.setCommandOutputMessage("I could not locate " + goodName);
				}
				resp.setCommandOutputMessageType(GJaxbMessageType.WARNING);
			} else if (list.size() > 1) {
				if (userLanguage == UserTools.Language.FR) {
					resp.setCommandOutputMessage("Il y a plusieurs candidats pour " + goodName + ", veuillez être plus précis.");
				} else {
					resp.setCommandOutputMessage("There are multiple candidates for " + goodName + ", please be more specific.");
				}
				resp.setCommandOutputMessageType(GJaxbMessageType.ERROR);
			} else {
				GJaxbCommandResponse.ForFindGoodLocationResponse.Candidate c = list.get(0);
				if (c.getPoint() != null) {
					if (userLanguage == UserTools.Language.FR) {
						resp.setCommandOutputMessage("J'ai localisé " + c.getName() + ". Je te le montre sur la carte.");
					} else {
						resp.setCommandOutputMessage("I located " + c.getName() + ". I show it on the map.");
					}
					resp.setCommandOutputMessageType(GJaxbMessageType.SUCCESS);
				} else {
					if (userLanguage == UserTools.Language.FR) {
						resp.setCommandOutputMessage("J'ai trouvé " + c.getName() + " mais il n'a pas de géolocalisation.");
					} else {
						resp.setCommandOutputMessage("I found " + c.getName() + " but it has no geolocation.");
					}
					resp.setCommandOutputMessageType(GJaxbMessageType.WARNING);
				}
			}
		} catch (Exception ex) {
			// Any failure, such as in the query or the geometry extraction, turns the result into
			// an ERROR; candidates added before the failure stay in the response.
			LOG.warn("Failed to find location of good '{}': {}", goodName, ex.getMessage(), ex);
			if (userLanguage == UserTools.Language.FR) {
				resp.setCommandOutputMessage("Je n'ai pas pu trouver " + goodName);
			} else {
				resp.setCommandOutputMessage("I could not find " + goodName);
			}
			resp.setCommandOutputMessageType(GJaxbMessageType.ERROR);
		}
		return resp;
	}

	@ToolDoc(semantics = {
			"what is {goodName}?",
			"What is the {goodName} building for?",
			"what is the function of {goodName}",
			"find the {goodName} description",
			"Give me a description of the {goodName} building."

	}, rules = {
			"If the utterance contains what is / what are + goodName → whatIsThisGood(<goodName>, <userLanguage>).",
			"The userLanguage is either EN (for English) or FR (for French).",
			"Pass the goodName of an object  perceived; the tool handles normalization and ambiguity.",
			"Returns information on goods found (zero, one, or multiple)"
	}) @Tool(value = "Find information on a good (descrition, sensors fixed onto ...).")
	public String whatIsThisGood(@Named("goodName") String goodName, @Named("userLanguage") UserTools.Language userLanguage) throws Exception {
		GJaxbCommandResponse resp = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
		try {
			// Reuses the lookup, so the same fuzzy ranking, threshold and 25-row limit decide
			// which good is described.
			GJaxbCommandResponse goodFound = findGoodLocation(goodName, userLanguage);
			// When the lookup produced no section or no candidates, its own response and message
			// are marshalled and returned at the else branch below.
			if (goodFound.getForFindGoodLocationResponse() != null && !goodFound.getForFindGoodLocationResponse().getCandidate().isEmpty()) {
				// Ambiguity stops here with an ERROR, and no second query is issued.
				if (goodFound.getForFindGoodLocationResponse().getCandidate().size() > 1) {
					if (userLanguage == UserTools.Language.FR) {
						resp.setCommandOutputMessage("Il y a plusieurs candidats pour " + goodName + ", veuillez être plus précis.");
					} else {
						resp.setCommandOutputMessage("There are multiple candidates for " + goodName + ", please be more specific.");
					}
					resp.setCommandOutputMessageType(GJaxbMessageType.ERROR);
					return JSONJAXBContext.getInstance().marshallAnyElement(resp);
				}

				// single candidate: fetch the good and everything fixed onto it
				GJaxbCommandResponse.ForFindGoodLocationResponse.Candidate candidate = goodFound.getForFindGoodLocationResponse().getCandidate().get(0);
				GJaxbQuery query = new GJaxbQuery();
				query.setSelectedKnowledgeSpace(getContext().getSelectedKnowledgeSpace());
				// Matches the good by modelNodeId and every path of zero or more incoming
				// Fixed_Onto edges. The zero-length path means the good itself is returned even
				// when nothing is fixed onto it.
				String queryReq = "		MATCH (good:`{http://fr.belmerix.gind/collaborative-model}Good` { modelNodeId: \"$id\" })\n" + "		MATCH p= (good)<-[fo:`{http://fr.belmerix.gind/collaborative-model}Fixed_Onto`*0..]-(root)\n" + "		RETURN DISTINCT p;\n";
				// The candidate id is converted into a collaboration-scoped Neo4j id, built from
				// the selected space's collaboration and knowledge names, before it is placed
				// between the quotes.
				queryReq = queryReq.replace("$id", Neo4JId.createIdUsingCollaboration(candidate.getId(), getContext().getSelectedKnowledgeSpace().getCollaborationName(), getContext().getSelectedKnowledgeSpace().getKnowledgeName()).toString());
				query.setQuery(queryReq);

				GJaxbQueryResponse queryResp = coreGovClient.query(query);

				GJaxbCommandResponse.ForWhatIsThisGoodResponse.Candidate candidateInfo = new GJaxbCommandResponse.ForWhatIsThisGoodResponse.Candidate();
				resp.setForWhatIsThisGoodResponse(new GJaxbCommandResponse.ForWhatIsThisGoodResponse());
				resp.getForWhatIsThisGoodResponse().getCandidate().add(candidateInfo);
				resp.getForWhatIsThisGoodResponse().setGoodNameIdentified(goodName);

				// This query's results are read from getMultiple rather than getSingle. Each
				// returned path is a separate generic model, and they are merged into one model so
				// that the good and its attached nodes can be searched together.
				GJaxbGenericModel modelMerged = GenericModelHelper.mergeModels(queryResp.getMultiple().getGenericModel().toArray(new GJaxbGenericModel[queryResp.getMultiple().getGenericModel().size()]));
				new GenericModelManager(modelMerged);

				GJaxbNode good = null;
				// The good is the first merged node whose extends list contains the Good concept.
				// If no such node exists, good stays null and the not-found message is used.
				if (modelMerged.getNode().stream().anyMatch(node -> node.getExtends().contains(GenericModelHelper.collab("Good")))) {
					good = modelMerged.getNode().stream().filter(node -> node.getExtends().contains(GenericModelHelper.collab("Good"))).findFirst().get();
				}
				String msg = "";
				if (good != null) {
					candidateInfo.setId(good.getId());
					candidateInfo.setName(GenericModelHelper.getName(good));
					// A missing description property yields an empty string, so the description
					// placeholder never becomes "null".
					candidateInfo.setDescription(GenericModelHelper.findProperty("description", good.getProperty(), false) != null ? GenericModelHelper.findProperty("description", good.getProperty(), false).getValue() : "");
					// Monitored assets are derived from the whole merged model, but only the first
					// asset is walked for sensors. Sensors under any other asset are left out of
					// the counts.
					List<GJaxbMonitoredAsset> assets = SensorTools.findMonitoredAssetsFromModel(modelMerged);
					candidateInfo.getMonitoredAsset().addAll(assets);
					if (userLanguage == UserTools.Language.FR) {
						msg = "$name est un(e) $description.\n";
					} else {
						msg = "$name is a $description.\n";
					}
					// With no monitored asset, the list stays empty and the message reports 0
					// sensors and no type lines.
					List<GJaxbSensor> sensors = new ArrayList<>();
					if (!candidateInfo.getMonitoredAsset().isEmpty()) {
						GJaxbMonitoredAsset firstAsset = candidateInfo.getMonitoredAsset().get(0);
						sensors = SensorTools.getSensorsRecursively(firstAsset);
					}
					if (userLanguage == UserTools.Language.FR) {
						msg += "il est composé de " + sensors.size() + " capteurs :\n";
					} else {
						msg += "it is composed of " + sensors.size() + " sensors :\n";
					}
					// The grouping uses a HashMap, so the order of the per-type lines in the
					// message is not fixed.
					Map<String, List<GJaxbSensor>> mapSensors = classifySensorsByType(sensors);
					for (Map.Entry<String, List<GJaxbSensor>> sensorTypes : mapSensors.entrySet()) {
						String sensorMsg = "";
						if (userLanguage == UserTools.Language.FR) {
							sensorMsg = "- " + sensorTypes.getValue().size() + " capteurs de type : " + sensorTypes.getKey() + "\n";
						} else {
							sensorMsg = "- " + sensorTypes.getValue().size() + " sensors of type: " + sensorTypes.getKey() + "\n";
						}
						msg += sensorMsg;
					}
					// The placeholders are filled only after the whole message, including the
					// sensor lines, has been assembled.
					msg = msg.replace("$name", GenericModelHelper.getName(good));
					msg = msg.replace("$description", candidateInfo.getDescription() != null ? candidateInfo.getDescription() : "");
				} else {
					// Reached when the path query returned models but none of their nodes extends
					// Good.
					if (userLanguage == UserTools.Language.FR) {
						msg = "Je n'ai trouvé aucune information en base concernant '$name'.\n";
					} else {
						msg = "I found no information in the database regarding '$name'.\n";
					}
					msg = msg.replace("$name", String.valueOf(goodName));
				}
				resp.setCommandOutputMessage(msg);
				// SUCCESS only when the good node was found in the merged model; otherwise
				// WARNING.
				resp.setCommandOutputMessageType(good != null ? GJaxbMessageType.SUCCESS : GJaxbMessageType.WARNING);
			} else {
				return JSONJAXBContext.getInstance().marshallAnyElement(goodFound);
			}
		} catch (Exception ex) {
			// Any exception, including a null getMultiple result, produces an ERROR response. It
			// is still marshalled at the end rather than rethrown.
			LOG.warn("Failed to describe good '{}': {}", goodName, ex.getMessage(), ex);
			if (userLanguage == UserTools.Language.FR) {
				resp.setCommandOutputMessage("Je n'ai pas pu trouver " + goodName);
			} else {
				resp.setCommandOutputMessage("I could not find " + goodName);
			}
			resp.setCommandOutputMessageType(GJaxbMessageType.ERROR);
		}
		// Both the normal path and the caught-error path return the same response marshalled to
		// JSON.
		return JSONJAXBContext.getInstance().marshallAnyElement(resp);
	}

	/**
	 * Groups sensors under their getType value, creating each list on first sight. For example,
	 * types temp, temp, humidity give {temp: 2 sensors, humidity: 1 sensor}. A null type is
	 * accepted as a HashMap key and is reported as "null".
	 */
	private Map<String, List<GJaxbSensor>> classifySensorsByType(List<GJaxbSensor> sensors) {
		Map<String, List<GJaxbSensor>> mapSensors = new HashMap<>();
		for (GJaxbSensor sensor : sensors) {
			if (!mapSensors.containsKey(sensor.getType())) {
				mapSensors.put(sensor.getType(), new ArrayList<>());
			}
			mapSensors.get(sensor.getType()).add(sensor);
		}
		return mapSensors;
	}
}
