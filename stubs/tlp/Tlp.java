// Stand-in for the lightweight local proxy's jar (tlp.jar), built by ../tlp-downloads when it starts.
// `java -Dserver.port=P -jar tlp.jar --config=FILE` prints the config it read, then answers every
// HTTP request on port P with that config until it is ended.

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Tlp {
    public static void main(String[] args) throws Exception {
        String configPath = null;
        for (String arg : args) {
            if (arg.startsWith("--config=")) configPath = arg.substring("--config=".length());
        }
        if (configPath == null) throw new IllegalArgumentException("--config=<file> is required");
        byte[] config = Files.readAllBytes(Path.of(configPath));
        int port = Integer.getInteger("server.port", 8008);
        System.out.println("config " + configPath + ":");
        System.out.println(new String(config, StandardCharsets.UTF_8));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, config.length);
            exchange.getResponseBody().write(config);
            exchange.close();
        });
        server.start();
        System.out.println("lightweight proxy stand-in listening on " + port);
    }
}
