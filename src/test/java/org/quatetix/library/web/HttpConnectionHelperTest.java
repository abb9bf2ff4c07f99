/*
 * Checks HttpConnectionHelper's blocking get and callback-based getAsync against a LoopbackServer
 * serving the JSON object {"name":"pen"} at /item. The async tests collect callbacks into
 * thread-safe lists and wait with Await.until, since the result can arrive on another thread or
 * through the main looper. The error test turns the same path into a 500 to check how each form
 * reports it.
 */
package org.quatetix.library.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.quatetix.library.web.exception.HttpException;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.Await;
import testsupport.LoopbackServer;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionHelperTest {

    /**
     * name is matched to the JSON key of the same name; the class has no accessors or constructor
     * of its own.
     */
    public static class Item {
        String name;
    }

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The helper is a shared singleton, so both tests go through the same instance.
     */
    private final HttpConnectionHelper helper = HttpConnectionHelper.getInstance();
    private LoopbackServer server;

    @Before
    public void setUp() throws Exception {
        server = new LoopbackServer();
        server.serve("/item", "{\"name\":\"pen\"}".getBytes());
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getAsyncReadsJsonIntoAModel() throws Exception {
        final List<HttpResponse> responses = new CopyOnWriteArrayList<HttpResponse>();
        helper.getAsync(app, server.url("/item"), new HttpRequest(), null, new IHttpReceiveListener() {
            @Override
            public void onReceive(HttpRequest request, HttpResponse response) {
                responses.add(response);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        Await.until("onReceive", () -> !responses.isEmpty());
        // toModel parses the response body into Item, so {"name":"pen"} yields the name "pen".
        assertEquals("pen", responses.get(0).toModel(Item.class).name);
    }

    @Test
    public void aServerErrorIsAnHttpException() throws Exception {
        // In LoopbackServer a configured status takes precedence over a served body, so both calls
        // below get a 500 with no body.
        server.status("/item", 500);
        try {
            // The blocking form throws HttpException with ERROR_SERVER_STATUS_CODE; the async form
            // below reports an HttpException through onError instead.
            helper.get(app, server.url("/item"), new HttpRequest(), null);
            fail("no HttpException");
        } catch (HttpException e) {
            assertEquals(HttpException.ERROR_SERVER_STATUS_CODE, e.getErrorCode());
        }
        final List<Exception> errors = new CopyOnWriteArrayList<Exception>();
        helper.getAsync(app, server.url("/item"), new HttpRequest(), null, new IHttpReceiveListener() {
            @Override
            public void onReceive(HttpRequest request, HttpResponse response) {
            }

            @Override
            public void onError(Exception e) {
                errors.add(e);
            }
        });
        Await.until("onError", () -> !errors.isEmpty());
        assertTrue(errors.get(0) instanceof HttpException);
    }
}
