package fr.belmerix.gind.commons.utils.ws;

import jakarta.jws.WebService;
import jakarta.xml.ws.Endpoint;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the platform's web-service container primitives: publishes each implementation
 * with jakarta.xml.ws.Endpoint under SERVICE_URL (default http://localhost:9999/), serving its
 * WSDL and the schemas that it imports, and stops them all on stop().
 */
public class SPIWebServicePrimitives {
    private static final Logger LOG = LoggerFactory.getLogger(SPIWebServicePrimitives.class);
    private static final Pattern SCHEMA_LOCATION = Pattern.compile("schemaLocation=\"([^\"]+)\"");
    private final List<Endpoint> endpoints = new ArrayList<>();

    public void registerWSImplementation(String name, Object implementation) throws Exception {
        String base = System.getenv().getOrDefault("SERVICE_URL", "http://localhost:9999/");
        String address = base + (base.endsWith("/") ? "" : "/") + name;
        Endpoint endpoint = Endpoint.create(implementation);
        String wsdlLocation = implementation.getClass().getAnnotation(WebService.class).wsdlLocation();
        Set<URL> schemas = new LinkedHashSet<>();
        collectSchemas(getClass().getClassLoader().getResource(wsdlLocation), schemas);
        List<Source> metadata = new ArrayList<>();
        for (URL schema : schemas) {
            metadata.add(new StreamSource(schema.openStream(), schema.toExternalForm()));
        }
        endpoint.setMetadata(metadata);
        endpoint.publish(address);
        endpoints.add(endpoint);
        LOG.info("{} published at {}", name, address);
    }

    private static void collectSchemas(URL document, Set<URL> schemas) throws Exception {
        String content;
        try (InputStream in = document.openStream()) {
            content = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = SCHEMA_LOCATION.matcher(content);
        while (m.find()) {
            URL schema = new URL(document, m.group(1));
            if (schemas.add(schema)) {
                collectSchemas(schema, schemas);
            }
        }
    }

    public void stop() throws Exception {
        endpoints.forEach(Endpoint::stop);
        endpoints.clear();
    }
}
