/*
 * Performs one HTTPS GET through a SOCKS5 bridge and returns the body of a 200 response as text. A
 * plain socket is tunnelled by the bridge, wrapped in TLS with hostname checking, sent an HTTP/1.0
 * request, and read by a strict parser that caps headers at 8192 bytes and the body at the
 * caller's limit. A shared scheduler closes the socket when the overall deadline passes, which
 * aborts any blocked connect or read.
 */
package com.solledor.android;

import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/** Minimal HTTPS/TLS carried only via a bridge; no proxy or HTTP-client fallback. */
final class SocksExitHttps {
    private static final int MAX_HEADER_BYTES = 8192;
    /**
     * One thread serves every request's deadline task; the tasks only close sockets, so they stay
     * short.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = new ScheduledThreadPoolExecutor(1);

    static {
        // Without this, each cancelled deadline would stay queued until its delay ran out.
        DEADLINES.setRemoveOnCancelPolicy(true);
    }

    private SocksExitHttps() {
    }

    static String request(Socks5Bridge bridge, URL url, int timeoutMilliseconds, long deadline,
            int responseLimitBytes, boolean acceptJson) throws IOException {
        // Only https on the default port is accepted, because the TLS layer below is always opened
        // for port 443.
        if (!"https".equals(url.getProtocol()) || url.getPort() != -1) throw new IOException();
        long untilDeadline = deadline - SystemClock.elapsedRealtime();
        if (untilDeadline <= 0) throw new IOException();

        Socket socket = new Socket(Proxy.NO_PROXY);
        // Closing the underlying socket at the deadline makes a blocked handshake or read fail
        // with an IOException instead of waiting for the per-read timeout.
        ScheduledFuture<?> abort = DEADLINES.schedule(() -> bridge.closeProbe(socket),
                untilDeadline, TimeUnit.MILLISECONDS);
        try {
            String host = url.getHost();
            bridge.connectProbe(socket, host, timeoutMilliseconds);
            SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
            // The final true makes closing the TLS socket also close the tunnelled socket beneath
            // it.
            try (SSLSocket tls = (SSLSocket) factory.createSocket(socket, host, 443, true)) {
                tls.setSoTimeout(timeoutMilliseconds);
                SSLParameters parameters = tls.getSSLParameters();
                // Enables hostname verification against the certificate; without it, any validly
                // chained certificate would be accepted.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                tls.setSSLParameters(parameters);
                tls.startHandshake();
                // HTTP/1.0 with identity encoding and Connection: close means the body is
                // unencoded and ends at EOF. getFile() carries both the path and the query, and is
                // empty for a bare host, whose target is "/".
                String request = "GET " + (url.getFile().isEmpty() ? "/" : url.getFile())
                        + " HTTP/1.0\r\nHost: " + host
                        + "\r\nAccept: " + (acceptJson ? "application/json" : "text/plain")
                        + "\r\nAccept-Encoding: identity\r\nConnection: close\r\n\r\n";
                tls.getOutputStream().write(request.getBytes(StandardCharsets.US_ASCII));
                tls.getOutputStream().flush();
                String response = readResponse(new BufferedInputStream(tls.getInputStream()), responseLimitBytes);
                // A response that arrives after the deadline yields null rather than an exception.
                return SystemClock.elapsedRealtime() < deadline ? response : null;
            }
        } finally {
            // Cancelling first keeps the deadline task from firing after this method returns;
            // closing again here also covers failures before the TLS socket existed.
            abort.cancel(false);
            bridge.closeProbe(socket);
        }
    }

    /**
     * Demands a 200 status, rejects chunked transfer encoding and duplicate or malformed
     * Content-Length, then reads the body. All header lines, CRLFs included, share one 8192-byte
     * budget.
     */
    static String readResponse(InputStream input, int responseLimitBytes) throws IOException {
        int remaining = MAX_HEADER_BYTES;
        String status = readLine(input, remaining);
        if (!status.matches("HTTP/1\\.[01] 200(?: .*)?")) throw new IOException();
        // The 2 accounts for the CRLF that readLine consumed but did not return.
        remaining -= status.length() + 2;
        int contentLength = -1;
        while (true) {
            String header = readLine(input, remaining);
            if (header.isEmpty()) break;
            remaining -= header.length() + 2;
            int colon = header.indexOf(':');
            if (colon <= 0) throw new IOException();
            String name = header.substring(0, colon).toLowerCase(Locale.ROOT);
            if ("transfer-encoding".equals(name)) throw new IOException();
            if ("content-length".equals(name)) {
                if (contentLength != -1) throw new IOException();
                String value = header.substring(colon + 1).trim();
                // At most eight digits keeps parseInt from overflowing.
                if (!value.matches("[0-9]{1,8}")) throw new IOException();
                contentLength = Integer.parseInt(value);
                if (contentLength > responseLimitBytes) throw new IOException();
            }
        }
        // With no Content-Length, one byte past the limit is requested so an oversize body can be
        // detected: with a limit of 1000, reading 1001 bytes fails the check below, while 500
        // bytes then EOF succeeds.
        int expected = contentLength == -1 ? responseLimitBytes + 1 : contentLength;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] chunk = new byte[512];
        while (out.size() < expected) {
            int read = input.read(chunk, 0, Math.min(chunk.length, expected - out.size()));
            if (read < 0) break;
            out.write(chunk, 0, read);
        }
        // With a Content-Length, a body cut short by EOF is rejected.
        if (out.size() > responseLimitBytes || contentLength != -1 && out.size() != contentLength) {
            throw new IOException();
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static String readLine(InputStream input, int remaining) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        while (true) {
            // Each byte read, the CR included, costs one unit, and the check fails while at least
            // one unit is left. So a line plus its CRLF fits only within remaining bytes.
            if (remaining-- <= 1) throw new IOException();
            int next = input.read();
            if (next == -1) throw new EOFException();
            if (next == '\r') {
                // A bare CR or a bare LF is rejected rather than treated as a line end.
                if (input.read() != '\n') throw new IOException();
                return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
            }
            if (next == '\n') throw new IOException();
            out.write(next);
        }
    }
}
