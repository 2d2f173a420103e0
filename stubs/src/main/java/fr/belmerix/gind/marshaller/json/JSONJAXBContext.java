package fr.belmerix.gind.marshaller.json;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.module.jakarta.xmlbind.JakartaXmlBindAnnotationModule;

/**
 * Stand-in for the platform's JSON marshaller: JSON of JAXB objects, named as their XML.
 */
public final class JSONJAXBContext {
    private static final JSONJAXBContext INSTANCE = new JSONJAXBContext();
    private final ObjectMapper mapper = new ObjectMapper()
            .registerModule(new JakartaXmlBindAnnotationModule())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private JSONJAXBContext() {
    }

    public static JSONJAXBContext getInstance() {
        return INSTANCE;
    }

    public String marshallAnyElement(Object element) throws Exception {
        return mapper.writeValueAsString(element);
    }
}
