package de.norvifen.kiosk.api;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import de.norvifen.kiosk.TestBackend;
import de.norvifen.kiosk.TestProcess;
import de.norvifen.kiosk.app.AppContext;
import de.norvifen.kiosk.pref.PrefUtils;
import de.norvifen.kiosk.sync.Country;
import de.norvifen.kiosk.sync.Language;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.backend.BackendServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * ApiRequest against the stand-in backend: login with the stored code, the Items envelope, and
 * the rules its callers rely on (token kept for a day, maxRows, empty answers).
 */
@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    private BackendServer server;
    /**
     * Filled by the error callback of every perform; the tests count its entries to tell a failed
     * request from an answer without items.
     */
    private final List<Throwable> errors = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() {
        // Putting the statics back also drops the preferences handle of an earlier app, so setCode
        // below writes to this test's app.
        TestProcess.fresh((AppContext) RuntimeEnvironment.getApplication());
        server = TestBackend.start();
        // The counts and get(0) lookups below assume the server's record holds only this test's
        // exchanges.
        server.reset();
        // the token is static and outlives the application of the test before
        ApiRequest.resetToken();
        PrefUtils.setCode("TEST1");
    }

    @After
    public void tearDown() throws InterruptedException {
        TestProcess.awaitAsyncTasks();
    }

    // J37
    @Test
    public void logsInWithStoredCodeAndEmitsListItems() {
        // With no token cached, a login POST carrying the stored code comes first; then the list
        // request is sent with that login's token as Bearer header.
        List<Language> languages = perform(ApiRequest.getLanguages().build());

        assertEquals(2, languages.size());
        assertEquals(1, languages.get(0).getId());
        assertEquals("de", languages.get(0).code);
        assertEquals("Deutsch", languages.get(0).name);
        assertTrue(errors.isEmpty());
        BackendServer.Exchange login = requests("/v1/login").get(0);
        assertEquals("POST", login.method());
        assertTrue(login.body().contains("\"Secret\":\"TEST1\""));
        assertEquals("Bearer tok-TEST1", requests("/v1/languages").get(0).headers().getFirst("Authorization"));

        // With the token cleared and a code the server rejects, login fails: one error, an empty
        // list, a second login request and still only one languages request.
        ApiRequest.resetToken();
        PrefUtils.setCode("WRONG");
        assertTrue(perform(ApiRequest.getLanguages().build()).isEmpty());
        assertEquals(1, errors.size());
        assertEquals(2, requests("/v1/login").size());
        assertEquals("no list request after a failed login", 1, requests("/v1/languages").size());
    }

    @Test
    public void tokenIsKeptForOneDayByTheLocalClock() {
        // Two list requests but one login, because the token from the first request is reused for
        // the second.
        perform(ApiRequest.getLanguages().build());
        perform(ApiRequest.getCountries().build());
        assertEquals(1, requests("/v1/login").size());

        // 23 hours old: still sent, even when the server no longer knows it
        ApiRequest.token = new Token("tok-FORGOTTEN", LocalDateTime.now().minusHours(23));
        assertTrue(perform(ApiRequest.getCountries().build()).isEmpty());
        assertEquals(1, errors.size());
        assertEquals(1, requests("/v1/login").size());
        // Index 1 is this test's second countries request; the first came from the call above with
        // the fresh token.
        assertEquals("Bearer tok-FORGOTTEN", requests("/v1/countries").get(1).headers().getFirst("Authorization"));

        // older than a day: logs in again first
        errors.clear();
        // A day and a minute old is past the limit, so a new login runs first and replaces the
        // cached token.
        ApiRequest.token = new Token("tok-FORGOTTEN", LocalDateTime.now().minusDays(1).minusMinutes(1));
        List<Country> countries = perform(ApiRequest.getCountries().build());
        assertEquals(2, countries.size());
        assertTrue(errors.isEmpty());
        assertEquals(2, requests("/v1/login").size());
        assertEquals("tok-TEST1", ApiRequest.token.getValue());
    }

    @Test
    public void maxRowsIsAddedOnce() {
        ApiRequest<Language> request = ApiRequest.getLanguages().build();
        // 2147483647 is Integer.MAX_VALUE; it is appended with "?" to a URL without a query and
        // with "&" to one that has a query. It is not appended when maxRows is already present, so
        // copying a built request through builder() does not add it twice.
        assertEquals(ApiRequest.BASE_URL + "/languages?maxRows=2147483647", request.getUrl());
        assertEquals(request.getUrl(), ApiRequest.builder(request).build().getUrl());
        assertEquals(ApiRequest.BASE_URL + "/x?a=1&maxRows=2147483647",
                ApiRequest.get(ApiRequest.BASE_URL + "/x?a=1", JsonObject.class).build().getUrl());
        assertEquals(ApiRequest.BASE_URL + "/x?maxRows=10",
                ApiRequest.get(ApiRequest.BASE_URL + "/x?maxRows=10", JsonObject.class).build().getUrl());

        perform(ApiRequest.builder(request).build());
        // The login request made on behalf of the list call carries the same maxRows query.
        assertEquals("maxRows=2147483647", requests("/v1/login").get(0).query());
        assertEquals("maxRows=2147483647", requests("/v1/languages").get(0).query());
    }

    @Test
    public void answerWithoutItemsCompletesEmpty() throws Exception {
        // Port 0 lets the system pick a free port; the handler answers 200 with -1, which means no
        // response body.
        HttpServer empty = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        empty.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        empty.start();
        try {
            String url = "http://127.0.0.1:" + empty.getAddress().getPort() + "/v1/languages";
            assertTrue(perform(ApiRequest.get(url, Language.class).build()).isEmpty());
        } finally {
            empty.stop(0);
        }
        // an object with neither Items nor Item (the login answer)
        JsonObject secret = new JsonObject();
        secret.addProperty("Secret", "TEST1");
        // An answer without Items or Item gives an empty list rather than an error.
        assertTrue(perform(ApiRequest.post(ApiRequest.BASE_URL + "/login", JsonObject.class)
                .body(secret).build()).isEmpty());
        assertTrue(errors.isEmpty());
    }

    private <T> List<T> perform(ApiRequest<T> request) {
        // The timeout turns a request that never completes into a test failure instead of a hang.
        return request.perform(errors::add).toList().timeout(20, TimeUnit.SECONDS).blockingGet();
    }

    private List<BackendServer.Exchange> requests(String path) {
        // Keeps the exchanges in the order server.requests() returns them, so get(0) is the
        // earliest one.
        List<BackendServer.Exchange> result = new CopyOnWriteArrayList<>();
        for (BackendServer.Exchange exchange : server.requests()) {
            if (exchange.path().equals(path)) {
                result.add(exchange);
            }
        }
        return result;
    }
}
