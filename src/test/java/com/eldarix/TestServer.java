/*
 * Lets tests run the client over real HTTP: a test queues replies with reply or replyAfter, calls
 * a client from client(), then reads last() or the received list. The handler thread appends to
 * received and polls replies while the test thread reads and adds, hence the concurrent
 * collections.
 */
package com.eldarix;

import com.fasterxml.jackson.databind.JsonNode;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * An HTTP server on 127.0.0.1 that records each request and answers with the replies queued by
 * the test, in order; with none left it answers 200 with {}.
 */
final class TestServer implements AutoCloseable {
    record Received(String method, String path, Headers headers, JsonNode body) {
    }

    private record Reply(int status, String body, long delayMillis) {
    }

    final List<Received> received = new CopyOnWriteArrayList<>();
    private final Queue<Reply> replies = new ConcurrentLinkedQueue<>();
    private final HttpServer server;

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port; client() reads the actual one.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            received.add(new Received(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                exchange.getRequestHeaders(), body.length == 0 ? null : EldarixClient.mapper().readTree(body)));
            Reply reply = replies.isEmpty() ? new Reply(200, "{}", 0) : replies.poll();
            try {
                // Non-zero only for replyAfter, to push the client past its timeout.
                Thread.sleep(reply.delayMillis());
            } catch (InterruptedException exception) {
                Thread.currentThread().interrupt();
            }
            byte[] out = reply.body().getBytes(StandardCharsets.UTF_8);
            // A fixed header value lets tests tell a request id from the header apart from one in
            // the body.
            exchange.getResponseHeaders().add("X-Request-ID", "req_header");
            // Length -1 tells HttpServer there is no body; 0 would mean chunked output of any
            // length.
            exchange.sendResponseHeaders(reply.status(), out.length == 0 ? -1 : out.length);
            exchange.getResponseBody().write(out);
            exchange.close();
        });
        server.start();
    }

    TestServer reply(int status, String body) {
        replies.add(new Reply(status, body, 0));
        return this;
    }

    TestServer replyAfter(long delayMillis, String body) {
        replies.add(new Reply(200, body, delayMillis));
        return this;
    }

    Received last() {
        return received.get(received.size() - 1);
    }

    EldarixClient.Builder client() {
        // A 1 ms backoff keeps the retry tests fast.
        return EldarixClient.builder()
            .apiKey("test-key")
            .baseUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/")
            .retryBackoff(Duration.ofMillis(1));
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
