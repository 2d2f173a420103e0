package fr.belmerix.gind.standin;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the stand-in HTTP servers on this machine, each at the port of the setting that points
 * the service at it.
 */
public final class StandIns {
    private static final Logger LOG = LoggerFactory.getLogger(StandIns.class);
    private static final List<HttpServer> SERVERS = new ArrayList<>();

    private StandIns() {
    }

    public static synchronized void start() throws Exception {
        if (!SERVERS.isEmpty()) {
            return;
        }
        start("OPENAI_BASE_URL", OpenAiChatServer::register);
        start("NOMINATIM_URL", WebApisServer::register);
    }

    private static void start(String setting, Consumer<HttpServer> contexts) throws Exception {
        String url = System.getenv(setting);
        if (url == null) {
            LOG.warn("{} is not set: its stand-in is not started", setting);
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", URI.create(url).getPort()), 0);
        contexts.accept(server);
        server.start();
        SERVERS.add(server);
        LOG.info("Stand-in for {} at {}", setting, url);
    }

    public static synchronized void stop() {
        SERVERS.forEach(server -> server.stop(0));
        SERVERS.clear();
    }
}
