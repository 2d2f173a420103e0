package fr.belmerix.gind.models.generic.modeler.utils;

import com.vividsolutions.jts.geom.Coordinate;
import com.vividsolutions.jts.geom.GeometryFactory;
import com.vividsolutions.jts.geom.MultiPolygon;
import com.vividsolutions.jts.geom.Point;
import com.vividsolutions.jts.geom.Polygon;

import fr.belmerix.gind.modeler.genericmodel.GJaxbLineType;
import fr.belmerix.gind.modeler.genericmodel.GJaxbNode;

/**
 * Stand-in for the platform's geometry helpers, on JTS: x is the longitude, y the latitude.
 */
public final class GeometryHelper {
    private static final GeometryHelper INSTANCE = new GeometryHelper();
    private final GeometryFactory factory = new GeometryFactory();

    private GeometryHelper() {
    }

    public static GeometryHelper getInstance() {
        return INSTANCE;
    }

    public MultiPolygon extractGeometryFromItemView(GJaxbNode.Geolocation.ItemView itemView) {
        Polygon[] polygons = itemView.getMultiPolygons().getPolygon().stream().map(this::polygon).toArray(Polygon[]::new);
        return factory.createMultiPolygon(polygons);
    }

    public Point getMultiPolygonCenter(MultiPolygon multiPolygon) {
        return multiPolygon.getCentroid();
    }

    private Polygon polygon(GJaxbLineType ring) {
        return factory.createPolygon(ring.getPoint().stream()
                .map(p -> new Coordinate(p.getLongitude(), p.getLatitude())).toArray(Coordinate[]::new));
    }
}
