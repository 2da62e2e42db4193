/*
 * A local HTTP server on 127.0.0.1 for the tests, answering each path as a test sets it up and
 * recording what reached it.
 */
package com.sec.android.providers.downloads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;

final class TestServer extends ExternalResource implements AutoCloseable {
    /** What reached the server: method, path, request headers and body. */
    static final class Request {
        final String method;
        final String path;
        final com.sun.net.httpserver.Headers headers;
        final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            headers = exchange.getRequestHeaders();
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    final HttpServer server;
    final List<Request> requests = new CopyOnWriteArrayList<>();

    TestServer() {
        this(create());
    }

    private static HttpServer create() {
        try {
            return HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    TestServer(HttpServer server) {
        this.server = server;
        // Each exchange on its own thread, so a held answer does not hold up the others.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    String url(String path) {
        return (server instanceof com.sun.net.httpserver.HttpsServer ? "https" : "http")
                + "://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Answers the path with the handler, recording each request first. */
    void on(String path, HttpHandler handler) {
        server.createContext(path, exchange -> {
            requests.add(new Request(exchange));
            handler.handle(exchange);
        });
    }

    /** Answers the path with a status, a content type and a body of known length. */
    void serve(String path, int status, String type, byte[] body) {
        on(path, exchange -> send(exchange, status, type, body));
    }

    /** Answers the path with the body's first half at once and the rest when go opens. */
    void serveHeld(String path, String type, byte[] body, CountDownLatch go) {
        on(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                go.await(Host.TIME_LIMIT_MS, TimeUnit.MILLISECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    List<Request> requestsTo(String path) {
        return requests.stream().filter(r -> r.path.equals(path)).toList();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    @Override
    protected void after() {
        close();
    }
}
