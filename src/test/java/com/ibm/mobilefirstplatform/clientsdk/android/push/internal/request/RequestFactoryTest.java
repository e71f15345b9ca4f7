package com.ibm.mobilefirstplatform.clientsdk.android.push.internal.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.PushResponse;
import com.ibm.mobilefirstplatform.clientsdk.android.push.internal.response.ResponseListener;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class RequestFactoryTest {

    private HttpServer server;
    private String url;

    /** Echoes the method and body back as JSON, with the status the path names. */
    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            int status = Integer.parseInt(exchange.getRequestURI().getPath().substring(1));
            byte[] reply = ("{\"method\":" + JSONObject.quote(exchange.getRequestMethod()) + ",\"received\":"
                    + JSONObject.quote(body.toString("UTF-8")) + "}").getBytes("UTF-8");
            exchange.sendResponseHeaders(status, reply.length);
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
            out.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private static class Result implements ResponseListener {
        final CountDownLatch done = new CountDownLatch(1);
        PushResponse success;
        PushResponse failure;

        @Override
        public void onSuccess(PushResponse response) {
            success = response;
            done.countDown();
        }

        @Override
        public void onFailure(PushResponse response, Throwable t, JSONObject extendedInfo) {
            failure = response;
            done.countDown();
        }
    }

    private Result send(String path, JSONObject body) throws Exception {
        Request request = RequestFactory.create(RuntimeEnvironment.getApplication(), url + path, "POST", 5);
        request.setBody(body);
        Result result = new Result();
        request.setListener(result);
        request.execute();
        assertTrue(result.done.await(10, TimeUnit.SECONDS));
        return result;
    }

    @Test
    public void successHandsOnTheServersStatusTextAndJson() throws Exception {
        Result result = send("201", new JSONObject().put("deviceId", "d1"));

        assertNull(result.failure);
        assertEquals(201, result.success.getStatus());
        assertEquals("POST", result.success.getResponseJSON().getString("method"));
        assertEquals("d1", new JSONObject(result.success.getResponseJSON().getString("received")).getString("deviceId"));
        assertTrue(result.success.getResponseText().contains("deviceId"));
    }

    @Test
    public void errorStatusEndsInFailureWithItsMessage() throws Exception {
        Result result = send("404", null);

        assertNull(result.success);
        assertEquals(404, result.failure.getStatus());
        assertTrue(result.failure.getErrorMessage().contains("404"));
        assertEquals("", result.failure.getResponseJSON().getString("received"));
    }
}
