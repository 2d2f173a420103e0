package fr.belmerix.gind.standin;

import fr.belmerix.gind.governance.ai.command.assistant.AICommandAssistantWebService;

import java.net.URI;
import java.util.Map;

/**
 * Stand-in for the host container's part, and no more: starts the stand-in servers at the
 * addresses of their settings, creates the service, calls onInit with the platform's address
 * (governance = http://localhost:port/gov, on the port of SERVICE_URL), and stop() when the
 * process is ended.
 */
public final class HostLauncher {
    private HostLauncher() {
    }

    public static void main(String[] args) throws Exception {
        StandIns.start();
        URI service = URI.create(System.getenv().getOrDefault("SERVICE_URL", "http://localhost:9999/"));
        AICommandAssistantWebService webService = new AICommandAssistantWebService();
        webService.onInit(Map.of("governance", service.resolve("/gov").toString()));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                webService.stop();
                StandIns.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }));
        Thread.currentThread().join();
    }
}
