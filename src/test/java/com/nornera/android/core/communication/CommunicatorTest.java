/*
 * Runs Communicator's synchronous and timeout-guarded request paths against routes on the test
 * server, and checks token handling, unparseable bodies, the timeout watchdog and error-code
 * mapping. Because routed is static, only the first setUp adds the four routes, and later tests
 * rely on them still being there. The private route logs every access_token header it receives
 * into the static tokensSeen list, which the authorisation test reads as a record of calls. Each
 * test builds its request through task(), which wraps a RequestConfig in an anonymous
 * JsonRequestTask.
 */
package com.nornera.android.core.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.nornera.android.TestServer;
import com.nornera.android.models.MapsAuthenticationToken;
import com.nornera.android.private_.DiskCache;
import com.nornera.android.private_.HttpRequest;
import com.nornera.android.private_.JsonRequestTask;
import com.nornera.android.private_.RequestConfig;
import com.nornera.android.private_.RequestTimeoutException;
import com.nornera.android.private_.ResultListener;
import com.nornera.android.private_.UnauthorizedException;
import com.nornera.android.resources.exception.ErrorDispatcher;
import com.nornera.android.resources.exception.ErrorHandler;
import com.nornera.android.resources.exception.NorneRaException;
import com.nornera.android.resources.exception.NotFoundException;
import com.nornera.stub.BackendServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CommunicatorTest {

    private static final String BASE = "https://maps.service.example/api/v1/communicator";
    /**
     * Filled by the private route's handler and read by the tests; String.valueOf turns a missing
     * header into the text "null".
     */
    private static final List<String> tokensSeen = new CopyOnWriteArrayList<>();
    private static boolean routed;

    private Context context;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        BackendServer server = TestServer.start();
        // The check and the set of routed happen under the class lock, so two setUp calls cannot
        // both register the routes.
        synchronized (CommunicatorTest.class) {
            if (!routed) {
                routed = true;
                server.route("/api/v1/communicator/private", exchange -> {
                    tokensSeen.add(String.valueOf(exchange.getRequestHeaders().getFirst("access_token")));
                    // The server's own authorisation check picks 200 or 401, and the body echoes
                    // the decision as ok, so a caller can see it either way.
                    boolean authorised = server.isAuthorised(exchange);
                    BackendServer.sendJson(exchange, authorised ? 200 : 401, "{\"ok\":" + authorised + "}");
                });
                server.route("/api/v1/communicator/text", exchange ->
                        BackendServer.send(exchange, 200, "text/plain", "not json".getBytes()));
                server.route("/api/v1/communicator/slow", exchange -> {
                    // 3000 ms is longer than both the 200 ms timeout and the 2 s poll in the
                    // watchdog test, so the watchdog always answers first.
                    Thread.sleep(3000);
                    BackendServer.sendJson(exchange, 200, "{}");
                });
                // Two error codes come back with 422; the dispatcher test expects only the first,
                // "auth.expired#7", to reach the message or a handler.
                server.route("/api/v1/communicator/invalid", exchange ->
                        BackendServer.sendJson(exchange, 422, "{\"errors\":[\"auth.expired#7\",\"other\"]}"));
            }
        }
    }

    /**
     * The auth callback is created once, before the anonymous task, so every getChildTask call
     * returns the same object; null credentials give no child task at all. createRequest builds a
     * new HttpRequest on each call.
     */
    private JsonRequestTask task(final RequestConfig config, ErrorDispatcher errors, final OAuthCredentials creds) {
        final RequestCallback<JSONObject> child = creds == null ? null : Communicator.createAuthTask(context, creds);
        return new JsonRequestTask(errors) {
            @Override
            public HttpRequest createRequest() {
                return new HttpRequest(context, config);
            }

            @Override
            public RequestCallback<?> getChildTask() {
                return child;
            }
        };
    }

    @Test
    public void authorisedRequestGetsTokenFirstAndReauthenticatesOnceAfter401() throws Exception {
        MapsAuthenticationToken creds = new MapsAuthenticationToken(context, "app", "secret");
        RequestConfig config = RequestConfig.ofAuthorized(BASE + "/private");

        // The log must then hold exactly one token, the freshly fetched one, which shows the token
        // is obtained before the first send rather than after a 401.
        JSONObject first = (JSONObject) Communicator.executeSync(task(config, null, creds));
        assertTrue(first.getBoolean("ok"));
        String token = creds.getAccessToken();
        assertEquals(List.of(token), tokensSeen);

        // Putting "stale" in place of the valid token forces a 401. The expected log is the first
        // token, then "stale", then a new token, which means exactly one re-authentication
        // followed by one retry.
        creds.parseToken(new JSONObject().put("access_token", "stale"));
        JSONObject second = (JSONObject) Communicator.executeSync(task(config, null, creds));
        assertTrue(second.getBoolean("ok"));
        assertNotEquals(token, creds.getAccessToken());
        assertEquals(List.of(token, "stale", creds.getAccessToken()), tokensSeen);
    }

    @Test
    public void emptyCredentialsAreRefused() throws Exception {
        MapsAuthenticationToken creds = new MapsAuthenticationToken(context, "", "");
        try {
            Communicator.executeSync(task(RequestConfig.ofAuthorized(BASE + "/private"), null, creds));
            fail();
        } catch (UnauthorizedException expected) {
            // With an empty app id and secret, the request fails as unauthorised and no token is
            // ever stored.
            assertEquals("", creds.getAccessToken());
        }
    }

    @Test
    public void bodyThatCannotBeParsedIsNotFoundAndIsNotCached() throws Exception {
        RequestConfig config = RequestConfig.of(BASE + "/text");
        try {
            Communicator.executeSync(task(config, null, null));
            fail();
        } catch (NotFoundException expected) {
            // A plain-text body cannot be parsed as JSON, so the request surfaces as not found,
            // and nothing is written to the disk cache under the request's key.
            assertNull(DiskCache.getInstance(context).get(config.getCacheKey()));
        }
    }

    @Test
    public void watchdogReportsTimeout() throws Exception {
        final LinkedBlockingQueue<Object> results = new LinkedBlockingQueue<>();
        Communicator.sendRequestWithTimeout(task(RequestConfig.of(BASE + "/slow"), null, null),
                new ResultListener<Object>() {
                    @Override
                    public void onSuccess(Object response) {
                        results.add("success");
                    }

                    @Override
                    public void onError(NorneRaException error) {
                        results.add(error);
                    }
                }, 200);
        // The first result must be the timeout, within 2 s of a 200 ms limit.
        assertTrue(results.poll(2, TimeUnit.SECONDS) instanceof RequestTimeoutException);
        // Nothing else may arrive during the next 3 s, which covers the slow route's 3000 ms
        // reply, so the late response is not delivered to the listener as well.
        assertNull(results.poll(3, TimeUnit.SECONDS));
    }

    @Test
    public void errorBodyIsMappedByErrorDispatcher() throws Exception {
        ErrorDispatcher errors = new ErrorDispatcher();
        RequestConfig config = RequestConfig.ofAuthorized(BASE + "/invalid");
        try {
            Communicator.executeSync(task(config, errors, null));
            fail();
        } catch (NorneRaException e) {
            // With no handler added, the dispatcher reports the first error code in full, after a
            // fixed prefix.
            assertEquals("Request error: auth.expired#7", e.getMessage());
        }

        errors.addHandler(new ErrorHandler() {
            @Override
            public boolean shouldHandler(String contextCode) {
                return contextCode.equals("auth");
            }

            @Override
            public void handle(String fullCode) throws NorneRaException {
                throw new UnauthorizedException(fullCode);
            }
        });
        try {
            Communicator.executeSync(task(config, errors, null));
            fail();
        } catch (UnauthorizedException e) {
            assertEquals("auth.expired", e.getMessage());
            // The exception the handler throws is expected to carry the whole error body as
            // extras, including both codes.
            assertEquals(2, e.getExtras().getJSONArray("errors").length());
        }
    }
}
