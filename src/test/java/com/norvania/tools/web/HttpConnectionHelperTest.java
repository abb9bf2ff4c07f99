/*
 * Tests the singleton HTTP helper against a local server under Robolectric. Synchronous get and
 * post return an HttpResponse that carries the status and body text, and a caller-supplied
 * HttpResponse subclass can parse that body into a model. getAsync reports either a response or an
 * exception through an IHttpReceiveListener, and these tests collect both kinds into one list.
 * Further cases cover a 500 status, an unreachable port, a timeout set on the helper, and a device
 * with every network off, where no request reaches the server.
 */
package com.norvania.tools.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.entity.StringEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatetix.library.web.exception.NetworkDisconnectedExecption;
import org.quatetix.library.web.exception.UnParseableResponseDataException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Await;
import testsupport.LoopbackServer;
import testsupport.Networks;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionHelperTest {

    /**
     * Plain model whose field names match the JSON keys served at /item, so toModel can fill it.
     */
    public static class Item {
        String name;
        int count;
    }

    /** A caller's response class: parse() turns the JSON into an Item. */
    public static class ItemResponse extends HttpResponse {
        /**
         * Null until parse runs.
         */
        Item item;

        @Override
        public void parse() throws UnParseableResponseDataException {
            try {
                // Any failure from toModel is rethrown as the exception type parse declares,
                // keeping only its message.
                item = toModel(Item.class);
            } catch (Exception e) {
                throw new UnParseableResponseDataException(e.getMessage());
            }
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared singleton: the timeout one test sets would persist, which is why tearDown puts it
     * back.
     */
    private final HttpConnectionHelper helper = HttpConnectionHelper.getInstance();
    private LoopbackServer server;

    @Before
    public void setUp() throws IOException {
        server = new LoopbackServer();
        server.serve("/item", "{\"name\":\"pen\",\"count\":3}".getBytes());
        // Served with no fixed bytes; postSendsTheEntity expects the body it sends to come back as
        // the response text.
        server.serve("/echo", new byte[0]);
    }

    @After
    public void tearDown() {
        // Undoes the 300 ms timeout from aSlowServerTimesOut on the shared helper; 0 is the value
        // every test leaves behind.
        helper.setTimeOut(0);
        server.stop();
    }

    @Test
    public void getSendsHeadersAndReadsJsonIntoAModel() throws Exception {
        HttpRequest request = new HttpRequest();
        request.addHeader("X-Token", "abc");
        // Passing ItemResponse.class is what makes the returned object castable below with its
        // item already parsed from the body.
        HttpResponse response = helper.get(app, server.url("/item"), request, ItemResponse.class);

        assertEquals(200, response.getStatusCode());
        Item item = ((ItemResponse) response).item;
        assertEquals("pen", item.name);
        assertEquals(3, item.count);
        assertEquals("abc", server.requests.get(0).header("X-Token"));
    }

    @Test
    public void postSendsTheEntity() throws Exception {
        HttpRequest request = new HttpRequest();
        request.setEntity(new StringEntity("hello body"));
        // With a null response class the result still exposes the raw body text through getJson.
        HttpResponse response = helper.post(app, server.url("/echo"), request, null);

        assertEquals("POST", server.requests.get(0).method);
        assertEquals("hello body", response.getJson());
    }

    @Test
    public void aServerErrorComesBackAsItsStatusWithoutABody() throws Exception {
        // A 500 comes back as the response's status rather than as an exception, and getJson is
        // then null.
        server.status("/item", 500);
        HttpResponse response = helper.get(app, server.url("/item"), new HttpRequest(), null);
        assertEquals(500, response.getStatusCode());
        assertNull(response.getJson());
    }

    @Test
    public void getAsyncAnswersOnTheMainLooper() {
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        helper.getAsync(app, server.url("/item"), new HttpRequest(), null, listener(results));
        Await.until("onReceive", () -> !results.isEmpty());
        assertEquals("{\"name\":\"pen\",\"count\":3}", ((HttpResponse) results.get(0)).getJson());
    }

    @Test
    public void anUnreachableServerIsReportedOnceAfterTheRetries() throws Exception {
        int port;
        // Binding port 0 picks a free port, and closing the socket leaves nothing listening, so a
        // connection to it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        helper.getAsync(app, "http://127.0.0.1:" + port + "/none", new HttpRequest(), null, listener(results));
        Await.until("onError", () -> !results.isEmpty());
        // The sleep and a wait whose condition is already true give any later retry callbacks time
        // to arrive, so a count of exactly one shows the retries end in a single onError.
        Thread.sleep(200);
        Await.until("idle", () -> true);
        assertEquals(1, results.size());
        assertTrue(results.get(0) instanceof IOException);
    }

    @Test
    public void aSlowServerTimesOut() throws Exception {
        server.setResponseDelay(3000);
        helper.setTimeOut(300);
        // A 3,000 ms server delay against a 300 ms timeout must end in IOException well under
        // 2,500 ms.
        long start = System.currentTimeMillis();
        try {
            helper.get(app, server.url("/item"), new HttpRequest(), null);
            fail("no timeout");
        } catch (IOException expected) {
            assertTrue(System.currentTimeMillis() - start < 2500);
        }
    }

    @Test
    public void withTheNetworkOffNothingIsSent() throws Exception {
        // With no connection reported, the synchronous call throws, and the asynchronous error
        // must already be in the list when getAsync returns, since it is read without waiting.
        Networks.allOff(app);
        try {
            helper.get(app, server.url("/item"), new HttpRequest(), null);
            fail("no NetworkDisconnectedExecption");
        } catch (NetworkDisconnectedExecption expected) {
        }
        final List<Object> results = new CopyOnWriteArrayList<Object>();
        helper.getAsync(app, server.url("/item"), new HttpRequest(), null, listener(results));
        assertTrue(results.get(0) instanceof NetworkDisconnectedExecption);
        assertTrue(server.requests.isEmpty());
    }

    /**
     * Every delivery, response or exception, becomes one list entry, so tests can count them as
     * well as inspect them.
     */
    private static IHttpReceiveListener listener(final List<Object> results) {
        return new IHttpReceiveListener() {
            @Override
            public void onReceive(HttpRequest request, HttpResponse response) {
                results.add(response);
            }

            @Override
            public void onError(Exception exception) {
                results.add(exception);
            }
        };
    }
}
