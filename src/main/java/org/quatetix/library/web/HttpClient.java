package org.quatetix.library.web;

import java.io.IOException;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * The HTTP client of one request of HttpConnectionHelper: a fresh client per call, whose connect
 * and socket timeouts are the helper's timeout in milliseconds (0: none).
 */
public class HttpClient {

    private final DefaultHttpClient mClient;

    private HttpClient(int timeout) {
        // A client that serves a single request needs only one connection.
        mClient = createDefaultHttpClient(timeout, 1);
    }

    /**
     * @return a thread-safe client with up to 'connections' connections, whose connect and socket
     *         timeouts are 'timeout' milliseconds (0: none)
     */
    public static DefaultHttpClient createDefaultHttpClient(int timeout, int connections) {
        HttpParams params = new BasicHttpParams();
        // The values are Integer milliseconds, and 0 means wait without limit.
        params.setParameter("http.connection.timeout", timeout);
        params.setParameter("http.socket.timeout", timeout);
        SchemeRegistry schemeRegistry = new SchemeRegistry();
        schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
        ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(schemeRegistry);
        // Both caps are set, so 'connections' bounds the total over all hosts. A per-route cap
        // alone would still allow the default number per host.
        manager.setDefaultMaxPerRoute(connections);
        manager.setMaxTotal(connections);
        return new DefaultHttpClient(manager, params);
    }

    public static HttpClient newInstance(int timeout) {
        return new HttpClient(timeout);
    }

    public org.apache.http.HttpResponse execute(HttpUriRequest request) throws IOException {
        // With one connection, the next execute waits until this response's entity has been
        // consumed or closed.
        return mClient.execute(request);
    }

    public void close() {
        // Closes every connection. The client cannot be used after this.
        mClient.getConnectionManager().shutdown();
    }
}
