/*
 * Runs a SOCKS5 server on a loopback port with random per-instance credentials and forwards each
 * client CONNECT through an upstream SOCKS5 proxy that requires username/password login. An accept
 * loop on a pool thread takes connections, caps them with a semaphore, and hands each one to
 * serve. Serve checks the local credentials, rebuilds the CONNECT request, opens an upstream
 * socket vetted by the protect predicate, and replays the login and request upstream. It then
 * copies bytes in both directions on two threads. Every open socket is kept in a shared set so
 * that close can shut them all. connectProbe runs the same upstream handshake on a caller's socket
 * and must be paired with closeProbe.
 */
package com.solledor.android;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

final class Socks5Bridge implements AutoCloseable {
    static final int MAX_TUN_SESSIONS = 64;

    private static final int NEGOTIATION_TIMEOUT = 6_000;
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * A SOCKS5 success reply: version 5, status 0, reserved, IPv4 address type, then a zero
     * address and a zero port. failure copies it and replaces only byte 1.
     */
    private static final byte[] OK = {5, 0, 0, 1, 0, 0, 0, 0, 0, 0};

    private final InetSocketAddress upstream;
    private final Predicate<Socket> protect;
    private final byte[] upstreamUsername;
    private final byte[] upstreamPassword;
    /**
     * token gives 48 characters, which fits the one-byte length field that authenticateLocal reads
     * for each credential.
     */
    private final String localUsername = token();
    private final String localPassword = token();
    private final ServerSocket listener;
    /**
     * There are 64 + 8 = 72 permits, one for each served client connection. A permit is returned
     * in serve's finally block, or in accept if the hand-off fails. Probes take no permit.
     */
    private final Semaphore sessions = new Semaphore(MAX_TUN_SESSIONS + 8);
    private final ExecutorService workers = Executors.newCachedThreadPool();
    /**
     * Holds client, upstream and probe sockets alike, so that close can unblock every thread that
     * is stuck in a read.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    private volatile boolean closed;

    Socks5Bridge(
            InetSocketAddress upstream,
            Socks5Profile profile,
            Predicate<Socket> protect) throws IOException {
        this.upstream = upstream;
        this.protect = protect;
        this.upstreamUsername = profile.username();
        this.upstreamPassword = profile.password();
        listener = new ServerSocket();
        try {
            // Binds to loopback on an ephemeral port with a backlog of 32. If binding or starting
            // the accept loop fails, close releases the executor before the error is rethrown.
            listener.bind(
                    new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0),
                    32);
            workers.execute(this::accept);
        } catch (IOException | RuntimeException error) {
            close();
            throw error;
        }
    }

    int port() {
        return listener.getLocalPort();
    }

    String username() {
        return localUsername;
    }

    String password() {
        return localPassword;
    }

    void connectProbe(Socket socket, String host, int timeout) throws IOException {
        byte[] name = host.getBytes(StandardCharsets.US_ASCII);
        // The pattern rejects any character that is not plain ASCII, including the '?' that
        // getBytes puts in place of unmappable characters. 253 bytes keeps the name within the
        // one-byte length field.
        if (name.length == 0 || name.length > 253
                || !host.matches("[A-Za-z0-9.-]+")) {
            throw new IOException();
        }
        // SOCKS5 CONNECT by domain name to port 443
        byte[] request = new byte[name.length + 7];
        request[0] = 5;
        request[1] = 1;
        request[3] = 3;
        request[4] = (byte) name.length;
        System.arraycopy(name, 0, request, 5, name.length);
        // Port 0x01BB is 443, written big-endian. For "a.io" the request is 11 bytes:
        // 5,1,0,3,4,'a','.','i','o',1,0xbb.
        request[5 + name.length] = 1;
        request[6 + name.length] = (byte) 0xbb;
        openUpstream(socket, timeout);
        if (!connectUpstream(
                new DataInputStream(socket.getInputStream()),
                new DataOutputStream(socket.getOutputStream()),
                request)) {
            throw new IOException();
        }
    }

    void closeProbe(Socket socket) {
        release(socket);
    }

    private void openUpstream(Socket socket, int timeout) throws IOException {
        socket.setTcpNoDelay(true);
        // The socket joins the set before closed is checked. A close that runs earlier makes this
        // throw, and a close that runs later finds the socket in the set. On a throw the socket
        // stays in the set until the caller releases it.
        sockets.add(socket);
        if (closed || !protect.test(socket)) {
            throw new IOException();
        }
        socket.connect(upstream, timeout);
        // The same timeout bounds both the connect and every later read during the handshake.
        socket.setSoTimeout(timeout);
    }

    private void accept() {
        // listener.accept throws once close shuts the listener, and that IOException ends the
        // loop.
        while (!closed) {
            try {
                Socket socket = listener.accept();
                // tryAcquire does not block, so a connection over capacity is closed at once
                // instead of waiting.
                if (closed || !sessions.tryAcquire()) {
                    closeSocket(socket);
                    continue;
                }
                sockets.add(socket);
                // closed is checked again after the socket is added, for the same race reason as
                // in openUpstream.
                if (closed) {
                    release(socket);
                    sessions.release();
                    continue;
                }
                try {
                    // The executor rejects the task after close has called shutdown, so the socket
                    // and its permit are returned here.
                    workers.execute(() -> serve(socket));
                } catch (RejectedExecutionException ignored) {
                    release(socket);
                    sessions.release();
                }
            } catch (IOException ignored) {
                return;
            }
        }
    }

    private void serve(Socket socket) {
        Socket upstreamSocket = null;
        try {
            // A client that stalls during negotiation is dropped after 6 seconds, which frees its
            // permit.
            socket.setSoTimeout(NEGOTIATION_TIMEOUT);
            DataInputStream clientIn = new DataInputStream(socket.getInputStream());
            DataOutputStream clientOut = new DataOutputStream(socket.getOutputStream());
            if (!authenticateLocal(clientIn, clientOut)) {
                return;
            }
            byte[] request = readConnect(clientIn, clientOut);
            if (request == null) {
                return;
            }
            upstreamSocket = new Socket(Proxy.NO_PROXY);
            openUpstream(upstreamSocket, NEGOTIATION_TIMEOUT);
            if (!connectUpstream(
                    new DataInputStream(upstreamSocket.getInputStream()),
                    new DataOutputStream(upstreamSocket.getOutputStream()),
                    request)) {
                // Reply code 5 tells the client the connection was refused.
                failure(clientOut, 5);
                return;
            }
            // The timeouts are cleared for relaying, because an idle but open connection is valid.
            socket.setSoTimeout(0);
            upstreamSocket.setSoTimeout(0);
            clientOut.write(OK);
            clientOut.flush();
            Socket active = upstreamSocket;
            // Client-to-upstream runs on another worker while this thread copies
            // upstream-to-client. get waits for both directions before finally closes the sockets.
            Future<?> reverse = workers.submit(() -> relay(socket, active));
            relay(active, socket);
            reverse.get();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        } catch (Exception ignored) {
        } finally {
            // Both branches return exactly one permit, matching the one taken in accept.
            release(socket);
            if (upstreamSocket != null) {
                release(upstreamSocket);
                sessions.release();
            } else {
                sessions.release();
            }
        }
    }

    private boolean authenticateLocal(
            DataInputStream in,
            DataOutputStream out) throws IOException {
        if (in.readUnsignedByte() != 5) {
            return false;
        }
        int methods = in.readUnsignedByte();
        boolean passwordOffered = false;
        for (int index = 0; index < methods; index++) {
            passwordOffered |= in.readUnsignedByte() == 2;
        }
        // Method 2 (username/password) is chosen if the client lists it; otherwise 0xff tells the
        // client no method is acceptable.
        out.write(new byte[] {5, (byte) (passwordOffered ? 2 : 0xff)});
        out.flush();
        // The sub-negotiation version must be 1.
        if (!passwordOffered || in.readUnsignedByte() != 1) {
            return false;
        }
        byte[] usernameBytes = readBytes(in, in.readUnsignedByte());
        byte[] passwordBytes = readBytes(in, in.readUnsignedByte());
        // both comparisons always run to keep timing independent of which field differs
        boolean equal = MessageDigest.isEqual(
                usernameBytes,
                localUsername.getBytes(StandardCharsets.US_ASCII));
        equal &= MessageDigest.isEqual(
                passwordBytes,
                localPassword.getBytes(StandardCharsets.US_ASCII));
        // Status 0 means success and 1 means failure. The client is told the result before the
        // connection is dropped.
        out.write(new byte[] {1, (byte) (equal ? 0 : 1)});
        out.flush();
        return equal;
    }

    private static byte[] readConnect(
            DataInputStream in,
            DataOutputStream out) throws IOException {
        if (in.readUnsignedByte() != 5) {
            return null;
        }
        int command = in.readUnsignedByte();
        // The reserved byte is read and checked before the command, so a malformed header gets no
        // reply.
        if (in.readUnsignedByte() != 0) {
            return null;
        }
        // Any command other than CONNECT (1) gets code 7, command not supported.
        if (command != 1) {
            failure(out, 7);
            return null;
        }
        int type = in.readUnsignedByte();
        byte[] address;
        if (type == 1) {
            address = readBytes(in, 4);
        } else if (type == 3) {
            int size = in.readUnsignedByte();
            byte[] value = readBytes(in, size);
            if (size == 0 || !new String(value, StandardCharsets.US_ASCII)
                    .matches("[A-Za-z0-9._-]+")) {
                failure(out, 8);
                return null;
            }
            address = new byte[size + 1];
            address[0] = (byte) size;
            System.arraycopy(value, 0, address, 1, size);
        } else {
            failure(out, 8);
            return null;
        }
        // The request is rebuilt rather than forwarded raw, so only the checked fields reach
        // upstream. An IPv4 request is 10 bytes. The domain "ex.com" gives 7 address bytes and a
        // 13-byte request, with the client's two port bytes copied to the end.
        byte[] request = new byte[address.length + 6];
        request[0] = 5;
        request[1] = 1;
        request[3] = (byte) type;
        System.arraycopy(address, 0, request, 4, address.length);
        in.readFully(request, 4 + address.length, 2);
        return request;
    }

    private boolean connectUpstream(
            DataInputStream in,
            DataOutputStream out,
            byte[] request) throws IOException {
        // Only method 2 is offered, so any other choice by the server ends the handshake.
        out.write(new byte[] {5, 1, 2});
        out.flush();
        if (in.readUnsignedByte() != 5 || in.readUnsignedByte() != 2) {
            return false;
        }
        out.write(1);
        out.write(upstreamUsername.length);
        out.write(upstreamUsername);
        out.write(upstreamPassword.length);
        out.write(upstreamPassword);
        out.flush();
        if (in.readUnsignedByte() != 1 || in.readUnsignedByte() != 0) {
            return false;
        }
        out.write(request);
        out.flush();
        // Upstream must reply with version 5, status 0 and reserved 0. Any error code is treated
        // as failure here.
        if (in.readUnsignedByte() != 5
                || in.readUnsignedByte() != 0
                || in.readUnsignedByte() != 0) {
            return false;
        }
        int type = in.readUnsignedByte();
        // The bound-address length depends on its type. A domain carries its own length byte, and
        // an unknown type gives -1.
        int length = switch (type) {
            case 1 -> 4;
            case 3 -> in.readUnsignedByte();
            case 4 -> 16;
            default -> -1;
        };
        if (length < 0) {
            return false;
        }
        // skip bound address and port
        readBytes(in, length + 2);
        return true;
    }

    private static void failure(DataOutputStream out, int code) throws IOException {
        // The copy leaves the shared OK array unchanged.
        byte[] response = OK.clone();
        response[1] = (byte) code;
        out.write(response);
        out.flush();
    }

    private static byte[] readBytes(DataInputStream in, int length) throws IOException {
        byte[] value = new byte[length];
        in.readFully(value);
        return value;
    }

    private static void relay(Socket input, Socket output) {
        try {
            InputStream source = input.getInputStream();
            OutputStream target = output.getOutputStream();
            byte[] buffer = new byte[16384];
            while (true) {
                int read = source.read(buffer);
                if (read < 0) {
                    break;
                }
                target.write(buffer, 0, read);
            }
            // At end of stream only the output half is shut, so the peer sees EOF while the other
            // direction keeps flowing.
            output.shutdownOutput();
        } catch (IOException ignored) {
            // On error both sockets are closed, which also breaks the blocking read in the
            // opposite relay thread.
            closeSocket(input);
            closeSocket(output);
        }
    }

    private void release(Socket socket) {
        sockets.remove(socket);
        closeSocket(socket);
    }

    @Override
    public void close() {
        // The order matters. The flag stops new work, closing the listener ends accept, closing
        // the sockets unblocks relays and handshakes, and shutdown rejects further tasks.
        closed = true;
        try {
            listener.close();
        } catch (IOException ignored) {
        }
        sockets.forEach(Socks5Bridge::closeSocket);
        workers.shutdown();
        // The upstream credentials are overwritten with zeros, so no handshake should start after
        // close.
        Arrays.fill(upstreamUsername, (byte) 0);
        Arrays.fill(upstreamPassword, (byte) 0);
    }

    private static void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    /**
     * Turns 24 random bytes into 48 lowercase hex characters, for example byte 0xA3 into "a3", so
     * the token is plain ASCII for the byte comparison in authenticateLocal.
     */
    private static String token() {
        byte[] bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        char[] hex = new char[48];
        for (int index = 0; index < bytes.length; index++) {
            int value = bytes[index] & 0xff;
            hex[index * 2] = Character.forDigit(value >>> 4, 16);
            hex[index * 2 + 1] = Character.forDigit(value & 0x0f, 16);
        }
        return new String(hex);
    }
}
