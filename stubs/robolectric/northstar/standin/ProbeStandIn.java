/*
 * Stands in for the endpoints that the app probes and that can't be had here: the Cloudflare
 * trace (www.cloudflare.com and 1.1.1.1), the connectivity check (generate_204) and ident.me.
 * Each answers as the real one does, with what it sees: the caller's address. exitRelay() is the
 * far end of the VPN network on this machine: an HTTP CONNECT relay that carries every tunnel
 * connection to this stand-in, whatever address the code names.
 */
package northstar.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Objects;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;

public final class ProbeStandIn {
    private ProbeStandIn() {
    }

    public static HttpsServer start(InetSocketAddress address, SSLContext tls) throws IOException {
        HttpsServer server = HttpsServer.create(address, 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/cdn-cgi/trace", exchange -> answer(exchange, 200, "text/plain",
                "h=" + exchange.getRequestHeaders().getFirst("Host") + "\nip=" + caller(exchange)
                        + "\nts=" + System.currentTimeMillis() / 1000.0 + "\nvisit_scheme=https\nuag="
                        + Objects.toString(exchange.getRequestHeaders().getFirst("User-Agent"), "")
                        + "\nhttp=http/1.1\ntls=" + ((HttpsExchange) exchange).getSSLSession().getProtocol() + "\n"));
        server.createContext("/generate_204", exchange -> answer(exchange, 204, null, null));
        server.createContext("/json", exchange -> answer(exchange, 200, "application/json",
                "{\"ip\":\"" + caller(exchange) + "\"}"));
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** Accepts CONNECT requests and joins each one to the probe stand-in at target. */
    public static ServerSocket exitRelay(InetSocketAddress address, InetSocketAddress target)
            throws IOException {
        ServerSocket listener = new ServerSocket();
        listener.bind(address);
        Thread acceptor = new Thread(() -> {
            while (!listener.isClosed()) {
                try {
                    Socket client = listener.accept();
                    new Thread(() -> relay(client, target)).start();
                } catch (IOException closed) {
                    return;
                }
            }
        }, "northstar-exit-relay");
        acceptor.setDaemon(true);
        acceptor.start();
        return listener;
    }

    private static void relay(Socket client, InetSocketAddress target) {
        try (client; Socket upstream = new Socket()) {
            InputStream in = client.getInputStream();
            String request = head(in);
            if (!request.startsWith("CONNECT ")) {
                client.getOutputStream().write("HTTP/1.1 405 Method Not Allowed\r\n\r\n"
                        .getBytes(StandardCharsets.US_ASCII));
                return;
            }
            upstream.connect(target, 5_000);
            client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n"
                    .getBytes(StandardCharsets.US_ASCII));
            Thread back = new Thread(() -> pipe(upstream, client));
            back.start();
            pipe(client, upstream);
            back.join();
        } catch (IOException | InterruptedException ignored) {
            // The tunnel connection ends with either side.
        }
    }

    private static String head(InputStream in) throws IOException {
        StringBuilder head = new StringBuilder();
        while (!head.toString().endsWith("\r\n\r\n") && head.length() < 8192) {
            int next = in.read();
            if (next < 0) throw new IOException("closed");
            head.append((char) next);
        }
        return head.toString();
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException ignored) {
            // A closed socket ends the copy.
        }
    }

    private static String caller(HttpExchange exchange) {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    private static void answer(HttpExchange exchange, int status, String type, String body)
            throws IOException {
        byte[] data = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
