/*
 * Exercises the good, sensor and alert tools against one ToolsManager, built by
 * ToolsManagerTest.initialized and bound to the "demo" collaboration's "city" knowledge space. It
 * checks how findGoodLocation sorts outcomes into success, error and warning. It also checks the
 * text that whatIsThisGood and findMonitoredAssets return as JSON. Finally, it checks that
 * showAlerts lists alerts with their type and still succeeds when the query returns nothing. The
 * expected names, counts and coordinates are the data that the services at localhost:9999 return.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import fr.belmerix.gind.gov.core_gov.GJaxbQueryResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommandResponse;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbMessageType;
import fr.belmerix.gind.governance.ai.command.assistant.agent.tools.UserTools.Language;
import fr.belmerix.gind.sharedOptions.GJaxbSelectedKnowledgeSpace;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class GoodsSensorsAlertsTest {
    /**
     * Built once for the class, so every test shares the same tools and the same knowledge-space
     * context.
     */
    private static ToolsManager tools;

    @BeforeAll
    static void initialize() throws Exception {
        tools = ToolsManagerTest.initialized();
        GJaxbSelectedKnowledgeSpace knowledgeSpace = new GJaxbSelectedKnowledgeSpace();
        knowledgeSpace.setCollaborationName("demo");
        knowledgeSpace.setKnowledgeName("city");
        tools.setContext(new AiContext(knowledgeSpace));
    }

    @Test
    void findGoodLocationLocatesOneGoodByItsPointOrTheCentreOfItsShape() throws Exception {
        GoodTools goods = tools.getToolByClass(GoodTools.class);
        GJaxbCommandResponse mairie = goods.findGoodLocation("Mairie Centrale", Language.EN);
        assertEquals(GJaxbMessageType.SUCCESS, mairie.getCommandOutputMessageType());
        assertEquals(1, mairie.getForFindGoodLocationResponse().getCandidate().size());
        // Compared exactly, since a good that has a stored point is expected to come back with
        // that latitude unchanged.
        assertEquals(45.7578, mairie.getForFindGoodLocationResponse().getCandidate().get(0).getPoint().getLatitude());

        GJaxbCommandResponse gare = goods.findGoodLocation("Gare Nord", Language.EN);
        // Gare Nord is located by the centre of its shape, so both coordinates are compared within
        // 1e-9 rather than exactly.
        assertEquals(45.75, gare.getForFindGoodLocationResponse().getCandidate().get(0).getPoint().getLatitude(), 1e-9);
        assertEquals(4.82, gare.getForFindGoodLocationResponse().getCandidate().get(0).getPoint().getLongitude(), 1e-9);
    }

    @Test
    void findGoodLocationReportsCloseNamesNoGeolocationAndNoName() throws Exception {
        GoodTools goods = tools.getToolByClass(GoodTools.class);
        GJaxbCommandResponse tour = goods.findGoodLocation("Tour Alpha", Language.EN);
        assertEquals(GJaxbMessageType.ERROR, tour.getCommandOutputMessageType());
        // Several close names give an ERROR asking for more detail, instead of one candidate being
        // picked.
        assertEquals("There are multiple candidates for Tour Alpha, please be more specific.", tour.getCommandOutputMessage());

        GJaxbCommandResponse musee = goods.findGoodLocation("Musée des Arts", Language.EN);
        assertEquals(GJaxbMessageType.WARNING, musee.getCommandOutputMessageType());
        // A single match that has no geolocation is a WARNING, not an ERROR.
        assertEquals("I found Musée des Arts but it has no geolocation.", musee.getCommandOutputMessage());

        // A blank name is also reported as a WARNING.
        assertEquals(GJaxbMessageType.WARNING, goods.findGoodLocation(" ", Language.EN).getCommandOutputMessageType());
    }

    @Test
    void whatIsThisGoodDescribesTheGoodAndCountsItsSensorsByType() throws Exception {
        // whatIsThisGood returns JSON text, so the response is parsed before its fields are read.
        JsonNode mairie = new ObjectMapper().readTree(tools.getToolByClass(GoodTools.class).whatIsThisGood("Mairie Centrale", Language.EN));
        String message = mairie.path("commandOutputMessage").asText();
        assertEquals("SUCCESS", mairie.path("commandOutputMessageType").asText());
        // Sensors are counted per type, 3 in all split as 2 temperature and 1 air quality, and
        // each line ends with a newline.
        assertTrue(message.startsWith("Mairie Centrale is a town hall.\nit is composed of 3 sensors :\n"), message);
        assertTrue(message.contains("- 2 sensors of type: temperature\n"), message);
        assertTrue(message.contains("- 1 sensors of type: air quality\n"), message);
    }

    @Test
    void findMonitoredAssetsListsTheTerritoryWithItsBuildingsAndSensors() throws Exception {
        JsonNode assets = new ObjectMapper().readTree(tools.getToolByClass(SensorTools.class).findMonitoredAssets(Language.EN));
        String message = assets.path("commandOutputMessage").asText();
        // The district counts 8 sensors and holds 4 buildings, among them the two goods located
        // above, with 3 sensors each.
        assertTrue(message.startsWith("I monitor 1 territories:\n- Quartier Confluence (it is a city district) with 8 sensors\n"), message);
        assertTrue(message.contains("\nInside Quartier Confluence, I monitor 4 buildings:\n"), message);
        assertTrue(message.contains("- Mairie Centrale with 3 sensors\n"), message);
        assertTrue(message.contains("- Gare Nord with 3 sensors\n"), message);
    }

    @Test
    void showAlertsListsEveryActiveAlertWithItsType() {
        String message = tools.getToolByClass(ProblemsTools.class).showAlerts(Language.EN).getCommandOutputMessage();
        assertTrue(message.startsWith("Alerts found in the database: \n"), message);
        assertTrue(message.contains("\t- Flooded underpass (Actuality)\n"), message);
        assertTrue(message.contains("\t- Storm on the roofs (Risk)\n"), message);
        assertTrue(message.contains("\t- Solar surplus (Opportunity)\n"), message);
        // Power cut must be absent, which checks that showAlerts does not list every alert in the
        // data.
        assertTrue(!message.contains("Power cut"), message);

        GJaxbQueryResponse noModel = new GJaxbQueryResponse();
        noModel.setSingle(new GJaxbQueryResponse.Single());
        // A query function that always answers an empty Single response, together with a null
        // second argument, covers the no-alert case without any server.
        ProblemsTools problems = new ProblemsTools(query -> noModel, null);
        problems.setContext(new AiContext(null));
        GJaxbCommandResponse none = problems.showAlerts(Language.EN);
        assertEquals(GJaxbMessageType.SUCCESS, none.getCommandOutputMessageType());
        // An empty result is still SUCCESS, with a message saying that no alerts were detected.
        assertTrue(none.getCommandOutputMessage().startsWith("No alerts were detected"), none.getCommandOutputMessage());
    }
}
