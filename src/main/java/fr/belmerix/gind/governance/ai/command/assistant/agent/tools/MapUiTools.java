/*
 * Offers map tools to the language model: showMap and hideMap return a bare command built from the
 * running method, while zoomToPlace also fills a zoom response with the place, its geocoded point
 * and a zoom level. A WindowTools instance is taken at construction and kept in a final field.
 */
package fr.belmerix.gind.governance.ai.command.assistant.agent.tools;

import dev.langchain4j.agent.tool.Tool;

import fr.belmerix.gind.commons.utils.lang.reflect.ReflectionHelper;
import fr.belmerix.gind.governance.ai.command.assistant.GJaxbCommand;
import fr.belmerix.gind.governance.ai.command.assistant.agent.annotation.ToolDoc;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.CommandHelper;
import fr.belmerix.gind.governance.ai.command.assistant.agent.helpers.geocode.SmartGeocoderHelper;
import fr.belmerix.gind.modeler.genericmodel.GJaxbPointType;

import jakarta.inject.Named;

public class MapUiTools extends AbstractAiTool {

    private final WindowTools windowTools;

    public MapUiTools(WindowTools windowTools) {
        this.windowTools = windowTools;
    }

    @Tool("Show the map.")
    @ToolDoc(
            semantics = {"show the map", "display the map", "open the map", "show the plan"},
            rules = "If the utterance contains show/display/open + map/plan → showMap()."
    )
    public GJaxbCommand showMap() {
        return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
    }

    @Tool("Hide the map.")
    @ToolDoc(
            semantics = {"hide the map", "close the map", "mask the map"},
            rules = "If the utterance contains hide/close/mask + map/plan → hideMap()."
    )
    public GJaxbCommand hideMap() {
        return CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
    }

    @Tool("Zoom to a place (already normalized, e.g., 'paris').")
    @ToolDoc(
            semantics = {"zoom to [place]", "center on [place]", "go to [city]", "show [place] on the map"},
            rules = "If the place is explicitly mentioned → zoomToPlace(<place>)."
    )
    public GJaxbCommand zoomToPlace(@Named("place") String place) {
        GJaxbCommand e = CommandHelper.create(ReflectionHelper.getCurrentMethod(this));
        // The response block must be attached first, since the following lines read it back
        // through the getter to fill it in.
        e.setForZoomToPlaceMapResponse(new GJaxbCommand.ForZoomToPlaceMapResponse());
        e.getForZoomToPlaceMapResponse().setPlace(place);
        // Geocoding goes through the shared SmartGeocoderHelper instance on every call, using the
        // place text exactly as passed in.
        GJaxbPointType point = SmartGeocoderHelper.getInstance().geocodeCity(place);
        e.getForZoomToPlaceMapResponse().setPoint(point);
        // The zoom level is fixed at 14 for every place, whatever its size.
        e.getForZoomToPlaceMapResponse().setZoom(14);
        return e;
    }
}
