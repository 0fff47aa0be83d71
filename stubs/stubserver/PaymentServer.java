// STAND-IN for the vendor's web payment page (a billing service). It never takes a payment: every
// purchase page answers with a redirect to the "canceled" result, so the app sees the purchase
// unpaid. start() runs it on 127.0.0.1 and sets the setting the app reads for the payment pages,
// the system property "lorsarix.payments.base" (PurchaseCreditsActivity).
package stubserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public final class PaymentServer {

    public static final String BASE_PROPERTY = "lorsarix.payments.base";

    private static HttpServer server;

    private PaymentServer() {
    }

    /** Starts the stand-in once and returns the payment base, e.g. "http://127.0.0.1:43211/app/". */
    public static synchronized String start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/app/", ex -> {
                String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
                if (ex.getRequestURI().getPath().endsWith("/PurchaseCredits")) {
                    ex.getResponseHeaders().add("Location", base + "PurchaseCreditsResult?status=canceled");
                    ex.sendResponseHeaders(302, -1);
                } else {
                    byte[] body = "<html><body>Payment not taken.</body></html>".getBytes(StandardCharsets.UTF_8);
                    ex.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) {
                        out.write(body);
                    }
                }
                ex.close();
            });
            server.start();
        }
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/app/";
        System.setProperty(BASE_PROPERTY, base);
        return base;
    }
}
