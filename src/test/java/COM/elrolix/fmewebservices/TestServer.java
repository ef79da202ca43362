package COM.elrolix.fmewebservices;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Plays an outside server (token or OAuth provider, proxy) on 127.0.0.1: records each request
 * and answers it through the handler.
 */
final class TestServer implements AutoCloseable {
    record Request(String method, String uri, Headers headers, String body) {}

    /**
     * Headers are given as name, value pairs. A trailing name without a value is ignored, because
     * the loop needs i + 1 in range.
     */
    record Reply(int status, String body, String... headers) {}

    /**
     * This list is written from the server's threads and read from the test thread.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    private final HttpServer server_;

    TestServer(Function<Request, Reply> handler) throws IOException {
        server_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server_.createContext("/", exchange -> {
            // The whole body is read and decoded as UTF-8 before the handler sees it.
            Request request = new Request(exchange.getRequestMethod(), exchange.getRequestURI().toString(),
                exchange.getRequestHeaders(), new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            requests.add(request);
            Reply reply = handler.apply(request);
            for (int i = 0; i + 1 < reply.headers().length; i += 2) {
                exchange.getResponseHeaders().add(reply.headers()[i], reply.headers()[i + 1]);
            }
            byte[] body = reply.body().getBytes(StandardCharsets.UTF_8);
            // HttpExchange takes -1 as "no body", while 0 would mean chunked, so an empty reply
            // sends -1.
            exchange.sendResponseHeaders(reply.status(), body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server_.start();
    }

    int port() {
        return server_.getAddress().getPort();
    }

    String url(String path) {
        return "http://127.0.0.1:" + port() + path;
    }

    /**
     * With no request recorded yet, this throws IndexOutOfBoundsException.
     */
    Request last() {
        return requests.get(requests.size() - 1);
    }

    @Override
    public void close() {
        // A delay of 0 stops the server without waiting for open exchanges.
        server_.stop(0);
    }
}
