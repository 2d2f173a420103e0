package fr.belmerix.gind.gov.core_gov;

import fr.belmerix.gind.modeler.genericmodel.GJaxbGenericModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CoreGov query answer: the result as one model and as one model per row.
 */
public class GJaxbQueryResponse {
    private Single single;
    private Multiple multiple;

    public Single getSingle() {
        return single;
    }

    public void setSingle(Single single) {
        this.single = single;
    }

    public Multiple getMultiple() {
        return multiple;
    }

    public void setMultiple(Multiple multiple) {
        this.multiple = multiple;
    }

    public static class Single {
        private GJaxbGenericModel genericModel;

        public GJaxbGenericModel getGenericModel() {
            return genericModel;
        }

        public void setGenericModel(GJaxbGenericModel genericModel) {
            this.genericModel = genericModel;
        }
    }

    public static class Multiple {
        private final List<GJaxbGenericModel> genericModel = new ArrayList<>();

        public List<GJaxbGenericModel> getGenericModel() {
            return genericModel;
        }
    }
}
