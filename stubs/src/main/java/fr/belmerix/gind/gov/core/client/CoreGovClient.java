package fr.belmerix.gind.gov.core.client;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.Geometry;
import com.vividsolutions.jts.geom.LineString;
import com.vividsolutions.jts.geom.Polygon;
import com.vividsolutions.jts.io.WKTReader;

import fr.belmerix.gind.gov.core.client.util.Neo4JId;
import fr.belmerix.gind.gov.core_gov.CoreGov;
import fr.belmerix.gind.gov.core_gov.FaultMessage;
import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.modeler.genericmodel.GJaxbEdge;
import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;
import fr.belmerix.gind.modeler.genericmodel.GJaxbLineType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiLinesType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbMultiPolygonsType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbProperty;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import org.neo4j.configuration.GraphDatabaseSettings;
import org.neo4j.dbms.api.DatabaseManagementService;
import org.neo4j.dbms.api.DatabaseManagementServiceBuilder;
import org.neo4j.graphdb.GraphDatabaseService;
import org.neo4j.graphdb.Label;
import org.neo4j.graphdb.Node;
import org.neo4j.graphdb.Path;
import org.neo4j.graphdb.Relationship;
import org.neo4j.graphdb.Result;
import org.neo4j.graphdb.Transaction;
import org.neo4j.io.fs.FileUtils;

/**
 * Stand-in for the CoreGov server's client: an in-process CoreGov that runs each query on one
 * embedded Neo4j database, started once per process at its first query and loaded from
 * standin/coregov-data.cypher (whose head tells how the models are stored). Its answer holds the
 * result as one model of every node and relationship of every row (single) and as one model per
 * row (multiple), paths opened.
 */
public final class CoreGovClient {
    private CoreGovClient() {
    }

    public static CoreGov createClient(String url) {
        return query -> {
            try (Transaction tx = Database.DB.beginTx(); Result result = tx.execute(query.getQuery())) {
                GJaxbQueryResponse response = new GJaxbQueryResponse();
                response.setSingle(new GJaxbQueryResponse.Single());
                response.getSingle().setGenericModel(new GJaxbGenericModel());
                response.setMultiple(new GJaxbQueryResponse.Multiple());
                Map<String, GJaxbNode> singleNodes = new HashMap<>();
                while (result.hasNext()) {
                    Map<String, Object> row = result.next();
                    GJaxbGenericModel rowModel = new GJaxbGenericModel();
                    Map<String, GJaxbNode> rowNodes = new HashMap<>();
                    for (Object value : row.values()) {
                        add(value, rowModel, rowNodes);
                        add(value, response.getSingle().getGenericModel(), singleNodes);
                    }
                    response.getMultiple().getGenericModel().add(rowModel);
                }
                return response;
            } catch (RuntimeException e) {
                throw new FaultMessage(e.getMessage(), e);
            }
        };
    }

    /** The database, started at its first use. */
    private static final class Database {
        static final GraphDatabaseService DB = start();

        private static GraphDatabaseService start() {
            try {
                java.nio.file.Path home = Files.createTempDirectory("coregov");
                DatabaseManagementService dbms = new DatabaseManagementServiceBuilder(home)
                        .setConfig(GraphDatabaseSettings.pagecache_memory, 32L * 1024 * 1024).build();
                Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                    dbms.shutdown();
                    try {
                        FileUtils.deleteDirectory(home);
                    } catch (IOException ignored) {
                    }
                }));
                GraphDatabaseService db = dbms.database(GraphDatabaseSettings.DEFAULT_DATABASE_NAME);
                String data;
                try (InputStream in = CoreGovClient.class.getClassLoader().getResourceAsStream("standin/coregov-data.cypher")) {
                    data = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                for (String statement : data.split(";\\s*\\n")) {
                    if (!statement.replaceAll("(?m)^\\s*//.*$", "").isBlank()) {
                        db.executeTransactionally(statement);
                    }
                }
                return db;
            } catch (Exception e) {
                throw new IllegalStateException("CoreGov stand-in: the database did not start", e);
            }
        }
    }

    /** Adds the nodes and relationships of a result value (node, relationship, path or list). */
    private static void add(Object value, GJaxbGenericModel model, Map<String, GJaxbNode> nodes) {
        if (value instanceof Node node) {
            node(node, model, nodes);
        } else if (value instanceof Relationship relationship) {
            String id = relationship.getElementId();
            if (model.getEdge().stream().noneMatch(e -> e.getId().equals(id))) {
                GJaxbEdge edge = new GJaxbEdge();
                edge.setId(id);
                edge.setType(QName.valueOf(relationship.getType().name()));
                edge.setSource(node(relationship.getStartNode(), model, nodes));
                edge.setTarget(node(relationship.getEndNode(), model, nodes));
                model.getEdge().add(edge);
            }
        } else if (value instanceof Path path) {
            path.nodes().forEach(n -> add(n, model, nodes));
            path.relationships().forEach(r -> add(r, model, nodes));
        } else if (value instanceof Iterable<?> values) {
            values.forEach(v -> add(v, model, nodes));
        }
    }

    private static GJaxbNode node(Node node, GJaxbGenericModel model, Map<String, GJaxbNode> nodes) {
        GJaxbNode known = nodes.get(node.getElementId());
        if (known != null) {
            return known;
        }
        GJaxbNode n = new GJaxbNode();
        n.setId(Neo4JId.parse((String) node.getProperty("modelNodeId")).getId());
        n.setType(QName.valueOf((String) node.getProperty("modelNodeType")));
        for (Label label : node.getLabels()) {
            QName type = QName.valueOf(label.name());
            if (label.name().startsWith("{") && !type.equals(n.getType())) {
                n.getExtends().add(type);
            }
        }
        for (Map.Entry<String, Object> property : node.getAllProperties().entrySet()) {
            if (property.getKey().startsWith("property_")) {
                GJaxbProperty p = new GJaxbProperty();
                p.setName(property.getKey().substring("property_".length()));
                p.setValue(String.valueOf(property.getValue()));
                n.getProperty().add(p);
            }
        }
        if (node.hasProperty("geometry")) {
            n.setGeolocation(new GJaxbNode.Geolocation());
            n.getGeolocation().getItemView().add(itemView((String) node.getProperty("geometry")));
        }
        nodes.put(node.getElementId(), n);
        model.getNode().add(n);
        return n;
    }

    private static GJaxbNode.Geolocation.ItemView itemView(String wkt) {
        Geometry geometry;
        try {
            geometry = new WKTReader().read(wkt);
        } catch (Exception e) {
            throw new IllegalArgumentException("Bad geometry: " + wkt, e);
        }
        GJaxbNode.Geolocation.ItemView itemView = new GJaxbNode.Geolocation.ItemView();
        if (geometry.getDimension() == 0) {
            itemView.setPoint(point(geometry.getCoordinate()));
        } else if (geometry.getDimension() == 1) {
            itemView.setMultiLines(new GJaxbMultiLinesType());
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                itemView.getMultiLines().getLine().add(line(((LineString) geometry.getGeometryN(i)).getCoordinates()));
            }
        } else {
            itemView.setMultiPolygons(new GJaxbMultiPolygonsType());
            for (int i = 0; i < geometry.getNumGeometries(); i++) {
                itemView.getMultiPolygons().getPolygon().add(line(((Polygon) geometry.getGeometryN(i)).getExteriorRing().getCoordinates()));
            }
        }
        return itemView;
    }

    private static GJaxbLineType line(Coordinate[] coordinates) {
        GJaxbLineType line = new GJaxbLineType();
        for (Coordinate c : coordinates) {
            line.getPoint().add(point(c));
        }
        return line;
    }

    private static GJaxbPointType point(Coordinate c) {
        GJaxbPointType point = new GJaxbPointType();
        point.setLatitude(c.y);
        point.setLongitude(c.x);
        return point;
    }
}
