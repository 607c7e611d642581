/*
 * Tests a SOCKS5 bridge end to end over loopback sockets, and the exit check's HTTP response
 * reader on in-memory bytes. Each bridge test opens a real client socket to the bridge's port and
 * runs the standard SOCKS5 greeting, then the username/password sub-negotiation, then a CONNECT,
 * through the authenticate and connect helpers, which must be called in that order on one socket.
 * The bridge forwards to an upstream at loopback port 1080 using the profile's credentials, so the
 * CONNECT's outcome depends on the upstream password given to bridge().
 */
package com.solledor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocksRulesTest {
    private static final InetSocketAddress DANTE = new InetSocketAddress("127.0.0.1", 1080);

    @Test
    public void bridgeAdmitsOnlyItsOwnCredentialsAndRelaysByName() throws Exception {
        // Port 0 picks a free ephemeral port, and a backlog of 1 is enough because only the one
        // relayed connection arrives.
        try (Socks5Bridge bridge = bridge("northstar-socks");
                ServerSocket target = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try (Socket client = new Socket("127.0.0.1", bridge.port())) {
                // The bridge's own username with a wrong password must get a non-zero status.
                assertNotEquals(0, authenticate(client, bridge.username(), "wrong"));
            }
            try (Socket client = new Socket("127.0.0.1", bridge.port())) {
                // The ten-second read timeouts make a stalled relay fail the test instead of
                // blocking it forever.
                client.setSoTimeout(10_000);
                assertEquals(0, authenticate(client, bridge.username(), bridge.password()));
                // The target is given as the name "localhost", not an address, so the bridge has
                // to resolve the name itself.
                assertEquals(0, connect(client, "localhost", target.getLocalPort()));
                try (Socket far = target.accept()) {
                    far.setSoTimeout(10_000);
                    client.getOutputStream().write("ping".getBytes(StandardCharsets.US_ASCII));
                    // Bytes written on either side must arrive unchanged at the other, which shows
                    // that the relay runs in both directions.
                    assertEquals("ping", read(far, 4));
                    far.getOutputStream().write("pong".getBytes(StandardCharsets.US_ASCII));
                    assertEquals("pong", read(client, 4));
                }
            }
        }
    }

    @Test
    public void upstreamRefusalIsAnsweredAsFailure() throws Exception {
        try (Socks5Bridge bridge = bridge("wrong");
                Socket client = new Socket("127.0.0.1", bridge.port())) {
            client.setSoTimeout(10_000);
            assertEquals(0, authenticate(client, bridge.username(), bridge.password()));
            // The bridge still accepts its own credentials, but with this upstream password the
            // CONNECT must get reply code 5, which SOCKS5 defines as connection refused.
            assertEquals(5, connect(client, "localhost", 9));
        }
    }

    @Test
    public void exitResponseMustBeOneCleanOkBodyWithinLimit() throws Exception {
        // With Content-Length 5 and a limit of 10, exactly the five body bytes come back.
        assertEquals("hello", response("HTTP/1.1 200 OK\r\nContent-Length: 5\r\n\r\nhello", 10));
        // With no Content-Length, the body runs to the end of the stream, and its five bytes just
        // fit the limit of 5.
        assertEquals("hello", response("HTTP/1.0 200\r\nServer: x\r\n\r\nhello", 5));
        // The rejected cases, in order: a redirect, a chunked body, bare LF line endings, a
        // six-byte body over the limit of 5 with no length header, and Content-Length given twice
        // in different case.
        String[] bad = {
                "HTTP/1.1 302 Found\r\nContent-Length: 5\r\n\r\nhello",
                "HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n5\r\nhello\r\n0\r\n\r\n",
                "HTTP/1.1 200 OK\nContent-Length: 5\n\nhello",
                "HTTP/1.1 200 OK\r\n\r\nhello!",
                "HTTP/1.1 200 OK\r\nContent-Length: 5\r\ncontent-length: 5\r\n\r\nhello"};
        for (String text : bad) {
            // The case's text is the assertion message, so a failure names the response that was
            // wrongly accepted.
            assertThrows(text, IOException.class, () -> response(text, 5));
        }
    }

    private static Socks5Bridge bridge(String upstreamPassword) throws IOException {
        // The third argument is a predicate that returns true for every socket. The upstream user
        // is "northstar", which is separate from the bridge's own username and password read back
        // through its accessors.
        return new Socks5Bridge(DANTE, new Socks5Profile("socks.vpn-service.example", 1080,
                "northstar", upstreamPassword), socket -> true);
    }

    private static String response(String text, int limit) throws IOException {
        // ISO-8859-1 turns each char into exactly one byte, so the reader sees the literal CR and
        // LF bytes.
        return SocksExitHttps.readResponse(
                new ByteArrayInputStream(text.getBytes(StandardCharsets.ISO_8859_1)), limit);
    }

    /** Username/password negotiation; returns the status byte. */
    private static int authenticate(Socket socket, String user, String password)
            throws IOException {
        OutputStream out = socket.getOutputStream();
        DataInputStream in = new DataInputStream(socket.getInputStream());
        // The SOCKS5 greeting is version 5 with one method offered, method 2 (username/password),
        // and the bridge must choose method 2.
        out.write(new byte[] {5, 1, 2});
        assertEquals(5, in.readUnsignedByte());
        assertEquals(2, in.readUnsignedByte());
        // This starts sub-negotiation version 1, followed by a one-byte length and the bytes of
        // the user name, then the same for the password. write(int) keeps only the low eight bits
        // of each length.
        out.write(1);
        out.write(user.length());
        out.write(user.getBytes(StandardCharsets.US_ASCII));
        out.write(password.length());
        out.write(password.getBytes(StandardCharsets.US_ASCII));
        // The reply echoes version 1, and the byte after it is the status, where 0 means success.
        assertEquals(1, in.readUnsignedByte());
        return in.readUnsignedByte();
    }

    /** A CONNECT by domain name; returns the reply code after reading the whole reply. */
    private static int connect(Socket socket, String host, int port) throws IOException {
        OutputStream out = socket.getOutputStream();
        // The request header is version 5, command 1 (CONNECT), a reserved zero, and address type
        // 3 for a length-prefixed domain name.
        out.write(new byte[] {5, 1, 0, 3, (byte) host.length()});
        out.write(host.getBytes(StandardCharsets.US_ASCII));
        // The port goes out big-endian, so port 50000 is sent as 0xC3 then 0x50.
        out.write(new byte[] {(byte) (port >> 8), (byte) port});
        // Ten bytes fit a reply that carries an IPv4 bound address: version, reply code, reserved
        // byte, type, four address bytes and two port bytes. Reading all of it leaves the stream
        // at the first relayed byte.
        byte[] reply = new byte[10];
        new DataInputStream(socket.getInputStream()).readFully(reply);
        return reply[1];
    }

    private static String read(Socket socket, int count) throws IOException {
        byte[] bytes = new byte[count];
        // readFully blocks until count bytes arrive or the socket's timeout fires.
        new DataInputStream(socket.getInputStream()).readFully(bytes);
        return new String(bytes, StandardCharsets.US_ASCII);
    }
}
