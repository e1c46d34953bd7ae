/*
 * Stand-in server, not part of the SDK: one HTTPS server on 127.0.0.1:443 that answers for every
 * host the SDK names (stubs/hosts points those names here; the JVM trusts the key pair that the
 * build makes with keytool). Each host is told apart by the Host header and served by its own
 * handler, which does the real work on what it is sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {

    private static final Map<String, HttpHandler> HOSTS = new HashMap<>();

    static {
        HOSTS.put("ads-api.example", new AdsHost());
        HOSTS.put("tracking.example", new TrackingHost());
        HOSTS.put("sdk-api.example", new PlatformHost());
        HOSTS.put("oauth.zaloapp.com", new OAuthHost());
        HOSTS.put("payment.example", new PaymentHost());
    }

    private static HttpsServer server;

    private StandInServer() {
    }

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        String keystore = System.getProperty("standin.keystore", "target/stand-in.p12");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "standin").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keystore)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", StandInServer::route);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void route(HttpExchange exchange) {
        try {
            String host = exchange.getRequestHeaders().getFirst("Host");
            host = host == null ? "" : host.replaceFirst(":\\d+$", "");
            HttpHandler handler = HOSTS.get(host);
            if (handler == null) {
                Exchanges.send(exchange, 404, "text/plain", "unknown host " + host);
            } else {
                handler.handle(exchange);
            }
        } catch (Throwable t) {
            t.printStackTrace();
            try {
                Exchanges.send(exchange, 500, "text/plain", String.valueOf(t));
            } catch (Exception ignored) {
            }
        } finally {
            exchange.close();
        }
    }
}
